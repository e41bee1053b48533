package com.bsg.hp.nokiacolourbuffer;

import com.siemens.mp.color_game.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * A monster that walks from tile centre to tile centre toward the player and dies in a hole.
 */
public class Monster {
   private byte[][] level;                 // level[y][x], tile values; above 64 blocks
   private int[][] teleporters;            // x1, y1, x2, y2 in pixels, both ways
   private int[][] holes;                  // x, y hole centres in pixels
   private Sprite sprite;                  // 8x8 frames: walking 0 to 3, dying 4 to 7
   private int origX, origY;               // Centre of the start tile
   private int delay;                      // Frames between steps
   private int counter;                    // Frames since the last step
   private boolean dead;                   // The dying frames have played

   // Saved and restored by the canvas
   int xPos, yPos;                         // Centre in pixels
   int currentFrame;
   int teleToX, teleToY;                   // Position last teleported to
   int moveToX, moveToY;                   // Centre of the tile walked to
   boolean allowTeleport;
   boolean dying;

   public Monster(byte[][] level, int[][] teleporters, int[][] holes, Sprite sprite,
      int x, int y, int delay) {
      this.level = level;
      this.teleporters = teleporters;
      this.holes = holes;
      this.sprite = sprite;
      origX = x;
      origY = y;
      this.delay = delay;
      reset();
   }

   void reset() {
      xPos = moveToX = origX;
      yPos = moveToY = origY;
      allowTeleport = true;
      dying = false;
      dead = false;
      currentFrame = 0;
      counter = 0;
   }

   /**
    * Steps toward the tile being walked to, once every delay calls.
    * @param targetX The player's centre x
    * @param targetY The player's centre y
    */
   void move(int targetX, int targetY) {
      if (++counter < delay) return;
      counter = 0;

      if (xPos == moveToX && yPos == moveToY) {
         if (dying) {
            // In the hole: play the dying frames
            if (currentFrame < 4) currentFrame = 4;
            else if (currentFrame < 7) currentFrame++;
            else dead = true;
            return;
         }
         // Close the vertical gap first, else the horizontal one; wait if both are blocked
         int tx = xPos>>3, ty = yPos>>3;
         int dy = sign((targetY>>3)-ty), dx = sign((targetX>>3)-tx);
         if (dy != 0 && walkable(tx, ty+dy)) moveToY += dy*8;
         else if (dx != 0 && walkable(tx+dx, ty)) moveToX += dx*8;
         else return;
      }
      xPos += sign(moveToX-xPos);
      yPos += sign(moveToY-yPos);
      if (dying) return;
      currentFrame = (currentFrame+1)%4;

      // Re-arm the teleporters once 8 px or more from the landing spot
      if (!allowTeleport && (Math.abs(xPos-teleToX)>=8 || Math.abs(yPos-teleToY)>=8)) {
         allowTeleport = true;
      }
      for (int i=0; allowTeleport && i<teleporters.length; i++) {
         if (Math.abs(xPos-teleporters[i][0]) < 2 && Math.abs(yPos-teleporters[i][1]) < 2) {
            xPos = moveToX = teleToX = teleporters[i][2];
            yPos = moveToY = teleToY = teleporters[i][3];
            allowTeleport = false;
         }
      }

      for (int i=0; i<holes.length; i++) {
         if (Math.abs(xPos-holes[i][0]) < 8 && Math.abs(yPos-holes[i][1]) < 8) {
            // Slide to the hole's centre, then die
            dying = true;
            moveToX = holes[i][0];
            moveToY = holes[i][1];
         }
      }
   }

   private boolean walkable(int x, int y) {
      return y >= 0 && y < level.length && x >= 0 && x < level[y].length && level[y][x] <= 64;
   }

   private static int sign(int value) {
      return value > 0 ? 1 : (value < 0 ? -1 : 0);
   }

   boolean getDead() {
      return dead;
   }

   /**
    * @param x The player's left
    * @param y The player's top
    */
   boolean collide(int x, int y) {
      return !dying && Math.abs(xPos-4-x) < 8 && Math.abs(yPos-4-y) < 8;
   }

   void paint(Graphics g, int xOffset, int yOffset) {
      sprite.setFrame(currentFrame);
      sprite.setPosition(xOffset+xPos-4, yOffset+yPos-4);
      sprite.paint(g);
   }
}
