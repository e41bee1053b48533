/*
 * Boots the HellsPit MIDlet headless in MicroEmulator with a Siemens device profile and plays it
 * as a player would. Commands go straight to BSMenu.commandAction, keys go through the emulator's
 * DisplayAccess, and progress is awaited by polling the current screen or the game state. Game
 * state is read by calling the canvas's saveGame and decoding the bytes into Save. It can be set
 * by encoding a Save into the save store and choosing Continue. common and midlet are static state
 * shared by every helper, set by boot and replaced by restart.
 */
import com.bsg.nokiacolor.BSMenu;
import com.bsg.siemens.BSCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Hosts the real HellsPit MIDlet in MicroEmulator, headless, and plays it as a player does. */
class Phone {
   // Siemens key codes of the device profile
   static final int UP = -59, LEFT = -61, MENU = -4;
   // Main menu commands
   static final int NEW_GAME = 0, CONTINUE = 1, HIGH_SCORES = 2, SOUND_OFF = 4, VIBRATE_OFF = 6,
      EXIT = 7;

   /**
    * The emulator set up by boot; restart reuses it, so the in-memory record stores survive.
    */
   private static Common common;
   static MIDlet midlet;

   /** Starts the emulator afresh (empty record stores) on the game's JAD with this Vibrate. */
   static void boot(String vibrate) throws Exception {
      // The JAD is copied to a temporary file with its Vibrate property replaced; only the exact
      // text Vibrate: On is rewritten.
      File jad = File.createTempFile("HellsPit", ".jad");
      jad.deleteOnExit();
      String text = new String(Files.readAllBytes(Paths.get("HellsPit.jad")), "UTF-8");
      text = text.replace("Vibrate: On", "Vibrate: " + vibrate);
      Files.write(jad.toPath(), text.getBytes("UTF-8"));
      // Headless keeps its emulator in a private field, which is reached by reflection.
      common = (Common)field(new Headless(), "emulator");
      // With rms memory the record stores live in memory, so each boot starts with none.
      common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system",
         "--device", "org/microemu/device/default/siemens.xml",
         "--propertiesjad", jad.getPath(), "HellsPit")),
         new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
            true, false), J2SEDevice.class);
      start();
   }

   /** Ends the running MIDlet and starts a new one, as the phone does; record stores stay. */
   static void restart() throws Exception {
      // destroyApp lets the canvas clean up before notifyDestroyed ends the MIDlet, and start then
      // launches a new instance.
      MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
      midlet.notifyDestroyed();
      start();
   }

   private static void start() throws Exception {
      common.initMIDlet(true);
      midlet = MIDletBridge.getCurrentMIDlet();
      // Any screen counts, since startApp shows the main menu first.
      waitFor("the main menu", () -> current() != null);
   }

   static Display display() {
      return Display.getDisplay(midlet);
   }

   static Displayable current() {
      return display().getCurrent();
   }

   static BSCanvas canvas() throws Exception {
      // canvas is private to BSMenu, so field climbs from the subclass to find it.
      return (BSCanvas)field(midlet, "canvas");
   }

   static Command command(int index) throws Exception {
      return ((Command[])field(midlet, "commands"))[index];
   }

   /** The commands the current screen carries. */
   static Vector commands() throws Exception {
      // getCommands is not public API, so it is called by reflection; it returns the commands
      // added to the current screen, after any removals.
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      return (Vector)commands.invoke(current());
   }

   /**
    * Passes the midlet's own Command object, because commandAction matches commands by identity,
    * with the current screen as the source.
    */
   static void choose(int index) throws Exception {
      ((BSMenu)midlet).commandAction(command(index), current());
   }

   /** Picks an entry of the List on screen by its label. */
   static void select(String label) throws Exception {
      // A list can appear after a delay, as when the in-game menu opens, so this waits first. An
      // unknown label leaves the selection unchanged. SELECT_COMMAND with the list as source is
      // what an IMPLICIT list sends, and BSMenu tells the lists apart by that source.
      waitFor("a list", () -> current() instanceof List);
      List list = (List)current();
      for (int i=0; i<list.size(); i++) {
         if (list.getString(i).equals(label)) list.setSelectedIndex(i, true);
      }
      ((BSMenu)midlet).commandAction(List.SELECT_COMMAND, list);
   }

   static void newGame(String difficulty) throws Exception {
      choose(NEW_GAME);
      select(difficulty);
      // The loading thread has to finish before the canvas shows.
      waitFor("the game", () -> current() == canvas());
   }

   /** A new game, with the level banner gone. */
   static void play(String difficulty) throws Exception {
      newGame(difficulty);
      Thread.sleep(2300);
   }

   /** The right soft key's in-game menu. */
   static List inGameMenu() throws Exception {
      hold(MENU, 50);
      waitFor("the in-game menu", () -> current() instanceof List);
      return (List)current();
   }

   /** Holds a key down for the given time. */
   static void hold(int key, int millis) throws Exception {
      // Key events go to the current screen, which is the canvas while a game is on.
      keys().keyPressed(key);
      Thread.sleep(millis);
      keys().keyReleased(key);
   }

   /** Holds a key down until the game's state meets the condition. */
   static void holdUntil(int key, String what, Condition condition) throws Exception {
      keys().keyPressed(key);
      waitFor(what, condition);
      keys().keyReleased(key);
   }

   static DisplayAccess keys() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /** A new game's first state, back on the main menu. */
   static Save newSave(String difficulty) throws Exception {
      // The snapshot is taken at once, and then the in-game Main Menu entry leaves the game.
      newGame(difficulty);
      Save save = save();
      inGameMenu();
      select("Main Menu");
      waitForMainMenu();
      return save;
   }

   /** Stores a saved game and continues it from the main menu, with the level banner gone. */
   static void continueFrom(Save save) throws Exception {
      // Writes record 1 the same way BSMenu.writeRecord does, so Continue loads this snapshot.
      RecordStore store = RecordStore.openRecordStore("HellsPitSave", true);
      byte[] data = save.bytes();
      if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
      else store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
      choose(CONTINUE);
      waitFor("the game", () -> current() == canvas());
      Thread.sleep(2300);
   }

   static Save save() throws Exception {
      // A throwaway gauge keeps the menu's own gauge untouched.
      return new Save(canvas().saveGame(new Gauge(null, false, 100, 0)));
   }

   /** Waits for the main menu, the form that holds no items. */
   static void waitForMainMenu() throws Exception {
      // The main menu carries only commands, while the high-score form and the loading form hold
      // items.
      waitFor("the main menu", () -> current() instanceof Form && ((Form)current()).size() == 0);
   }

   /** Waits for the screen with this title. */
   static void waitForScreen(String title) throws Exception {
      waitFor(title, () -> title.equals(current().getTitle()));
   }

   interface Condition { boolean holds() throws Exception; }

   static void waitFor(String what, Condition condition) throws Exception {
      // Polls every 20 ms and gives up after 90 seconds with an AssertionError naming what was
      // awaited. The condition is checked before each sleep, so one already met returns at once.
      for (long end = System.currentTimeMillis()+90000; !condition.holds(); Thread.sleep(20)) {
         if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
      }
   }

   static Object field(Object o, String name) throws Exception {
      // A private field belongs to the class that declares it, so the search climbs from the
      // runtime class; once no superclass is left, the last NoSuchFieldException is rethrown.
      for (Class c = o.getClass(); ; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
         } catch (NoSuchFieldException e) {
            if (c.getSuperclass() == null) throw e;
         }
      }
   }

   /** The canvas's saved game, field by field. */
   static class Save {
      int level, difficulty, lives, x, y, dx, dy, teleToX, teleToY, move, coins, totalCoins;
      int score;
      boolean allowTeleport;
      int[][] coinsLeft;                   // y, x
      Monster[] monsters;

      static class Monster {
         boolean alive, allowTeleport, dying;
         int x, y, frame, teleToX, teleToY, moveToX, moveToY;
      }

      /**
       * Reads the fixed fields in layout order, then coinsLeft as a count followed by y, x pairs,
       * then monsters until the data ends. Each monster starts with its alive flag, and a dead one
       * is that single byte.
       */
      Save(byte[] data) throws Exception {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         level = in.readByte();
         difficulty = in.readByte();
         lives = in.readByte();
         x = in.readInt();
         y = in.readInt();
         dx = in.readByte();
         dy = in.readByte();
         teleToX = in.readInt();
         teleToY = in.readInt();
         allowTeleport = in.readBoolean();
         move = in.readByte();
         coins = in.readByte();
         totalCoins = in.readInt();
         score = in.readInt();
         coinsLeft = new int[in.readInt()][];
         for (int i=0; i<coinsLeft.length; i++) {
            coinsLeft[i] = new int[] {in.readInt(), in.readInt()};
         }
         Vector list = new Vector();
         // The monster count is not stored, so the end of the data ends the list.
         while (in.available() > 0) {
            Monster m = new Monster();
            m.alive = in.readBoolean();
            if (m.alive) {
               m.x = in.readInt();
               m.y = in.readInt();
               m.frame = in.readByte();
               m.teleToX = in.readInt();
               m.teleToY = in.readInt();
               m.moveToX = in.readInt();
               m.moveToY = in.readInt();
               m.allowTeleport = in.readBoolean();
               m.dying = in.readBoolean();
            }
            list.addElement(m);
         }
         monsters = new Monster[list.size()];
         list.copyInto(monsters);
      }

      /** Places monster i, alive, at a pixel centre. */
      void monster(int i, int x, int y) {
         // The target is set to the position, so the monster stands still; frame, teleTo and dying
         // keep their values.
         Monster m = monsters[i];
         m.alive = m.allowTeleport = true;
         m.x = m.moveToX = x;
         m.y = m.moveToY = y;
      }

      /**
       * Writes in exactly the order the constructor reads, so new Save(b).bytes() equals b, which
       * the save test relies on.
       */
      byte[] bytes() throws Exception {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(level);
         out.writeByte(difficulty);
         out.writeByte(lives);
         out.writeInt(x);
         out.writeInt(y);
         out.writeByte(dx);
         out.writeByte(dy);
         out.writeInt(teleToX);
         out.writeInt(teleToY);
         out.writeBoolean(allowTeleport);
         out.writeByte(move);
         out.writeByte(coins);
         out.writeInt(totalCoins);
         out.writeInt(score);
         out.writeInt(coinsLeft.length);
         for (int i=0; i<coinsLeft.length; i++) {
            out.writeInt(coinsLeft[i][0]);
            out.writeInt(coinsLeft[i][1]);
         }
         for (int i=0; i<monsters.length; i++) {
            Monster m = monsters[i];
            out.writeBoolean(m.alive);
            if (m.alive) {
               out.writeInt(m.x);
               out.writeInt(m.y);
               out.writeByte(m.frame);
               out.writeInt(m.teleToX);
               out.writeInt(m.teleToY);
               out.writeInt(m.moveToX);
               out.writeInt(m.moveToY);
               out.writeBoolean(m.allowTeleport);
               out.writeBoolean(m.dying);
            }
         }
         return bytes.toByteArray();
      }
   }
}
