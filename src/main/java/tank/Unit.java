/*
 * A grid sprite with sight range, type and frame-timing fields; the one-image constructor assumes
 * a 4-column, 2-row sheet.
 */
package tank;

import javax.microedition.lcdui.Image;

public class Unit extends GridSprite {
   int sightRange = 5;
   int type = 0;
   long frameDelay = 500L;
   long lastFrameTime = 0L;
   int frameIndex = 0;


   public Unit(Image image) {
      super(image, 4, 2);
   }

   public Unit(Image image, int columns, int rows) {
      super(image, columns, rows);
   }
}
