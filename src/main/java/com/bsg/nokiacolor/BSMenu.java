/*
 * Runs the game's screens as a MIDlet. It builds the main menu, the difficulty list, the in-game
 * list, the loading gauge and the high-score form from the canvas's langT texts, and routes all of
 * their commands to commandAction. The canvas reports to commandAction through commandListener
 * with its four signal commands, which are tested first. List picks are then told apart by the
 * screen they came from, and main-menu commands by identity. Loading runs on its own thread behind
 * the gauge, and the saved game and the high-score table each live in the first record of their
 * own record store.
 */
package com.bsg.nokiacolor;

import com.bsg.siemens.BSCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BSMenu extends MIDlet implements CommandListener {

   // Texts of /lang.txt after the canvas's sixteen
   private static final int T_COMMANDS = 16, T_RESUME = 24, T_SAVE = 25, T_MAIN_MENU = 26,
      T_EASY = 27, T_LOADING = 30, T_NO_SAVE = 31, T_BACK = 32, T_TITLE = 33, T_DIFFICULTY = 34;

   /**
    * The saved game exactly as canvas.saveGame returns it, kept as one record; continueGame hands
    * it back to canvas.loadGame.
    */
   private static final String SAVE_STORE = "HellsPitSave";
   /**
    * The high-score table as one int per entry, written in table order, best first.
    */
   private static final String SCORE_STORE = "HellsPitScores";

   protected Command[] commands;           // New Game, Continue, High Scores, Sound On,
                                           // Sound Off, Vibrate On, Vibrate Off, Exit
   private BSCanvas canvas;
   private Display display;
   private Form mainMenu;
   private List inGameMenu;
   private List difficultyMenu;
   private Form loadingForm;
   private Gauge gauge;
   private Form highScoreForm;
   private Command backCommand;
   private int[] highScores;               // Best first

   /**
    * The subclass passes highScores, and its length fixes the table size; stored scores overwrite
    * it in place. A record holding fewer ints than the table throws mid-read, and the catch keeps
    * the entries read so far plus the passed-in values for the rest.
    */
   public BSMenu(BSCanvas canvas, boolean sound, boolean vibrate, int[] highScores) {
      this.canvas = canvas;
      canvas.sound = sound;
      canvas.vibration = vibrate;
      canvas.commandListener = this;
      this.highScores = highScores;
      byte[] stored = readRecord(SCORE_STORE);
      if (stored != null) {
         try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(stored));
            for (int i=0; i<highScores.length; i++) highScores[i] = din.readInt();
         } catch (Exception e) { }
      }

      String[] text = canvas.langT;
      mainMenu = new Form(text[T_TITLE]);
      commands = new Command[8];
      for (int i=0; i<commands.length; i++) {
         // Each command's priority is its index, and only Exit, index 7, is typed EXIT.
         commands[i] = new Command(text[T_COMMANDS+i], i==7 ? Command.EXIT : Command.SCREEN, i);
         mainMenu.addCommand(commands[i]);
      }
      mainMenu.setCommandListener(this);

      // The sound and vibrate entries reuse the labels of commands[3] to commands[6], so
      // switchAction can match a choice from either menu against the same labels.
      inGameMenu = new List(text[T_TITLE], List.IMPLICIT, new String[] {
         text[T_RESUME], text[T_SAVE], text[T_COMMANDS+3], text[T_COMMANDS+4],
         text[T_COMMANDS+5], text[T_COMMANDS+6], text[T_MAIN_MENU]}, null);
      inGameMenu.setCommandListener(this);

      difficultyMenu = new List(text[T_DIFFICULTY], List.IMPLICIT, new String[] {
         text[T_EASY], text[T_EASY+1], text[T_EASY+2]}, null);
      difficultyMenu.setCommandListener(this);

      // A non-interactive gauge from 0 to 100, handed to the canvas's load and save methods.
      gauge = new Gauge(text[T_LOADING], false, 100, 0);
      loadingForm = new Form(text[T_TITLE]);
      loadingForm.append(gauge);

      highScoreForm = new Form(text[T_COMMANDS+2]);
      backCommand = new Command(text[T_BACK], Command.BACK, 0);
      highScoreForm.addCommand(backCommand);
      highScoreForm.setCommandListener(this);
   }

   /**
    * Lets a subclass drop a main-menu option; with the JAD's Vibrate set to Off the tests expect
    * both vibrate commands gone, leaving six.
    */
   protected void removeMainMenuCommand(Command command) {
      mainMenu.removeCommand(command);
   }

   /**
    * Removal is by visible label, since the in-game list holds strings rather than commands.
    */
   protected void removeInGameString(String label) {
      for (int i=0; i<inGameMenu.size(); i++) {
         if (inGameMenu.getString(i).equals(label)) inGameMenu.delete(i);
      }
   }

   /**
    * The first call links the display and shows the main menu. Later calls, after pauseApp, only
    * re-show the canvas when a game was paused while on screen, and they leave paused set so the
    * game waits for Resume.
    */
   public void startApp() {
      if (display == null) {
         display = Display.getDisplay(this);
         canvas.display = display;
         display.setCurrent(mainMenu);
      } else if (canvas.paused && display.getCurrent() == canvas) {
         // Back from a phone pause during a game: the canvas shows its paused text.
         display.setCurrent(canvas);
         canvas.repaint();
      }
   }

   public void pauseApp() {
      // Only a game on screen is paused; the menus need nothing.
      if (display.getCurrent() == canvas) {
         canvas.pause();
         canvas.paused = true;
      }
   }

   public void destroyApp(boolean unconditional) {
      canvas.destroy();
   }

   public void commandAction(Command c, Displayable d) {
      if (c == BSCanvas.DISPLAY_CANVAS) {
         // Queued behind a screen change still pending (the loading form's), whose hideNotify
         // for the canvas must come before the canvas's showNotify restarts the game thread.
         display.callSerially(new Runnable() {
            public void run() {
               display.setCurrent(canvas);
            }
         });
      } else if (c == BSCanvas.DISPLAY_MENU) {
         // Set before the list is shown, so the canvas stays still until Resume clears it.
         canvas.paused = true;
         display.setCurrent(inGameMenu);
      } else if (c == BSCanvas.LEVEL_ENDED) {
         // Runs on the game thread, which goes on into the next level.
         display.setCurrent(loadingForm);
         gauge.setValue(0);
         canvas.nextLevel(gauge);
      } else if (c == BSCanvas.GAME_ENDED) {
         gameEnded(canvas.score);
      } else if (c == backCommand) {
         display.setCurrent(mainMenu);
      } else if (d == difficultyMenu) {
         startGame(difficultyMenu.getSelectedIndex());
      } else if (d == inGameMenu) {
         // Matched by label rather than index, so entries a subclass removed do not shift what the
         // others mean.
         inGameAction(inGameMenu.getString(inGameMenu.getSelectedIndex()));
      } else if (c == commands[0]) {
         display.setCurrent(difficultyMenu);
      } else if (c == commands[1]) {
         continueGame();
      } else if (c == commands[2]) {
         showHighScores();
      } else if (c == commands[7]) {
         destroyApp(true);
         notifyDestroyed();
      } else {
         // The main menu's Sound On/Off and Vibrate On/Off commands land here and are matched by
         // label.
         switchAction(c.getLabel());
      }
   }

   private void inGameAction(String label) {
      String[] text = canvas.langT;
      if (label.equals(text[T_RESUME])) {
         canvas.paused = false;
         display.setCurrent(canvas);
      } else if (label.equals(text[T_SAVE])) {
         writeRecord(SAVE_STORE, canvas.saveGame(gauge));
      } else if (label.equals(text[T_MAIN_MENU])) {
         display.setCurrent(mainMenu);
      } else {
         switchAction(label);
      }
   }

   // Sound On, Sound Off, Vibrate On or Vibrate Off, from either menu
   private void switchAction(String label) {
      // Indices 3 and 4 set sound, 5 and 6 set vibration, and the lower index of each pair turns
      // it on. For Vibrate Off, i is 6, so vibration becomes (6 == 5), which is false.
      for (int i=3; i<=6; i++) {
         if (label.equals(commands[i].getLabel())) {
            if (i < 5) canvas.sound = i == 3;
            else canvas.vibration = i == 5;
         }
      }
   }

   /**
    * paused is cleared before loading, so a pause left over from an earlier game does not hold the
    * new one.
    */
   private void startGame(final int difficulty) {
      canvas.paused = false;
      showLoading(new Runnable() {
         public void run() {
            canvas.startGame(difficulty, gauge);
         }
      });
   }

   private void continueGame() {
      final byte[] saved = readRecord(SAVE_STORE);
      // readRecord gives null when the store does not exist yet, as after a first start.
      if (saved == null) {
         // Shown after the main menu, which is on screen
         display.setCurrent(new Alert(null, canvas.langT[T_NO_SAVE], null, AlertType.INFO));
         return;
      }
      canvas.paused = false;
      showLoading(new Runnable() {
         public void run() {
            canvas.loadGame(saved, gauge);
            // Runs on the loading thread, once loadGame has returned.
            display.setCurrent(canvas);
         }
      });
   }

   // Shows the loading form and loads off the event thread, so the gauge is drawn.
   private void showLoading(Runnable load) {
      gauge.setValue(0);
      display.setCurrent(loadingForm);
      new Thread(load).start();
   }

   /**
    * Inserts the score at the first entry it strictly beats, shifting the lower entries down and
    * dropping the last. With {300, 200, 100} and 250, i is 1 and one entry moves, giving {300,
    * 250, 200}. A score equal to an entry goes below it. A score that beats no entry writes
    * nothing and returns to the main menu.
    */
   private void gameEnded(int score) {
      for (int i=0; i<highScores.length; i++) {
         if (score > highScores[i]) {
            System.arraycopy(highScores, i, highScores, i+1, highScores.length-i-1);
            highScores[i] = score;
            try {
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               DataOutputStream dout = new DataOutputStream(baos);
               for (int j=0; j<highScores.length; j++) dout.writeInt(highScores[j]);
               writeRecord(SCORE_STORE, baos.toByteArray());
            } catch (Exception e) { }
            showHighScores();
            return;
         }
      }
      display.setCurrent(mainMenu);
   }

   private void showHighScores() {
      // Rebuilt on every visit so it shows the current table.
      highScoreForm.deleteAll();
      for (int i=0; i<highScores.length; i++) {
         highScoreForm.append((i+1) + ". " + highScores[i] + "\n");
      }
      display.setCurrent(highScoreForm);
   }

   // The first record of a store, or null if there is none
   private static byte[] readRecord(String name) {
      try {
         // false means no store is created, so a missing store or a missing record 1 ends in the
         // catch and returns null.
         RecordStore store = RecordStore.openRecordStore(name, false);
         byte[] data = store.getRecord(1);
         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   private static void writeRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         // Record 1 is the first id a new store hands out, so the first write adds it and later
         // writes overwrite it.
         if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
         else store.setRecord(1, data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) { }
   }
}
