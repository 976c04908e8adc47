/*
 * Draws a unit that, once dead, shows three looping explosion animations scattered over its frame.
 * Every paint refills any explosion whose frame count has reached zero with a new random spot,
 * then draws the current frame of each through a clip. When randomized is false the scatter area
 * grows by 2 pixels on each refill until the offset is no longer below the frame width.
 */
package tank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Smoke extends Unit {
   private int[][] frames = new int[][]{new int[3], new int[3], new int[3]};
   long startTime = 0L;
   private int offset = 0;
   boolean randomized = false;


   public Smoke(Image image, int column, int row) {
      super(image, 2, 2);
      // Tile coordinates become pixels, e.g. tile (3, 2) with 16-pixel tiles gives (48, 32).
      this.x = column * GameConfig.tileWidth;
      this.y = row * GameConfig.tileHeight;
      this.speed = 3;
      this.maxHealth = 15;
      this.health = 15;
      this.armored = true;
   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
      if(this.dead) {
         int i;
         // Each entry holds the remaining frame count and the x and y offset of one explosion
         for(i = 0; i < 3; ++i) {
            if(this.frames[i][0] == 0) {
               this.frames[i][0] = 3;
               if(this.randomized) {
                  this.frames[i][1] = Util.randomInRange(0, this.frameWidth);
                  this.frames[i][2] = Util.randomInRange(0, this.frameHeight);
               } else {
                  this.frames[i][1] = Util.randomInRange(0 - this.offset, this.frameWidth + this.offset);
                  this.frames[i][2] = Util.randomInRange(0 - this.offset, this.frameHeight + this.offset);
                  if(this.offset < this.frameWidth) {
                     this.offset += 2;
                  }
               }
            }
         }

         for(i = 0; i < 3; ++i) {
            int width = GameScreen.explosionImages[i].getWidth() / 3;
            int height = GameScreen.explosionImages[i].getHeight();
            int drawX = this.frames[i][1] - width / 2 + this.x + this.map.offsetX;
            int drawY = this.frames[i][2] - height / 2 + this.y + this.map.offsetY;
            graphics.setClip(drawX, drawY, width, height);
            // Shifting left by the count minus one widths puts that column under the clip, so
            // count 3 shows column 2 and the strip plays from its last column to its first.
            graphics.drawImage(GameScreen.explosionImages[i], drawX - (this.frames[i][0] - 1) * width, drawY, 0);
            // In randomized mode a frame advances only when the clock reading is a multiple of 4,
            // slowing the animation.
            if(!this.randomized || System.currentTimeMillis() % 4L == 0L) {
               --this.frames[i][0];
            }
         }

         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      }

   }
}
