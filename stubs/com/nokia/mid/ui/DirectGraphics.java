// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: draws an image turned by a
// manipulation (180: a half turn) with MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
  Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
    // Other manipulations draw unturned here, unlike Nokia's API.
    int transform = (manipulation == 180) ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }
}
