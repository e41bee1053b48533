// Stands in for the Siemens phone API's com.siemens.mp.color_game.TiledLayer, which no registry
// serves: it hands on to MIDP 2.0's TiledLayer.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class TiledLayer extends javax.microedition.lcdui.game.TiledLayer {

   public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
      super(columns, rows, image, tileWidth, tileHeight);
   }
}
