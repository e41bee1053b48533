/*
 * Each test starts the game through the Phone helper and checks the result by polling the saved
 * game state. A test either starts a new game or edits a fresh save and continues from it. It then
 * presses or holds keys and waits for a condition. Positions are in pixels at 8 per tile, so the
 * start tile (7,9) is (56,72).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The game on its levels. Level 1 (level0.txt): the player starts at tile (7,9), monsters at
 * (7,1) and (13,1), a hole at (7,5), coins along row 8 from x 3 to 10. Level 2: teleporter
 * pads at tiles (2,9) and (13,2).
 */
public class PlayTest {
   static final int KEY_5 = 53;            // No move: starts the game's clock

   @Test
   public void arrowsAndNumberKeysMoveThePlayerUntilAWall() throws Exception {
      Phone.boot("On");
      Phone.play("Easy");
      Phone.holdUntil(Phone.LEFT, "the left wall", () -> Phone.save().x == 8);
      // Reading x again after the pause shows the player does not pass the wall.
      Thread.sleep(300);
      assertEquals(8, Phone.save().x);
      // 9 goes right and down, to the bottom wall
      Phone.holdUntil(57, "the bottom wall", () -> Phone.save().y == 80);
      // A growing x shows the 9 key also moves the player right, not only down.
      assertTrue(Phone.save().x > 8);
   }

   @Test
   public void theViewScrollsWithThePlayerOnALargeLevel() throws Exception {
      Phone.boot("On");
      Phone.Save game = Phone.newSave("Easy");
      // 144 and 200 are tiles 18 and 25 times 8, so the level is 288x240 pixels.
      game.level = 2;                      // 36x30 tiles, the player at tile (18,25)
      game.x = 144;
      game.y = 200;
      game.coinsLeft = new int[0][];
      game.coins = 26;
      Phone.continueFrom(game);
      Image screen = Image.createImage(176, 176);
      Phone.keys().paint(screen.getGraphics());
      // Centred across, and down as far as the level's bottom edge allows
      int[] pixel = new int[1];
      screen.getRGB(pixel, 0, 1, 90, 131, 1, 1);
      // The mask drops the alpha byte, so only the colour is compared.
      assertEquals(0x20e020, pixel[0] & 0xffffff);
   }

   @Test
   public void aCoinScoresAndTheHundredthGivesALife() throws Exception {
      Phone.boot("On");
      Phone.Save game = Phone.newSave("Hard");
      // With 99 collected already, the first coin picked up is the hundredth.
      game.totalCoins = 99;
      Phone.continueFrom(game);
      Phone.holdUntil(Phone.UP, "a coin", () -> Phone.save().coins > 0);
      Phone.Save after = Phone.save();
      assertEquals(8*after.coins, after.score);
      // Hard starts with one life less than this, so 6 shows the bonus life.
      assertEquals(6, after.lives);
      // The hundredth coin brings the total back to 0, and each later coin adds one. For example,
      // one coin leaves 0 and two coins leave 1.
      assertEquals(after.coins-1, after.totalCoins);
      assertEquals(game.coinsLeft.length-after.coins, after.coinsLeft.length);
   }

   @Test
   public void aHoleCostsALifeAndSendsThePlayerBackToTheStart() throws Exception {
      Phone.boot("On");
      Phone.play("Easy");
      // Going up from (7,9) reaches the hole at (7,5).
      Phone.holdUntil(Phone.UP, "the fall", () -> Phone.save().lives == 4);
      Phone.waitFor("the start", () -> Phone.save().x == 56 && Phone.save().y == 72);
      assertSame(Phone.canvas(), Phone.current());
   }

   @Test
   public void aTeleporterMovesThePlayerToTheOtherPadAndNotBack() throws Exception {
      Phone.boot("On");
      Phone.Save game = Phone.newSave("Easy");
      game.level = 1;
      game.x = 40;                         // Three tiles right of the pad at (2,9)
      game.coinsLeft = new int[0][];       // All six taken
      game.coins = 6;
      Phone.continueFrom(game);
      Phone.keys().keyPressed(Phone.LEFT);
      // A y of 16 is row 2, the row of the pad at (13,2), which is x 104.
      Phone.waitFor("the teleport", () -> Phone.save().y == 16);
      Thread.sleep(500);
      Phone.keys().keyReleased(Phone.LEFT);
      Phone.Save after = Phone.save();
      assertEquals(16, after.y);
      // Still holding left, the player has left the pad but has not gone back to (2,9).
      assertTrue(after.x < 104 && after.x > 80);
   }

   @Test
   public void aMonsterLuredIntoAHoleDiesForPoints() throws Exception {
      Phone.boot("On");
      Phone.Save game = Phone.newSave("Hard");
      game.monsters[1].alive = false;      // The one above the hole stays
      Phone.continueFrom(game);
      // A short tap of 5 starts the clock, so the monster can move towards the player.
      Phone.hold(KEY_5, 50);
      Phone.waitFor("the kill", () -> Phone.save().score == 300);
   }

   @Test
   public void aMonsterThatReachesThePlayerKillsHim() throws Exception {
      Phone.boot("On");
      Phone.Save game = Phone.newSave("Hard");
      game.monster(1, 68, 76);             // On the tile right of the player
      Phone.continueFrom(game);
      Phone.hold(KEY_5, 50);
      Phone.waitFor("the death", () -> Phone.save().lives == 4);
      // Monsters sit at tile times 8 plus 4. Their starts are (7,1), giving (60,12), and (13,1),
      // giving (108,12).
      Phone.waitFor("the monsters' return", () -> Phone.save().monsters[1].y == 12);
      Phone.Save after = Phone.save();
      assertEquals(108, after.monsters[1].x);
      assertEquals(60, after.monsters[0].x);
      assertEquals(12, after.monsters[0].y);
   }

   @Test
   public void aMonsterCrossesATeleporter() throws Exception {
      Phone.boot("On");
      Phone.Save game = Phone.newSave("Hard");
      game.level = 1;
      game.x = 8;                          // Left of the pad at (2,9)
      game.coinsLeft = new int[0][];
      game.coins = 6;
      game.monster(0, 28, 76);             // Right of the pad
      Phone.continueFrom(game);
      Phone.hold(KEY_5, 50);
      // 108 and 20 are the pad at (13,2) with the same plus-4 offset.
      Phone.waitFor("the teleport", () -> Phone.save().monsters[0].teleToX == 108);
      assertEquals(20, Phone.save().monsters[0].teleToY);
   }

   @Test
   public void aClearedLevelLoadsTheNext() throws Exception {
      Phone.boot("On");
      Phone.Save game = Phone.newSave("Easy");
      // With no monster alive, the level counts as cleared.
      game.monsters[0].alive = game.monsters[1].alive = false;
      Phone.continueFrom(game);
      Phone.hold(KEY_5, 50);
      Phone.waitFor("the next level", () -> Phone.save().level == 1);
      Phone.waitFor("the game", () -> Phone.current() == Phone.canvas());
      Thread.sleep(2300);
      // Moving left from x 56 shows that play has resumed.
      Phone.holdUntil(Phone.LEFT, "play going on", () -> Phone.save().x < 56);
   }

   @Test
   public void theTwentiethLevelEndsInTheEndingAndTheHighScores() throws Exception {
      Phone.boot("On");
      Phone.Save game = Phone.newSave("Hard");
      // Levels count from 0, so 19 is the twentieth.
      game.level = 19;
      game.score = 1000;
      game.monsters[0].alive = game.monsters[1].alive = false;
      Phone.continueFrom(game);
      Phone.hold(KEY_5, 50);
      Phone.waitFor("the ending", () -> (Boolean)Phone.field(Phone.canvas(), "gamecomplete"));
      Phone.waitForScreen("High Scores");
   }
}
