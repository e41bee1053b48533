// Stands in for the Siemens phone API's com.siemens.mp.color_game.Sprite, which no registry
// serves: it hands on to MIDP 2.0's Sprite.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class Sprite extends javax.microedition.lcdui.game.Sprite {

   public Sprite(Image image, int frameWidth, int frameHeight) {
      super(image, frameWidth, frameHeight);
   }
}
