/*
 * Holds the state of a plane that crosses the screen dropping bombs: its position, the plane and
 * bomb images with their cached sizes, and the timing fields for flights and drops. The
 * constructor takes the timing values, loads both images and reads their sizes.
 */
package tank;

import javax.microedition.lcdui.Image;

public final class AirRaid {
   int posX;
   int posY;
   int planeWidth;
   int planeHeight;
   Image planeImage;
   boolean active = false;
   long lastFlightTime = 0L;
   long lastDropTime = 0L;
   long nextDropTime = 0L;
   int dropInterval = 4000;
   int initialDelay = 2000;
   int bombCount = 2;
   int lastX = -999;
   int lastY = -999;
   Image bombImage;
   int target = -1;
   int maxBombs = 8;
   long timer = 0L;
   int bombWidth;
   int bombHalfHeight;
   Bullet sprite;


   public AirRaid(int initialDelay, int dropInterval, int nextDropTime) {
      this.dropInterval = dropInterval;
      this.initialDelay = initialDelay;
      this.nextDropTime = nextDropTime;
      // Back-dated by one interval so that lastFlightTime plus dropInterval falls initialDelay ms
      // from now; with 2000 and 4000 it is now minus 2000.
      this.lastFlightTime = System.currentTimeMillis() + this.initialDelay - this.dropInterval;
      this.planeImage = Util.loadImage("/plane.png");
      this.bombImage = Util.loadImage("/bomb.png");
      this.planeHeight = this.planeImage.getHeight();
      this.planeWidth = this.planeImage.getWidth();
      this.bombHalfHeight = this.bombImage.getHeight() / 2;
      this.bombWidth = this.bombImage.getWidth();
   }
}
