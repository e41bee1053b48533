package com.bsg.siemens;

import com.siemens.mp.game.Melody;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

public abstract class BSCanvas extends Canvas {

   // Signals the canvas hands to its commandListener
   public static final Command DISPLAY_CANVAS = new Command("Canvas", Command.SCREEN, 1);
   public static final Command DISPLAY_MENU   = new Command("Menu", Command.SCREEN, 1);
   public static final Command LEVEL_ENDED    = new Command("Level", Command.SCREEN, 1);
   public static final Command GAME_ENDED     = new Command("End", Command.SCREEN, 1);

   // The menu (another package) sets and reads these, so they are public.
   public CommandListener commandListener;  // The menu, which answers the signals
   public Display display;                  // Set by the menu, used to vibrate
   public int score;
   public boolean paused;                   // Suspended by the in-game menu or the phone
   public boolean sound;
   public boolean vibration;

   public String[] langT;                   // The texts, one entry a line of /lang.txt
   public int[] langA;                      // Each text's font: MIDP style and size bits

   public BSCanvas() {
      // Each line of /lang.txt is a font number, a space and a text.
      Vector lines = new Vector();
      try {
         InputStreamReader in = new InputStreamReader(
            getClass().getResourceAsStream("/lang.txt"), "UTF-8");
         StringBuffer line = new StringBuffer();
         for (int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') {
               lines.addElement(line.toString());
               line.setLength(0);
            } else if (c != '\r') line.append((char)c);
         }
         if (line.length() > 0) lines.addElement(line.toString());
         in.close();
      } catch (Exception e) { }
      langT = new String[lines.size()];
      langA = new int[lines.size()];
      for (int i=0; i<langT.length; i++) {
         String line = (String)lines.elementAt(i);
         int space = line.indexOf(' ');
         langA[i] = Integer.parseInt(line.substring(0, space));
         langT[i] = line.substring(space+1);
      }
   }

   protected Font getFont(int attributes) {
      return Font.getFont(Font.FACE_SYSTEM,
         attributes & (Font.STYLE_BOLD|Font.STYLE_ITALIC|Font.STYLE_UNDERLINED),
         attributes & (Font.SIZE_SMALL|Font.SIZE_LARGE));
   }

   protected void playSound(Melody melody) {
      if (sound && melody != null) melody.play();
   }

   protected void vibrate(int frequency, int duration) {
      if (vibration && display != null) display.vibrate(duration);
   }

   public abstract void startGame(int difficulty, Gauge progressBar);
   public abstract void nextLevel(Gauge progressBar);
   public abstract void loadGame(byte[] saveGame, Gauge progressBar);
   public abstract byte[] saveGame(Gauge progressBar);
   public abstract void start();
   public abstract void pause();
   public abstract void destroy();
}
