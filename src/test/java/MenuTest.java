/*
 * Drives the real MIDlet through Phone to check the menus, the difficulty choice, in-game and
 * phone pauses, the sound and vibrate switches, save and Continue, and the high-score table across
 * restarts. Each test boots a fresh emulator, so the record stores start empty.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet's screens: menus, difficulty, pause, save and Continue, high scores. */
public class MenuTest {

   @Test
   public void startShowsTheMainMenuAndExitEndsTheMidlet() throws Exception {
      Phone.boot("On");
      // With Vibrate On, all eight commands stay on the main menu.
      assertEquals(8, Phone.commands().size());
      Phone.choose(Phone.EXIT);
      assertTrue((Boolean)Phone.field(Phone.midlet, "destroyed"));
   }

   @Test
   public void newGameReachesPlayAtTheChosenDifficulty() throws Exception {
      Phone.boot("On");
      Phone.newGame("Hard");
      Phone.Save game = Phone.save();
      // Hard is the third list entry, so difficulty is 2, and a new game starts at level 0 with
      // five lives.
      assertEquals(0, game.level);
      assertEquals(2, game.difficulty);
      assertEquals(5, game.lives);
   }

   @Test
   public void vibrateOffInTheJadDropsBothVibrateEntries() throws Exception {
      Phone.boot("Off");
      for (Object c : Phone.commands()) assertFalse(((Command)c).getLabel().startsWith("Vibrate"));
      // Dropping Vibrate On and Off leaves six of the eight commands, and the in-game list
      // likewise loses two of its seven entries.
      assertEquals(6, Phone.commands().size());
      Phone.newGame("Easy");
      List menu = Phone.inGameMenu();
      assertEquals(5, menu.size());
      for (int i=0; i<menu.size(); i++) assertFalse(menu.getString(i).startsWith("Vibrate"));
   }

   @Test
   public void theRightSoftKeyPausesAndResumeGoesOn() throws Exception {
      Phone.boot("On");
      Phone.play("Hard");
      Phone.hold(Phone.LEFT, 100);
      assertEquals(7, Phone.inGameMenu().size());
      assertStillUntilResumed();
   }

   /** The monsters stand still until the in-game menu's Resume and a key. */
   private void assertStillUntilResumed() throws Exception {
      // Monster 0's y is sampled twice, 500 ms apart; any walking would change it.
      int y = Phone.save().monsters[0].y;
      Thread.sleep(500);
      assertEquals(y, Phone.save().monsters[0].y);
      // After a phone pause the canvas is still on screen, so the menu has to be opened first.
      if (!(Phone.current() instanceof List)) Phone.inGameMenu();
      Phone.select("Resume");
      Phone.hold(Phone.LEFT, 100);
      Phone.waitFor("the monsters moving again", () -> Phone.save().monsters[0].y != y);
   }

   @Test
   public void aPhonePauseComesBackPausedUntilResume() throws Exception {
      Phone.boot("On");
      Phone.play("Hard");
      Phone.hold(Phone.LEFT, 100);
      // Pauses and restarts the MIDlet through the emulator, as the phone would, rather than
      // through the menu.
      MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
      MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
      Thread.sleep(300);
      // startApp brings the canvas back but keeps paused set.
      assertSame(Phone.canvas(), Phone.current());
      assertTrue(Phone.canvas().paused);
      assertStillUntilResumed();
   }

   @Test
   public void soundAndVibrateSwitchFromBothMenus() throws Exception {
      Phone.boot("On");
      Phone.choose(Phone.SOUND_OFF);
      Phone.choose(Phone.VIBRATE_OFF);
      assertFalse(Phone.canvas().sound);
      assertFalse(Phone.canvas().vibration);
      Phone.newGame("Easy");
      Phone.inGameMenu();
      Phone.select("Sound On");
      Phone.select("Vibrate On");
      assertTrue(Phone.canvas().sound);
      assertTrue(Phone.canvas().vibration);
   }

   @Test
   public void saveThenContinueInANewStartRestoresTheGame() throws Exception {
      Phone.boot("On");
      Phone.play("Normal");
      Phone.hold(Phone.LEFT, 300);
      Phone.inGameMenu();
      Phone.Save saved = Phone.save();
      Phone.select("Save Game");
      Phone.restart();
      Phone.choose(Phone.CONTINUE);
      Phone.waitFor("the game", () -> Phone.current() == Phone.canvas());
      // Continue must restore exactly the bytes that Save Game stored.
      assertArrayEquals(saved.bytes(), Phone.save().bytes());
      // Coins still score as at Normal
      Thread.sleep(2300);
      Phone.holdUntil(Phone.UP, "a coin", () -> Phone.save().coins > 0);
      // Each coin picked up after loading adds 6, which shows the difficulty came back along with
      // the rest.
      assertEquals(saved.score+6*Phone.save().coins, Phone.save().score);
   }

   @Test
   public void continueWithNoSavedGameSaysSo() throws Exception {
      Phone.boot("On");
      Phone.choose(Phone.CONTINUE);
      Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
      assertEquals("No saved game", ((Alert)Phone.current()).getString());
   }

   @Test
   public void aGameOverScoreEntersTheTableKeptAcrossStarts() throws Exception {
      Phone.boot("On");
      Phone.Save game = Phone.newSave("Easy");
      // With one life, the first fall ends the game.
      game.lives = 1;
      // Just below the hole with no score: it beats no entry, so the main menu shows
      game.y = 48;
      Phone.continueFrom(game);
      Phone.holdUntil(Phone.UP, "the fall", () -> Phone.save().lives == 0);
      Phone.waitForMainMenu();
      // Starting further down puts coins between the player and the hole, so the score rises above
      // 500 and beats the zero entries.
      game.y = 72;
      game.score = 500;
      Phone.continueFrom(game);
      // Up through the coins into the hole
      Phone.holdUntil(Phone.UP, "the fall", () -> Phone.save().lives == 0);
      int score = Phone.save().score;
      assertTrue(score > 500);
      Phone.waitForScreen("High Scores");
      // A restart keeps the record stores, so the table here is the one read back from the score
      // store.
      Phone.restart();
      Phone.choose(Phone.HIGH_SCORES);
      Phone.waitForScreen("High Scores");
      Form table = (Form)Phone.current();
      assertEquals("1. " + score + "\n", ((StringItem)table.get(0)).getText());
      // Entries not beaten stay at zero, and that includes the first game's score, because 0 does
      // not beat 0.
      assertEquals("2. 0\n", ((StringItem)table.get(1)).getText());
   }
}
