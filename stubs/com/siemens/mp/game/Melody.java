// Stands in for the Siemens phone API's com.siemens.mp.game.Melody, which no registry serves: it
// plays its notes in order through MIDP 2.0's Manager.playTone, on a thread of its own.
package com.siemens.mp.game;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Melody implements Runnable {

   private final int[][] notes;    // {note, length} pairs, see MelodyComposer.appendNote
   private final int bpm;

   Melody(int[][] notes, int bpm) {
      this.notes = notes;
      this.bpm = bpm;
   }

   public void play() {
      new Thread(this).start();
   }

   public void run() {
      try {
         for (int i=0; i<notes.length; i++) {
            // A whole note lasts four beats.
            int duration = 4*60000/bpm >> notes[i][1];
            // MIDI note 60 is middle C.
            Manager.playTone(notes[i][0]+36, duration, 100);
            Thread.sleep(duration);
         }
      } catch (MediaException e) {
         // No tone device: the melody stays silent.
      } catch (InterruptedException e) { }
   }
}
