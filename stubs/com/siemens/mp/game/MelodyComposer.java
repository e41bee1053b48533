// Stands in for the Siemens phone API's com.siemens.mp.game.MelodyComposer, which no registry
// serves: it gathers the tempo and the notes of one melody at a time into a Melody.
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {

   private int bpm = 120;
   private Vector notes = new Vector();

   public void setBPM(int bpm) {
      this.bpm = bpm;
   }

   /**
    * @param note   semitones above the C two octaves below middle C (24 is middle C)
    * @param length the note value as a power of two: 0 a whole note, 2 a quarter, 4 a sixteenth
    */
   public void appendNote(int note, int length) {
      notes.addElement(new int[] {note, length});
   }

   public Melody getMelody() {
      int[][] melody = new int[notes.size()][];
      notes.copyInto(melody);
      return new Melody(melody, bpm);
   }

   public void resetMelody() {
      notes = new Vector();
      bpm = 120;
   }
}
