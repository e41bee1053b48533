package com.bsg.hp.nokiacolourbuffer;

import com.bsg.siemens.BSCanvas;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HellsPitCanvas extends BSCanvas implements Runnable {

   /*********************
    *   App Variables   *
    ********************/
   private Image tiles;                    // Tileset image
   private Image statusBarImage;           // Score, lives, etc images
   private Image livesImage;
   private Image coinsImage;
   private Image optionsImage;
   private Image[] digits;                 // Digit images from number image
   private Graphics statusBarSurface;      // Off-screen surface used 
                                           //  to draw statusbarImage
   private TiledLayer backGround;          // Collection of tiles into
                                           // one layer
   private Sprite playerSprite;            // Sprite representing the player
   private Sprite monsterSprite;           // Sprite representing all monsters
   
   // Screen variables
   private int screenHeight;               // Height and half-height not
                                           // including status bar
   private int halfScreenHeight;           
   private int screenWidth;                // Width and half-width not
                                           // including status bar
   private int halfScreenWidth;
   private int statusBarHeight = 7;        // Height of status bar
   private int backBufferWidth;            // Width of tiled layer backGround
   private int backBufferHeight;           // Height of tiled layer backGround
   private int tileWidth;                  // Tile width and height of each
                                           // tile on the tiled layer
   private int tileHeight;
   
   private int[][] teleporters;            // Teleporters on map
                                           // For each teleporter:
                                           //  x1 of source, y1 of source,
                                           //  x2 of dest, y2 of dest.  	
   private int[][] holes;                  // Hole on map
                                           // For each hole:
                                           //  x, y coordinates of hole
                                           //  (not tile coordinates)
   private int xOffSet, yOffSet;           // Offsets to center player 
                                           // sprite on screen

   private int extraLifeCounter;           // Counts down number of frames
                                           // to keep extra life message 
                                           // on the screen
   private int difficulty;                 // Difficulty level
   private int totalCoins;                 // Number of coins on the level
   private int currentLevel;               // Current level
   // Player-specific variabes
   private int pWidth;                     // Player width and half-width
   private int pHalfWidth;
   private int pHeight;                    // Player height and half-height
   private int pHalfHeight;
   private int pXPos;                      // Current player x position
   private int pOrigXPos;                  // Original player x position
   private int pYPos;                      // Current player y position
   private int pOrigYPos;                  // Oritinal player y position
   private int pDX;                        // Change in x position
   private int pMaxDX;                     // Maximum change in x position
   private int pDY;                        // Change in y position
   private int pMaxDY;                     // Maximum change in y position
   private int pTeleToX;                   // Position last teleported to
   private int pTeleToY;
   private int pCurrentMove;               // Current movement direction
   private int pCurrentFrame;              // Current movement frame
   private int pLives;                     // Lives remaining
   private int pCoins;                     // Coins collected on this level
   private int pTotalCoins;                // Coins collected towards a life
   private int coinScore;                  // Number of points to add for each
                                           // coin collected

   private boolean[] keysPressed;          // Contain state of each arrow key
                                           // True=pressed, False=not pressed
   private boolean running;                // Whether the game is running
   private boolean levelClear;             // Is the level cleared
   private boolean gameover;               // Is it gameover
   private boolean won;
   private boolean dead;                   // Is player dead
   private boolean start;                  // Is it the begininng of a new level
                                           // -used for level text
   private boolean keyPressed;             // Whether or not a key has been 
                                           // pressed yet
   private boolean updateStatus;           // Need to update status bar font,
                                           // lives, coins, points, etc
   private boolean extraLife;              // Flag to indicate that the 
                                           // player has earned an extra life.
	                                  
   private boolean allowTeleport;          // Checks if allowed to teleport to 
                                           // off teleporter back on again
   private boolean gamecomplete;
   private boolean blankScreen;
      
   private Thread gameThread;              // The game thread
   private byte[][] level;                 // The contents of the level file
   private Monster[] monsters;             // Monsters on level
   public static final int P_UP =      0;  // Constants for player directions
   public static final int P_DOWN =    1;
   public static final int P_LEFT =    2;
   public static final int P_RIGHT =   3;
   public static final int P_STOP =    4;
   public static final int P_DEAD =    5;

   // Frame array for movement directions
   public static final int[] P_FRAMES = {1, 1, 1, 1, 1,  4};  
   public static final int M_FRAMES   = 4;

   private Melody wonMelody;
   private Melody deadMelody;
   private Melody bonusMelody;
   private Melody monsterDeadMelody;
   
   private String[] endString;
   private int endStringCenterX, endStringTop;
   private boolean playerTalking, enemyTalking;
   private Font[] endStringFont;
   
   /**
    * Constructor
    */
   public HellsPitCanvas() {
      // Setup the screen attributes
      super();
      screenWidth     = getWidth();
      halfScreenWidth = screenWidth/2;
      // The play area excludes the 7 px status bar drawn along the bottom.
      screenHeight    = getHeight()-statusBarHeight;
      halfScreenHeight= screenHeight/2;
      tileWidth       = 8;
      tileHeight      = 8;
      pWidth          = 8;
      pHalfWidth      = pWidth/2;
      pHeight         = 8;
      pHalfHeight     = pHeight/2;
      
      // If building melodies fails, the remaining melody fields are left null.
      try {
      	MelodyComposer mcomposer = new MelodyComposer();
	mcomposer.setBPM(120);
	mcomposer.appendNote(24,4);
	mcomposer.appendNote(26,4);
	mcomposer.appendNote(28,4);
	mcomposer.appendNote(29,4);
	mcomposer.appendNote(31,4);
	wonMelody = mcomposer.getMelody();
	mcomposer.resetMelody();

	mcomposer.setBPM(120);
	mcomposer.appendNote(31,4);
	mcomposer.appendNote(29,4);
	mcomposer.appendNote(28,4);
	mcomposer.appendNote(26,4);
	mcomposer.appendNote(24,4);
	deadMelody = mcomposer.getMelody();
	mcomposer.resetMelody();

	mcomposer.setBPM(120);
	mcomposer.appendNote(24,3);
	mcomposer.appendNote(28,4);
	mcomposer.appendNote(29,4);
	mcomposer.appendNote(31,4);
	mcomposer.appendNote(36,3);
	mcomposer.appendNote(12,3);
	bonusMelody = mcomposer.getMelody();
	mcomposer.resetMelody();

	mcomposer.setBPM(120);
	mcomposer.appendNote(23,4);
	mcomposer.appendNote(19,4);
	mcomposer.appendNote(17,4);
	mcomposer.appendNote(12,3);
	monsterDeadMelody = mcomposer.getMelody();
      	   	
      } catch(Exception e) { }

      // Initialase the Sprites and tiles
      try {
         // Load tiles from sprite image
         tiles = com.siemens.mp.ui.Image.createImageWithoutScaling("/Tiles.png");

         // Load player and monster sprite images from sprite sheets
         playerSprite = new Sprite(Image.createImage("/PlayerImages.png"), 8, 8);
         monsterSprite = new Sprite(Image.createImage("/MonsterImages.png"), 8, 8);

         // Setup individual images from the master image
         Image statusImage = Image.createImage("/Status.png");
         // The status sheet holds ten 3-px digits at x 0 to 29, the 7x7 lives icon at x=30, the
         // 7x7 coins icon at x=37, and the options image from x=44 to the sheet's right edge.
         livesImage    = getImage(statusImage, 7, 7,                -30, 0);
         coinsImage    = getImage(statusImage, 7, 7,                -37, 0);
         optionsImage = getImage(statusImage, statusImage.getWidth()-44, 7, -44, 0);
         digits = new Image[10];
         for (int i=0; i<digits.length; i++) {
            digits[i] = getImage(statusImage, 3, 5, -3*i, 0);
         }
      } catch (Exception e) {
         
      }

      // Setup the status bar images
      statusBarImage   = Image.createImage(screenWidth, statusBarHeight);
      statusBarSurface = statusBarImage.getGraphics();
      
      pMaxDX = 2;
      pMaxDY = 2;
      keysPressed = new boolean[4];
   }



   /**
    * Cuts the given image up into smaller pieces
    * @param src The source image to break up
    * @param width The width of each part
    * @param height The height of each part
    * @param x The initial x offset in the master image
    * @param y The initial y offset in the master image
    * @return An image made up of the parts produced
    */
   public Image getImage(Image src, int width, int height, int x, int y) {
      // Create an offscreen draw buffer
      Image out = Image.createImage(width, height);
      // Draws the source at a negative offset so the wanted part lands at 0,0. For example, digit
      // i sits at column 3*i, so digit 7 is read from x=21.
      Graphics surface = out.getGraphics();

      // Draw a portion of the master image on to the draw buffer
      surface.drawImage(src, x, y, Graphics.TOP|Graphics.LEFT);

      return out;
   }



   /**
    * Resets all game data and loads the first level
    */
   public void startGame(int difficulty, Gauge progressBar) {
      this.difficulty = difficulty;

      // Load the starting level      
      currentLevel = 0;
      try{ loadLevel(progressBar, null); } catch (IOException e) { }
      progressBar.setValue(100);
      
      // Get level-based points for each coin and reset player info
      score         = 0;
      // Points per coin are 4 at difficulty 0, 6 at difficulty 1, and 8 at difficulty 2.
      coinScore     = 4+2*this.difficulty;
      // Death returns the player to the level's start position.
      pOrigXPos     = pXPos;
      pOrigYPos     = pYPos;
      pDX           = 0;
      pDY           = 0;
      allowTeleport = true;
      pCurrentMove  = P_STOP;
      pCurrentFrame = 0;
      pLives        = 5;
      pCoins        = 0;
      pTotalCoins   = 0;

      // Show the game canvas
      commandListener.commandAction(DISPLAY_CANVAS, this);
   }



   /**
    * Loads the current level from a file
    * @param progressBar The progress bar to update while loading
    * @param saveGame Saved game data to restore coins from, or null
    */
   public void loadLevel(Gauge progressBar, DataInputStream saveGame) throws IOException{
      // Load the first file from the level directory
      InputStream levelFile 
         = getClass().getResourceAsStream("/Levels/level"+currentLevel+".txt");

      // Open an input stream to read the level to
      DataInputStream din = new DataInputStream(levelFile);
      
      progressBar.setValue(20);

      // Get info from level header
      int width         = din.readInt();           // [width][height]
      int height        = din.readInt();           // [x][y] start
      // The header is width, height, start x, start y, all in tiles. Positions are converted to
      // pixels by multiplying by the tile size.
      if (saveGame==null) {                        // [x][y] orig.
         pXPos          = din.readInt()*tileWidth;
         pYPos          = din.readInt()*tileHeight;
      } else {
         // On restore the live position comes from the save, so the header start only sets the
         // respawn point.
         pOrigXPos      = din.readInt()*tileWidth;
         pOrigYPos      = din.readInt()*tileHeight;
      }
      
      // Setup objects according to info
      level        = new byte[height][width];
      backBufferWidth  = width*tileWidth;
      backBufferHeight = height*tileHeight;
      backGround   = new TiledLayer(width, height, tiles, tileWidth, tileHeight);
      
      progressBar.setValue(30);

      // Setup everything from the level contents
      totalCoins = 0;
      Vector newHoles = new Vector(5);

      // Load level 
      if (saveGame==null) {
         // The level bytes are stored column by column, with x outer and y inner. saveGame walks
         // coins in the same order.
         for (int x=0; x<level[0].length; x++) {
            for (int y=0; y<level.length; y++) {
               // Load level data
               level[y][x] = din.readByte();
               // Tile 99 is a coin and tile 60 is a hole. The background cell index is the tile
               // value plus 1, since TiledLayer treats 0 as an empty cell.
               if (level[y][x] == 99) totalCoins++;
               if (level[y][x] == 60) {
                  newHoles.addElement(new int[] {
                     x*tileWidth+tileWidth/2, 
                     y*tileHeight+tileHeight/2
                  });
               }

               // Setup tiledLayer of backGround
               backGround.setCell(x, y, level[y][x]+1);
            }
         }
      } else {
      	 // On restore, only coins listed in the save come back. Each record is a row then a
      	 // column, and Java evaluates the two readInt calls left to right, matching the y-then-x
      	 // order written by saveGame.
      	 int coinsLeft = saveGame.readInt();
      	 for (int i=0; i<coinsLeft; i++) {
            level[saveGame.readInt()][saveGame.readInt()] = 99;
      	 }      	 
      	 
         for (int x=0; x<level[0].length; x++) {
            for (int y=0; y<level.length; y++) {
               // Load level data
               byte b = din.readByte();
               // Coins from the file are counted toward totalCoins but not placed. A 99 cell
               // therefore exists only if the save put it there; otherwise the cell stays 0.
               if (b != 99) level[y][x] = b;
               else totalCoins++;
               if (level[y][x] == 60) {
                  newHoles.addElement(new int[] {
                     x*tileWidth+tileWidth/2, 
                     y*tileHeight+tileHeight/2
                  });
               }

               // Setup tiledLayer of backGround
               backGround.setCell(x, y, level[y][x]+1);
            }
         }
      }
      
      // Setup holes
      holes = new int[newHoles.size()][2];
      for (int i=0; i<holes.length; i++) {
         holes[i] = (int[])newHoles.elementAt(i);
      }
      
      // Check for teleporters. Store in format: x1, y1, x2, y2
      teleporters = new int[din.readByte()*2][];
      // Each pair in the file yields two entries, one for each direction, so the array holds twice
      // the count byte. For example, one pair from tile (1,2) to tile (5,6) becomes (12,20 to
      // 44,52) and (44,52 to 12,20).
      for (int i=0; i<teleporters.length/2; i++) {
      	 int[] points = new int[] {
            din.readInt()*tileWidth+tileWidth/2, 
            din.readInt()*tileHeight+tileHeight/2,
            din.readInt()*tileWidth+tileWidth/2, 
            din.readInt()*tileHeight+tileHeight/2
         };
      	 // Every coordinate is a tile centre in pixels, calculated as tile*8+4.
      	 teleporters[i*2]   = new int[] {points[0], points[1], 
      	                                 points[2], points[3]};
      	 teleporters[i*2+1] = new int[] {points[2], points[3], 
      	                                 points[0], points[1]};
      }

      // Create the monster array
      monsters = new Monster[din.readByte()];
      for (int i=0; i<monsters.length; i++) {
         // The last argument is 3-difficulty, giving 3 at difficulty 0 and 1 at difficulty 2.
         monsters[i] = new Monster(level, teleporters, holes, monsterSprite, 
            din.readInt()*tileWidth+tileWidth/2, 
            din.readInt()*tileHeight+tileHeight/2, 
            3-difficulty);
      }
      
      progressBar.setValue(70);

      // Close the level initializer file reader
      din.close();

      // Setup offset for the backGround so the player is initally centered
      if (backBufferWidth<screenWidth) {
         // A level narrower than the screen is centred with a positive offset. A wider one starts
         // at 0 and is scrolled in paint.
         xOffSet = (screenWidth-backBufferWidth)/2;
      } else {
         xOffSet = 0;
      }
      if (backBufferHeight<screenHeight) {
         yOffSet = (screenHeight-backBufferHeight)/2;
      } else {
         yOffSet = 0;
      }

      // Setup the game defaults
      dead          = false;
      gameover      = false;
      levelClear    = false;
      won           = false;
      start         = true;
      keyPressed    = false;
      updateStatus  = true;
      gamecomplete  = false;
      // Forces the next paint to clear the whole canvas once before drawing.
      blankScreen   = true;
      extraLife     = false;
   }



   /**
    * Loads the next level
    */
   public void nextLevel(Gauge progressBar) {
      currentLevel++;
      
      // Load the starting level      
      try{ loadLevel(progressBar, null); } catch (Exception e) { }
      progressBar.setValue(100);
         
      // Reset player info
      pOrigXPos     = pXPos;
      pOrigYPos     = pYPos;
      pDX           = 0;
      pDY           = 0;
      allowTeleport = true;
      pCurrentMove  = P_STOP;
      pCoins        = 0;

      // Show the game canvas
      commandListener.commandAction(DISPLAY_CANVAS, this);
   }
   
   
   
   /**
    * Loads an entire game file
    */
   public void loadGame(byte[] saveGame, Gauge progressBar) {
      try {
         // Open an input stream to read the saved game from
         ByteArrayInputStream bais = new ByteArrayInputStream(saveGame);
         DataInputStream din = new DataInputStream(bais);

         // Get info from saved game header
   	 currentLevel  = din.readByte();			// int   currentLevel
   	 difficulty    = din.readByte();			// int   difficulty
   	 pLives        = din.readByte();			// int   lives
   	 pXPos         = din.readInt();			// int   XPos
   	 pYPos         = din.readInt();			// int   YPos
   	 // pDX and pDY never exceed plus or minus 2 during play, so they fit in a byte.
   	 pDX           = din.readByte();			// int   DX
   	 pDY           = din.readByte();			// int   DY
   	 pTeleToX      = din.readInt();			// int   teleToX
   	 pTeleToY      = din.readInt();			// int   teleToY
   	 allowTeleport = din.readBoolean();			// boolean allowTeleport
   	 pCurrentMove  = din.readByte();			// int   currentMove
   	 pCoins        = din.readByte();			// int   coins
   	 pTotalCoins   = din.readInt();			// int   totalCoins
  	 score         = din.readInt();			// int   score
  	 coinScore     = 4+2*difficulty;
	    
	 // Must run after the player header and before the monster records. loadLevel consumes the
	 // saved coin list from the same stream and rebuilds the monster array whose length the
	 // records below rely on.
	 loadLevel(progressBar, din);
	 
	 // Load monster data
         for (int i=0; i<monsters.length; i++) {
  	    // There is one record per monster in level-file order. A false flag means that monster was
  	    // already gone when saved.
  	    if (!din.readBoolean()) {
               monsters[i] = null;
            } else {
               monsters[i].xPos = din.readInt();
               monsters[i].yPos = din.readInt();
               monsters[i].currentFrame = din.readByte();
               monsters[i].teleToX = din.readInt();
               monsters[i].teleToY = din.readInt();
               monsters[i].moveToX = din.readInt();
               monsters[i].moveToY = din.readInt();
               monsters[i].allowTeleport = din.readBoolean();
               monsters[i].dying = din.readBoolean();
            }
         }
         progressBar.setValue(100);
      } catch (Exception e) { }
      
   }
   
   
   
   /**
    * Saves the entire game data
    */
   public byte[] saveGame(Gauge progressBar) {
      try {
         // Open an output stream to write to
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dout = new DataOutputStream(baos);

         // Save player data
   	 dout.writeByte(currentLevel);			// int   currentLevel
   	 dout.writeByte(difficulty);			// int   difficulty
   	 dout.writeByte(pLives);			// int   lives
   	 dout.writeInt(pXPos);				// int   XPos
   	 dout.writeInt(pYPos);				// int   YPos
   	 dout.writeByte(pDX);				// int   DX
   	 dout.writeByte(pDY);				// int   DY
   	 dout.writeInt(pTeleToX);			// int   teleToX
   	 dout.writeInt(pTeleToY);			// int   teleToY
   	 dout.writeBoolean(allowTeleport);		// boolean allowTeleport
   	 dout.writeByte(pCurrentMove);			// int   currentMove
   	 dout.writeByte(pCoins);			// int   coins
   	 dout.writeInt(pTotalCoins);			// int   totalCoins
   	 dout.writeInt(score);				// int   score
   	 
   	 // Save coin locations
         dout.writeInt(totalCoins-pCoins);
         for (int x=0; x<level[0].length; x++) {
            for (int y=0; y<level.length; y++) {
               // Save each remaining coin
               if (level[y][x] == 99) { 
                  dout.writeInt(y);
                  dout.writeInt(x);
               }
            }
         }

		 // Save monster data
         for (int i=0; i<monsters.length; i++) {
  	    if (monsters[i]==null) {
         	       dout.writeBoolean(false);
            } else {
               dout.writeBoolean(true);
	       dout.writeInt(monsters[i].xPos);
               dout.writeInt(monsters[i].yPos);
               dout.writeByte(monsters[i].currentFrame);
               dout.writeInt(monsters[i].teleToX);
               dout.writeInt(monsters[i].teleToY);
               dout.writeInt(monsters[i].moveToX);
               dout.writeInt(monsters[i].moveToY);
               dout.writeBoolean(monsters[i].allowTeleport);
               dout.writeBoolean(monsters[i].dying);
            }
         }


         // Convert results to byte array
         return baos.toByteArray();
      } catch (Exception e) {
         // Any write failure yields null instead of partial data.
         return null;
      }
   }



   /**
    * Paints on the canvas. This function handles all the drawing
    */
   public void paint(Graphics g) {
      // Initally blank the screen
      if (blankScreen) {
         g.setColor(0xFFFFFF);
         // The clip covers the whole canvas, including the status bar strip below the play area.
         g.setClip(0, 0, screenWidth, screenHeight+statusBarHeight);
         g.fillRect(0, 0, screenWidth, screenHeight+statusBarHeight);
         blankScreen = false;
      }

      // The end sequence draws its own small arena at origin 0,0 and skips the status bar and
      // scrolling.
      if (!gamecomplete) {
         // Update the status bar
         if (updateStatus) {
            statusBarSurface.setColor(0xFFFFFF);   
            statusBarSurface.fillRect(0, 0, screenWidth, statusBarHeight);
   
            // Draw the options button 
            statusBarSurface.drawImage(
               optionsImage, screenWidth-optionsImage.getWidth(), 0, 
               Graphics.TOP|Graphics.LEFT);
   
            // 6 digits in score, so start it at 100000
            int margin=0;
            // Draws the six lowest decimal digits of score from the most significant down. A score
            // of 1,234,567 shows as 234567.
            for (int i=100000, j=6; j>0; i/=10, j--) {
               statusBarSurface.drawImage(
                  digits[score/i%10], margin, 1, Graphics.TOP|Graphics.LEFT);
               margin += digits[0].getWidth()+1;
            }
            
            // Draw the lives image
            statusBarSurface.drawImage(
               livesImage, margin, 0, Graphics.TOP|Graphics.LEFT);
            margin += livesImage.getWidth()+1;
            // Lives are drawn as two digits. collectCoin caps lives at 99 so they fit.
            statusBarSurface.drawImage(
               digits[pLives/10%10], margin, 1, Graphics.TOP|Graphics.LEFT);
            margin += digits[0].getWidth()+1;
            statusBarSurface.drawImage(
               digits[pLives%10], margin, 1, Graphics.TOP|Graphics.LEFT);
            margin += digits[0].getWidth()+1;

            // Draw the coins image
            statusBarSurface.drawImage(
               coinsImage, margin, 0, Graphics.TOP|Graphics.LEFT);
            margin += coinsImage.getWidth()+1;
            // pTotalCoins resets at 100, so two digits always suffice.
            statusBarSurface.drawImage(
               digits[pTotalCoins/10%10], margin, 1,Graphics.TOP|Graphics.LEFT);
            margin += digits[0].getWidth()+1;
            statusBarSurface.drawImage(
               digits[pTotalCoins%10], margin, 1,Graphics.TOP|Graphics.LEFT);
            margin += digits[0].getWidth()+1;
   
            updateStatus = false;
         }
   
         // Check if the player image is within half-width of the screen
   
         // Center the level
         if ((pXPos>halfScreenWidth && 
               backBufferWidth+xOffSet>screenWidth) ||
            (pXPos<halfScreenWidth-xOffSet && xOffSet<0)) {
               // The offset is 0 or negative while scrolling and is clamped to the range
               // -(backBufferWidth-screenWidth)..0. For example, with a screen 101 wide, half 50,
               // and a level 200 wide, a player at x=120 gives -70. A player at x=180 would give
               // -130, which clamps to -99 so the right edge stays on screen.
               xOffSet = halfScreenWidth-pXPos;
               if (backBufferWidth+xOffSet<screenWidth) {
                  xOffSet = -(backBufferWidth-screenWidth);
               } else if (xOffSet>0) xOffSet = 0;
         }
         // Same clamping as the horizontal axis, using the play area height, which excludes the
         // status bar.
         if ((pYPos>halfScreenHeight &&
               backBufferHeight+yOffSet>screenHeight) ||
            (pYPos<halfScreenHeight-yOffSet && yOffSet<0)) {
               yOffSet = halfScreenHeight-pYPos;
               if (backBufferHeight+yOffSet<screenHeight) {
                  yOffSet = -(backBufferHeight-screenHeight);
               } else if (yOffSet>0) yOffSet = 0;
         }

         // Draw the background layer
         backGround.setPosition(xOffSet, yOffSet);
         backGround.paint(g);

         // Draw monsters
         for (int i=0; i<monsters.length; i++) {
            if (monsters[i]!=null) monsters[i].paint(g, xOffSet, yOffSet);
         }

	 // Draw player sprite
         playerSprite.setFrame(pCurrentMove*M_FRAMES+pCurrentFrame);
         // The frame index is pCurrentMove*M_FRAMES+pCurrentFrame, so each direction owns one row
         // of 4 frames in the sheet. For example, P_DEAD uses frames 20 to 23.
         playerSprite.setPosition(xOffSet+pXPos, yOffSet+pYPos);
         playerSprite.paint(g);
		 
		  // Draw the status bar
         g.drawImage(
            statusBarImage, 0, screenHeight, Graphics.TOP|Graphics.LEFT);
   
         // Draw the ExtraLife text if needed
         if (extraLife) {
            drawText(g, parseString(langT[0]), getFont(langA[0]), 
               true, halfScreenWidth, 5);
         }
        
	 // Draw the LevelClear/GameOver text if necessary
         if (levelClear) {
            drawText(g, parseString(langT[1]), getFont(langA[1]),
               true, halfScreenWidth, halfScreenHeight);
         } else if (gameover) {
            drawText(g, parseString(langT[2]), getFont(langA[2]),
               true, halfScreenWidth, halfScreenHeight);
         }
        
	 // Draw the Game status text if necessary
         if (start) {
            drawText(g, parseString(langT[3]+(currentLevel+1)), getFont(langA[3]),
               true, halfScreenWidth, halfScreenHeight);
         }
         if (paused) {
            drawText(g, parseString(langT[4]), getFont(langA[4]),
               true, halfScreenWidth, halfScreenHeight);
         }
      // The game is completed. Draw the Player and anything else necessary
      // over the coordinates 0,0 with the origin at the coord 0,0.
      } else {
         // Draw the backGround layer
         backGround.setPosition(0,0);
         backGround.paint(g);
         
         // Draw the player
         playerSprite.setFrame(pCurrentMove*M_FRAMES+pCurrentFrame);
         playerSprite.setPosition(pXPos, pYPos);
         playerSprite.paint(g);

         // Draw monsters
         for (int i=0; i<monsters.length; i++) {
            if (monsters[i]!=null) monsters[i].paint(g, 0, 0);
         }
            
         // Draw any necessary lines or text
         if (playerTalking) {
            g.drawLine(pXPos+6, pYPos-6, endStringCenterX, endStringTop);
         }
         if (endString!=null) {
            drawText(g, endString, endStringFont, true, endStringCenterX, endStringTop);
         }
      }
   }   
   
   

   /**
    * Starts the game thread
    */
   public void start() {
      // Start a new thread unless an existing one is running, paused or alive
      if (gameThread == null || 
         !(running || paused || gameThread.isAlive())) 
      {   
         // Start a new thread
         gameThread = new Thread(this);
	 // A new thread is created only when none is alive. If the old one is still alive, setting
	 // running keeps its loop going instead of starting a second one.
	 running = true;
         gameThread.start();
      }  else if (gameThread.isAlive()) {
	 running = true;
      }
      // Always show the canvas
      blankScreen = true;
   }



   /**
    * Called when the canvas is paused
    */
   public void pause() {
      running = false;
      // Clearing keyPressed makes the game wait for a key after resuming, unless the pause happens
      // during a death or win sequence.
      if (!dead && !won) keyPressed = false;
   }



   /**
    * Called when the canvas leaves the foreground (or is destroyed). Also
    * when they are dead
    */
   public void destroy() {
      running = false;
      gameThread = null;
   }

   

   /**
    * Calls pause when the canvas leaves the foreground.
    */   
   public void hideNotify() {
      pause();
   }



   /** 
    * Resumes the game when the canvas is brought to the foreground
    */
   public void showNotify() {
      start();
   }



   /**
    * Collects a coin from a particular x,y spot
    * @param x The x coordinate of the coin in terms of the tile index
    * @param y The y coordinate of the coin in terms of the tile index
    */
   public void collectCoin(int x, int y) {
      // Clear the coordinate in the screen, so it can't be collected again
      level[y][x] = 0;
      pCoins++;
      pTotalCoins++;
      score += coinScore;
      updateStatus = true;
      backGround.setCell(x, y, level[y][x]+1);
      // Every 100 coins across levels gives one life, up to 99, and shows the extra-life message
      // for 30 game frames.
      if (pTotalCoins==100) {
         pTotalCoins=0;
         if (pLives!=99) pLives++;         
         extraLife = true;
         extraLifeCounter = 30;
         playSound(bonusMelody);
      }
   }
   


   /**
    * Code called when the player dies from falling into a hole. 
    */
   public void deadHole(int x, int y) {
      // Update lives
      pLives--;
      dead = true;
      updateStatus = true;

      // Clears held keys so the player does not keep moving after respawning.
      for (int i=0; i<keysPressed.length; i++) keysPressed[i] = false;
      repaint();
      // Player moves into the hole
      try {
         // Offsets from the player's centre to the hole centre. The loop moves one pixel per axis
         // per frame until both reach 0.
         int movex = (pXPos+pHalfWidth)-x;
         int movey = (pYPos+pHalfHeight)-y;
         while (!(movex==0 && movey==0)) {
            if (movex>0) {
               pCurrentMove = P_LEFT;
               pXPos--;
               movex--;
            } else if (movex<0) {
               pCurrentMove = P_RIGHT;
               pXPos++;
               movex++;
            }

            if (movey>0) {
               pCurrentMove = P_UP;
               pYPos--;
               movey--;
            } else if (movey<0) {
               pCurrentMove = P_DOWN;
               pYPos++;
               movey++;
            }

            repaint();
            Thread.sleep(1000/15);
         }
      
         // Display player death sprites
         pCurrentMove = P_DEAD;
         Thread.sleep(1000);
         playSound(deadMelody);
         vibrate(50, 500);
         // Steps through the remaining death frames, 3 more for the 4 P_DEAD frames, one every
         // third of a second.
         for (int i=0; i<P_FRAMES[P_DEAD]-1; i++) {
            pCurrentFrame++;
            repaint();
            Thread.sleep(1000/3);
         }
         repaint();
         Thread.sleep(1000);

         dead();
      } catch (Exception e) { }
   }
   


   /**
    * Code Called when the player dies from a monster killing him
    */
   public void deadMonster() {
      // Update lives
      pLives--;
      dead = true;
      updateStatus = true;
      
      for (int i=0; i<keysPressed.length; i++) keysPressed[i] = false;
      repaint();

      // Display player death sprites
      try {
         Thread.sleep(1000);
         playSound(deadMelody);
         vibrate(50, 500);
         // Cycles through the four direction rows for 30 frames, about 2 seconds at 15 frames per
         // second.
         for (int i=0; i<30; i++) {
            pCurrentMove++;
            if (pCurrentMove>=4) pCurrentMove = 0;
            repaint();
            Thread.sleep(1000/15);
         }
         pCurrentMove = P_DEAD;
         repaint();
         Thread.sleep(1000);

         dead();
      } catch (Exception e) { }

   }



   /**
    * Function that resets the level after a death. If there are no more lives
    * then it ends the game from here making the game exit to the menu or
    * display highscores.
    */
   public void dead() throws InterruptedException{
      // If no more lives, then exit game
      if (pLives == 0) {
	 gameover = true;
	 repaint();
	 Thread.sleep(1000);
	 // With no lives left, the game ends here and the respawn below is skipped because gameover is
	 // set.
	 commandListener.commandAction(GAME_ENDED, this);
      }

      // If not gameover, move player back to initial position
      if (!gameover) {
	 // Move the player back to the original position
	 pXPos = pOrigXPos;
	 pDX = 0;
	 pYPos = pOrigYPos;
	 pCurrentMove = P_STOP;
	 pCurrentFrame = 0;
	 pDY = 0;
	 
	 // Reset all monsters
	 for (int i=0; i<monsters.length; i++) {
	    // Monsters that were dying when the player died are removed instead of reset.
	    if (monsters[i]!=null && monsters[i].dying) {
	       monsters[i] = null;
	    } else if (monsters[i]!=null) {
	       monsters[i].reset();
	    }
	 }

	 dead=false;
	 repaint();
	 Thread.sleep(1000);
      }
   }



   /*************************
    * Begin game code block *
    *************************/
   
   
   
   /**
    * Code executed by game thread
    */
   public void run() {
      // Runs at about 15 frames per second. Once running is false the loop exits after its current
      // sleep, and start() then creates a fresh thread.
      while (running) {
         try {
         
            // Show the level start message
            if (start) {
               // The level banner stays up for 2 seconds before play logic begins.
               repaint();
               Thread.sleep(2000);
               start = false;
               repaint();
            }

            // Don't do anything if nothing has been pressed, levelCLear or gameover
            // Prevents countdowns starting before user can see them.
            if (!levelClear && !gameover && keyPressed) {
	    	       
	       // Monitor extraLife counter
               if (extraLife) {
                  extraLifeCounter--;
                  if (extraLifeCounter<=0) extraLife = false;
               }

               // Check each key individually to check for consecutive
               //   keypresses. This allows for movement in two 
	       //   directions at once.
	       
               // Determine player movement if UP pressed
               if (keysPressed[P_UP]) {
            	  // Speed ramps by 1 per frame up to pMaxDY and decays back by 1 per frame once
            	  // released. If UP and DOWN are both held, UP wins because it is tested first.
            	  pCurrentMove = P_UP;
            	  if (pDY > -pMaxDY) pDY--;
               } 
	    
	       // Determine player movement if DOWN pressed
         	  else if (keysPressed[P_DOWN]) {
         	     pCurrentMove = P_DOWN;
         	     if (pDY < pMaxDY) pDY++;
         	  } 
            
               // DY==0 if nothing pressed
         	  else if (pDY<0) pDY++;
	               else if (pDY>0) pDY--;
            
               // Determine player movement if LEFT pressed
               if (keysPressed[P_LEFT]) {
            	  // The horizontal axis is handled independently of the vertical one, so diagonal
            	  // movement works. The last pressed axis sets pCurrentMove, so horizontal facing
            	  // wins over vertical.
            	  pCurrentMove = P_LEFT;
            	  if (pDX > -pMaxDX) pDX--;
            
               // Determine player movement if RIGHT pressed
               } else if (keysPressed[P_RIGHT]) {
                  pCurrentMove = P_RIGHT;
                  if (pDX < pMaxDX) pDX++;
               }
            
               // DX==0 if direction not pressed
               else if (pDX<0) pDX++;
               else if (pDX>0) pDX--;
            
               // If player is alive
               if (!dead) {
                  // The player has a change in movement, so check tiles for
                  // walkability. Also check for coins. If the player can 
                  // move, move her more.	
                  // Remaining movement for this frame
                  int remainingX = pDX;
                  // remainingX and remainingY shrink toward zero while pDX and pDY keep the
                  // velocity for the next frame.
                  int remainingY = pDY;
                  
                  // Move the player in pixels at a time
                  if (!(remainingX==0 && remainingY==0)) {
                     int incX = 0;
                     int incY = 0;
                     
                     // Direction player is to move per pixel
                     if (pDX>0) incX = 1;
                     else if (pDX<0) incX = -1;
                     if (pDY>0) incY = 1;
                     else if (pDY<0) incY = -1;
                     
                     // Tile coordinates to check next for validation
                     int tx1 = 0;
                     int tx2 = 0;
                     int ty  = 0;
                     
                     // Moves one pixel per axis per step, with collisions tested after every
                     // pixel. At the maximum speed of 2 the player can never skip over an 8 px
                     // tile. The loop stops early once a hole death sets dead.
                     while (!dead && !(remainingX == 0 && remainingY == 0)) {
                        // Move the player          
                        if (remainingX!=0) {
                           pXPos += incX;
                           remainingX -= incX;
                        }
                        if (remainingY!=0) {
                           pYPos += incY;
                           remainingY -= incY;
                        }
                        
                        // Check for collision with the top and bottom
                        tx1 = (pXPos+2)>>3;
                        tx2 = (pXPos+6)>>3;
                        ty  = (pYPos)>>3;
            	        // Tile values above 64 block movement, except 99, which is a coin and is
            	        // collected instead. The probes sit at x+2 and x+6 rather than the sprite
            	        // edges, so brushing a solid tile's corner by a pixel or two does not stop
            	        // the player. ">>3" is a divide by 8, so this relies on tileWidth and
            	        // tileHeight staying 8.
            	        if (level[ty][tx1]>64 || level[ty][tx2]>64) {
                           // collectCoin zeroes the cell, so the next pixel step passes through.
                           // Only one coin per probe pair is taken per step; the other is picked
                           // up on the next step.
                           if (level[ty][tx1]==99) collectCoin(tx1, ty);
                           else if (level[ty][tx2]==99) collectCoin(tx2, ty);
                           else {
                              pDY = 0;
                              remainingY = 0;
                              // Snaps the sprite's top to the bottom edge of the blocking row. For
                              // example, ty=3 puts pYPos at 32. Clearing remainingY ends
                              // vertical movement for the rest of this frame.
                              pYPos = (ty+1)<<3;
                           }
            	        }
            	        tx1 = (pXPos+2)>>3;
                        tx2 = (pXPos+6)>>3;
                        // The bottom probe reads pYPos+pHeight, one pixel below the sprite. A
                        // blocking tile there pushes the player up to (ty-1)*8, the row above it.
                        ty  = (pYPos+pHeight)>>3;
            	        if (level[ty][tx1]>64 || level[ty][tx2]>64) {
                           if (level[ty][tx1]==99) collectCoin(tx1, ty);
                           else if (level[ty][tx2]==99) collectCoin(tx2, ty);
                           else {
                              pDY = 0;
                              remainingY = 0;
                              pYPos = (ty-1)<<3;
                           }
            	        }
                             	             
            	        // Check for collision with the left and right
                        tx1 = (pXPos)>>3;
                        // The left and right probes sit at y+2 and y+6 for the same corner
                        // tolerance as the top and bottom checks.
                        ty  = (pYPos+2)>>3;
                        int ty2 = (pYPos+6)>>3;
                        if (level[ty][tx1]>64 || level[ty2][tx1]>64) {
                           if (level[ty][tx1]==99) collectCoin(tx1, ty);
                           else if (level[ty2][tx1]==99) collectCoin(tx1, ty2);
                           else {
                              pDX = 0;
                              remainingX = 0;
                              // Places the player flush against the right side of the blocking
                              // column. For example, tx1=4 gives pXPos=40.
                              pXPos = (tx1<<3)+8;
                           }
                        }
                        tx1 = (pXPos+pWidth)>>3;
                        ty  = (pYPos+2)>>3;
                        ty2 = (pYPos+6)>>3;
                        if (level[ty][tx1]>64 || level[ty2][tx1]>64) {
                           if (level[ty][tx1]==99) collectCoin(tx1, ty);
                           else if (level[ty2][tx1]==99) collectCoin(tx1, ty2);
                           else {
                              pDX = 0;
                              remainingX = 0;
                              // Places the player one full sprite width left of the blocking
                              // column. For example, tx1=6 gives pXPos=40.
                              pXPos = (tx1<<3)-8;
                           }
                        }
                     }
                  
                     // Check for player dropped into hole
                     for (int i=0; i<holes.length; i++) {
                        // Triggers when the player's centre is strictly within 8 px of the hole
                        // centre on both axes, a 15x15 px window. For example, a hole at tile
                        // (2,3) has its centre at (20,28).
                        if ((pXPos+pHalfWidth)> (holes[i][0]-8) 
                        && (pXPos+pHalfWidth) < (holes[i][0]+8)
                        && (pYPos+pHalfHeight) > (holes[i][1]-8)
                        && (pYPos+pHalfHeight) < (holes[i][1]+8)) {
                           // Blocks the game thread for the whole fall animation and then the
                           // death handling.
                           deadHole(holes[i][0],holes[i][1]);
                        }
                     } 
              
                     // Check to see if player moved off of teleported tile
                     if (!allowTeleport 
                     && (Math.abs(pXPos-pTeleToX)>=8 || 
                        Math.abs(pYPos-pTeleToY)>=8)) {
                        // After a teleport, the destination pad stays disarmed until the player
                        // moves 8 px or more from the landing spot on either axis. Without this,
                        // the reverse entry stored for the same pair would send the player
                        // straight back.
                        allowTeleport = true;
                     }
          
                     // Check for teleportation if able to teleport
                     if (allowTeleport) {
                        for (int i=0; i<teleporters.length; i++) {    
            	           // The centre must be strictly within 2 px of the pad centre, so it
            	           // effectively has to sit within 1 px.
            	           if ((pXPos+pHalfWidth) > (teleporters[i][0]-2) 
            	             && (pXPos+pHalfWidth) < (teleporters[i][0]+2)
            	             && (pYPos+pHalfHeight) > (teleporters[i][1]-2) 
            	             && (pYPos+pHalfHeight) < (teleporters[i][1]+2)) {
            	                pXPos = teleporters[i][2]-pHalfWidth;
            	                pYPos = teleporters[i][3]-pHalfHeight; 
            	                pTeleToX=pXPos;
            	                pTeleToY=pYPos;
            	                // Forces the loop to end, so at most one teleport happens per
            	                // frame.
            	                i=teleporters.length;
                                allowTeleport=false;  
            	           }
            	        }
                     }
                  }
            			
	          // Set currentMove state for player at the end
                  if (pDX==0 && pDY==0) pCurrentMove = P_STOP;
                     	
                  // Now move monsters that need to be moved
                  won = true;
                  // won stays true only if every monster slot is null. A level with no monsters
                  // clears on the first active frame.
                  for (int i=0; i<monsters.length; i++) {
                     if (monsters[i] != null) {
                        won = false;
                        monsters[i].move(pXPos+pHalfWidth, pYPos+pHalfHeight);
                        if (monsters[i].getDead()) {
                           playSound(monsterDeadMelody);
                           monsters[i] = null;
                           // A kill is worth 100 at difficulty 0, 200 at difficulty 1, and 300 at
                           // difficulty 2.
                           score += 100*(difficulty+1);
                           updateStatus = true;
                        }
                        else if (monsters[i].collide(pXPos, pYPos)) 
                           deadMonster();
                     }
                  }
                  
                  // Level cleared if all monsters are gone
                  if (won) {               
                     repaint();
                     Thread.sleep(1000);
                     extraLifeCounter = 0;	
                     extraLife = false;
                     levelClear = true;
                     playSound(wonMelody);
                     repaint();
                     Thread.sleep(3000);
                     // Level files are numbered from 0, so the level shown as 20 is the last and
                     // runs the ending instead of LEVEL_ENDED.
                     if (currentLevel==19) {
                        runEndSequence();
                     } else {
                        blankScreen = true;
                        commandListener.commandAction(LEVEL_ENDED, this);
                     }
                  }
               }  
            }
            
            // Refresh the screen
            repaint();
            Thread.sleep(1000/15);
         } catch (InterruptedException e) { }
      }
   }
   
  



   /**
    * Runs the end game sequence. This is basically a function which repeatedly
    * repaints the screen after each casted object is updated and re-positioned.
    */
   private void runEndSequence() {
      try {
      
         // Setup variables needed for this sequence.
         gamecomplete = true;
      	 playerTalking = false;
      	 enemyTalking = false;
      	 endString = null;
         	 
      	 // Setup the font array
      	 endStringFont = new Font[] {
            getFont(langA[5]), 
            getFont(langA[6]), 
            getFont(langA[7])};
      	 endStringCenterX = halfScreenWidth;
      	 endStringTop = 5;
		 
      	 // Setup the layer width and height
      	 int cols = (screenWidth / tileWidth)+1;
      	 // One extra column and row make sure the arena covers the full canvas, status bar
      	 // included.
      	 int rows = ((screenHeight+statusBarHeight) / tileHeight)+1;

      	 // Get center of screen
      	 int cx = cols/2;
      	 int cy = rows/2;

      	 // Set up the player off the screen, monsters
      	 pXPos = (cols+1)*tileWidth;
         // Starts the player one tile beyond the arena's right and bottom edges, off screen.
         pYPos = (rows+1)*tileHeight;
      	 teleporters = new int[0][];
      	 holes = new int[][] {{cx*tileWidth+tileWidth/2, cy*tileHeight+tileHeight/2}};
      	 monsters = new Monster[3];
      	 
      	 // Setup the level
      	 level = new byte[rows][cols];
      	 level[cy-1][cx]   = 1; //top tile
      	 level[cy-1][cx+1] = 2;
         level[cy]  [cx+1] = 3; //right tile
         level[cy+1][cx+1] = 4;
         level[cy+1][cx]   = 5; //bottom tile
         level[cy+1][cx-1] = 6;
         level[cy]  [cx-1] = 7; //left tile
         level[cy-1][cx-1] = 8;
         // A hole at the centre, ringed by tiles 1 to 8 on its eight neighbours. The holes array
         // above holds its pixel centre so monsters can fall in.
         level[cy]  [cx]   = 60;//center hole
	 		 
      	 // Create the tiled layer
      	 backGround = new TiledLayer(
            cols, rows, tiles, tileWidth, tileHeight);
      	 backBufferWidth = level[0].length*tileWidth;
         backBufferHeight = level.length*tileHeight;
         for (int x=0; x<cols; x++) {
            for (int y=0; y<rows; y++) {
               // Row 0 and column 0 use tile 0x41, which is 65 and above 64, so they block
               // movement.
               if (x==0 || y==0) level[y][x] = 0x41; // Border tiles
               backGround.setCell(x, y, level[y][x]+1);
            }
         }
      	 // Move player into position
      	 moveTo((cx+1)*tileWidth, cy*tileHeight);
      	 
      	 // Show the intro text, then bring in the monsters
      	 endString = parseString(langT[5]);
      	 playerTalking = true;
      	 repaint();
     	 Thread.sleep(3000);
     	 endString = null;
     	 playerTalking = false;
     	 // Three monsters start at tiles (1,1), (2,1) and (1,2), just inside the solid border.
     	 monsters[0] = new Monster(
            level, teleporters, holes, monsterSprite,
            1*tileWidth+tileWidth/2,
            1*tileHeight+tileHeight/2, 1);
      	 monsters[1] = new Monster(
            level, teleporters, holes, monsterSprite,
            2*tileWidth+tileWidth/2,
            1*tileHeight+tileHeight/2, 1);
     	 monsters[2] = new Monster(
            level, teleporters, holes, monsterSprite,
            1*tileWidth+tileWidth/2,
            2*tileHeight+tileHeight/2, 1);
     	 repaint();
     	 Thread.sleep(1000);
     	 endString = parseString(langT[6]);
     	 playerTalking = true;
     	 repaint();
     	 Thread.sleep(3000);
     	 
     	 // Charge to the monster and beat him
     	 pCurrentMove = P_RIGHT;
     	 endString = null;
     	 playerTalking = false;
     	 // Monster movement is driven toward the player each frame until all three report dead.
     	 while (!(monsters[0].getDead() && 
      	          monsters[1].getDead() && 
      	          monsters[2].getDead())) {
     	    // The player advances 2 px per frame only until reaching x=(cols+1)*8, the same column
     	    // where it started.
     	    if (pXPos<(cols+1)*tileWidth) {
     	       pXPos+=2;
     	    }
     	    for (int i=0; i<monsters.length; i++) {
     	       monsters[i].move(pXPos+pHalfWidth, pYPos+pHalfHeight);
     	    }
            repaint();
     	    Thread.sleep(1000/15);
     	 }
     	 
     	 // Move to the bottom tile
         moveTo((cx+1)*tileWidth, (cy+1)*tileHeight);
        
     	 // Speak
     	 endString = parseString(langT[7]);
     	 playerTalking = true;
         repaint();
         Thread.sleep(3000);
         pCurrentMove = P_STOP;

     	 endString = parseString(langT[8]);
         repaint();
         Thread.sleep(3000); 
         
         // Difficulties 0 and 1 get one ending. Difficulty 2 gets another that walks the player
         // onto the centre hole and plays the death frames.
         if (difficulty<2) {
     	    endString = parseString(langT[9]);
            repaint();
            Thread.sleep(3000);
            endString = parseString(langT[10]);
            repaint();
            Thread.sleep(3000); 
     	    	 
         } else {
            endString = parseString(langT[11]);
            repaint();
            Thread.sleep(3000);
            endString = parseString(langT[12]);
            repaint();
            Thread.sleep(3000);

            endString = null;
            playerTalking = false;
            moveTo(cx*tileWidth, cy*tileHeight);
            endString = parseString(langT[13]);
            playerTalking = true;		     	 
            pCurrentMove = P_DEAD;
            vibrate(50, 500);
            repaint();
            Thread.sleep(1000);
            for (int i=0; i<P_FRAMES[P_DEAD]-1; i++) {
               pCurrentFrame++;
               repaint();
               Thread.sleep(1000);
            }
         }         
         endString = null;
         playerTalking = false;
     	 repaint();
         Thread.sleep(2000); 
     	 // The comma makes parseString split this into two lines, each drawn with its own font
     	 // below.
     	 endString = parseString(
            langT[14]+","+
            langT[15]);
     	 endStringFont = new Font[] {
            getFont(langA[14]), 
            getFont(langA[15])};
      	 endStringCenterX = halfScreenWidth;
      	 // Raises the block by one line height so the two lines sit around the vertical centre.
      	 endStringTop = halfScreenHeight-getFont(langA[14]).getHeight();
     	 repaint();
     	 Thread.sleep(3000); 
     	 
         commandListener.commandAction(GAME_ENDED, this);
      } catch (InterruptedException e) {
      	
      }
   }
   
   
   /**
    * Moves the player toward the target at up to 2 px per axis per frame, about 15 frames per
    * second, and always ends exactly on the target. It blocks the calling thread until it arrives.
    */
   private void moveTo(int targetX, int targetY) {
   	  pDX = targetX-pXPos;
   	  pDY = targetY-pYPos;
   	  if (pDX>0) pDX=2;
   	  else if (pDX<0) pDX=-2;
   	  if (pDY>0) pDY=2;
   	  else if (pDY<0) pDY=-2;
   		 	   		 
   	  while (!(pXPos==targetX && pYPos==targetY)) {
   	     if (!(pXPos==targetX)) {
   	     	// When the remaining distance is smaller than a step, the position snaps to the target
   	     	// and that axis stops.
   	     	if (Math.abs(targetX-(pXPos+Math.abs(pDX)))<Math.abs(pDX)) {
   	       	   pXPos = targetX;
   	           pDX = 0;
   	    	} else pXPos+=pDX;
   	     }
   	     if (!(pYPos==targetY)) {
   	    	if (Math.abs(targetY-(pYPos+Math.abs(pDY)))<Math.abs(pDY)) {
   		       pYPos = targetY;
   	    	   pDY = 0;
   		    } else pYPos+=pDY;
   	    }
    			
    	 if (pDY>0) pCurrentMove = P_DOWN;
         if (pDY<0) pCurrentMove = P_UP;
         // Horizontal direction is assigned last, so it wins the sprite facing on diagonal moves.
         if (pDX>0) pCurrentMove = P_RIGHT;
         if (pDX<0) pCurrentMove = P_LEFT;
         repaint();
         try {
            Thread.sleep(1000/15);
         } catch (InterruptedException e) {
         }
      }
   }



   /*******************************************
    *  Key processing and checking functions  *
    ******************************************/
   
   
   
   /**
    * Called when a key is pressed
    * @param keyCode The key pressed
    */
   public void keyPressed(int keyCode) {
      keyPressed = true;

      // Only get codes from key presses if player is alive and not won 
      if (!dead && !won)	{
         int gameAct = getGameAction(keyCode);
         // If the menu key is pressed, then display the options menu
         if (keyCode == -4) {
            // The menu key is checked before any movement mapping.
            commandListener.commandAction(DISPLAY_MENU, this);
         } else {
            // Set keyCode for player movement state
            // getGameAction maps keys to game actions
            switch (gameAct) {
               // Keys with no game action fall back to the number pad, where 1, 3, 7 and 9 set
               // two directions at once.
               case DOWN:
                  keysPressed[P_DOWN]  = true; break;
               case UP:
                  keysPressed[P_UP]    = true; break;
               case LEFT:
                  keysPressed[P_LEFT]  = true; break;
               case RIGHT:
                  keysPressed[P_RIGHT] = true; break;
               default:
                  switch (keyCode) {
                     case KEY_NUM2: 
                        keysPressed[P_UP]    = true; break;
                     case KEY_NUM8: 
                        keysPressed[P_DOWN]  = true; break;
                     case KEY_NUM4: 
                        keysPressed[P_LEFT]  = true; break;
                     case KEY_NUM6: 
                        keysPressed[P_RIGHT] = true; break;
                     case KEY_NUM1: 
                        keysPressed[P_LEFT]  = true; 
                        keysPressed[P_UP]    = true; break;
                     case KEY_NUM3: 
                        keysPressed[P_RIGHT] = true; 
                        keysPressed[P_UP]    = true; break;
                     case KEY_NUM7: 
                        keysPressed[P_LEFT]  = true; 
                        keysPressed[P_DOWN]  = true; break;
                     case KEY_NUM9: 
                        keysPressed[P_RIGHT] = true; 
                        keysPressed[P_DOWN]  = true; break;
                  }
            }
         }
      }
   }



   /**
    * Called when a key is released
    * @param keyCode The key released
    */
   public void keyReleased(int keyCode) {
      // Releases are handled even while dead or won, so a key let go during a death sequence does
      // not stay held afterwards.
      int gameAct = getGameAction(keyCode);
      // Set keyCode for player movement state
      switch (gameAct) {
         case DOWN:
            keysPressed[P_DOWN] = false; break;
         case UP:
            keysPressed[P_UP] = false; break;
         case LEFT:
            keysPressed[P_LEFT] = false; break;
         case RIGHT:
            keysPressed[P_RIGHT] = false; break;
         default:
	    switch (keyCode) {
               case KEY_NUM2: 
                  keysPressed[P_UP]    = false; break;
               case KEY_NUM8: 
                  keysPressed[P_DOWN]  = false; break;
               case KEY_NUM4: 
                  keysPressed[P_LEFT]  = false; break;
               case KEY_NUM6: 
                  keysPressed[P_RIGHT] = false; break;
               case KEY_NUM1: 
                  keysPressed[P_LEFT]  = false; 
                  keysPressed[P_UP]    = false; break;
               case KEY_NUM3: 
                  keysPressed[P_RIGHT] = false; 
                  keysPressed[P_UP]    = false; break;
               case KEY_NUM7: 
                  keysPressed[P_LEFT]  = false; 
                  keysPressed[P_DOWN]  = false; break;
               case KEY_NUM9: 
                  keysPressed[P_RIGHT] = false; 
                  keysPressed[P_DOWN]  = false; break;
            }
      }
   }

   
   /**     
    * Parses a string using commas into an array of strings. 
    * @param text The String to parse
    * @return An array of Strings split by commas. Such as a result from
    *    "Hello, how are you?" would result in "Hello", " how are you?"
    */
   public String[] parseString(String text) {
      int commas = 0;
      for (int i=0; i<text.length(); i++) {
         char c = text.charAt(i);
         if (c==',') {
            commas++;
         }
      }
      
      // n commas give n+1 parts. Text with no comma returns a one-element array holding the whole
      // string.
      String[] out = new String[commas+1];
      for (int i=0; i<commas; i++) {
         // Each pass takes the text before the first comma and drops it along with the comma.
         // Empty parts are kept.
         out[i] = text.substring(0, text.indexOf(','));
         text = text.substring(text.indexOf(',')+1);
      }
      out[commas] = text;
      return out;
   }

   
   
   /**
    * Draws text in a block over the canvas. Uses the same font for every
    * string in the array.
    * @param text Array containing pieces of text to draw
    * @param font The Font to draw the text with
    * @param centerX X of upper middle of screen
    * @param centerY Starting position to draw at
    */
   public void drawText(Graphics g, String[] text, Font font, 
      boolean outline, int centerX, int centerY)
   {
      // Set each font to be used to the same
      Font[] fonts = new Font[text.length];
      // Reuses the per-line version with the same font repeated for every line.
      for (int i=0; i<fonts.length; i++) fonts[i] = font;
      drawText(g, text, fonts, outline, centerX, centerY);
   }
   
   
   
   /**
    * Draws text in a block over the canvas. Uses a separate font for each
    * string in the array.
    * @param text Array containing pieces of text to draw
    * @param fonts The Fonts to draw each string with
    * @param centerX X of upper middle of screen
    * @param top Starting position to draw at
    */
   public void drawText(Graphics g, String[] text, Font[] fonts, 
      boolean outline, int centerX, int top)
   {      
      // Width of the longest string
      int width = 0;
      int thisY = 0;
      int totalHeight = 0;

      // Calculate the largest width in the text array
      for (int i=0; i<text.length; i++) {
         g.setFont(fonts[i]);
         // Keep track of the widest string
         width = Math.max(fonts[i].stringWidth(text[i]), width);
         
         // Keep track of the total height of the text
         totalHeight += fonts[i].getHeight();
      }
      
      // Draw a blank white box to draw the font over
      g.setColor(0xFFFFFF);
      // The white box extends 1 px left of the widest line and 2 px above top, and its height is
      // the sum of the font heights plus 1. The outline below traces the same rectangle.
      g.fillRect(centerX-width/2-1, top-2, width+2, totalHeight+1);

      // Draw the text in each string
      // Reset color to black
      g.setColor(0);
      for (int i=0; i<text.length; i++) {
         // Center the string on the canvas
         g.setFont(fonts[i]);
         // Each line is centred on centerX and stacked by the height of its own font.
         g.drawString(text[i], centerX, top+thisY, Graphics.TOP|Graphics.HCENTER);
         
         // The Y offset for the next string = height of this font
         thisY += fonts[i].getHeight();
      }
      
      if (outline) g.drawRect(centerX-width/2-1, top-2, width+2, totalHeight+1);
   }

   

}
