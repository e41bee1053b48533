// Stands in for the Siemens phone API's com.siemens.mp.ui.Image, which no registry serves: it
// hands on to MIDP's Image.createImage.
package com.siemens.mp.ui;

import java.io.IOException;

public class Image {

   public static javax.microedition.lcdui.Image createImageWithoutScaling(String name)
      throws IOException {
      return javax.microedition.lcdui.Image.createImage(name);
   }
}
