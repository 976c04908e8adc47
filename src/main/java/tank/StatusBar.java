/*
 * Paints a grid sprite that also owns the status display. paintBlocks draws one block per health
 * point, three two-state icons and the lives digit; paint draws the sprite, an optional blinking
 * flag above it, then runs checkHits(true). Lives and the start position are static and shared by
 * every instance, and the reload delay is picked from the inherited powerLevel when the object is
 * built. Both paint methods set a clip for each piece and reset it to the full screen afterwards.
 */
package tank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar extends GridSprite {
   private static Image blockImage = Util.loadImage("/block.png");
   static int lives = 3;
   private static Image statusImage = Util.loadImage("/status.png");
   private static Image numImage = Util.loadImage("/num.png");
   boolean aiming;
   static int startX = 0;
   static int startY = 0;


   public StatusBar(Image image) {
      super(image, 4, 4);
      Util.loadImage("/cursor.png");
      this.aiming = false;
      GameScreen.autoFire = false;
      // Speed scales with screen width, e.g. 240 pixels gives 4.
      this.speed = GameConfig.screenWidth / 60;
      this.x = startX;
      this.y = startY;
      this.health = 6;
      this.maxHealth = 6;
      this.reloadDelay = 500;
      // Levels 1 and 3 slow reloading to 700 and 900 ms; any other level keeps 500.
      if(powerLevel == 1) {
         this.reloadDelay = 700;
      } else if(powerLevel == 3) {
         this.reloadDelay = 900;
      }

      this.armored = false;
   }

   public final void paintBlocks(Graphics graphics) {
      int blockX = GameConfig.healthX;
      int blockY = GameConfig.healthY;
      int blockWidth = blockImage.getWidth();
      int blockHeight = blockImage.getHeight();

      for(int i = 0; i < this.health; ++i) {
         graphics.setClip(blockX, blockY, blockWidth, blockHeight);
         graphics.drawImage(blockImage, blockX, blockY, 0);
         blockX += blockWidth;
      }

      // Three status icons, each picked from a 3x2 sheet; the row shows the on or off state
      int iconX = GameConfig.iconX;
      int iconY = GameConfig.iconY;
      int iconWidth = statusImage.getWidth() / 3;
      int iconHeight = statusImage.getHeight() / 2;
      graphics.setClip(iconX, iconY, iconWidth, iconHeight);
      // Speed above 4 shows the top row of the first column, anything else its bottom row.
      if(this.speed > 4) {
         graphics.drawImage(statusImage, iconX, iconY, 0);
      } else {
         graphics.drawImage(statusImage, iconX, iconY - iconHeight, 0);
      }

      // Steps one and a half icon widths, leaving half a width of gap; 20-pixel icons step by 30.
      iconX += iconWidth * 3 / 2;
      graphics.setClip(iconX, iconY, iconWidth, iconHeight);
      if(powerLevel == 0) {
         graphics.drawImage(statusImage, iconX - iconWidth, iconY - iconHeight, 0);
      } else {
         graphics.drawImage(statusImage, iconX - iconWidth, iconY, 0);
      }

      iconX += iconWidth * 3 / 2;
      graphics.setClip(iconX, iconY, iconWidth, iconHeight);
      if(this.frozen) {
         graphics.drawImage(statusImage, iconX - iconWidth * 2, iconY, 0);
      } else {
         graphics.drawImage(statusImage, iconX - iconWidth * 2, iconY - iconHeight, 0);
      }

      int numX = GameConfig.livesX;
      int numY = GameConfig.livesY;
      // The digit strip has 11 equal cells; shifting left by lives cells shows cell number lives
      // counting from 0, so 3 lives shows the fourth cell.
      int digitWidth = numImage.getWidth() / 11;
      graphics.setClip(numX, numY, digitWidth, numImage.getHeight());
      graphics.drawImage(numImage, numX - lives * digitWidth, numY, 0);
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
      if(this.aiming) {
         int flagWidth = GameScreen.flagImage.getWidth() / 2;
         int flagHeight = GameScreen.flagImage.getHeight() / 2;
         int flagX = this.x + this.map.offsetX;
         // Sits one flag height above the sprite, converted to screen coordinates by the map
         // offset; only the top row of the 2x2 flag sheet is used.
         int flagY = this.y + this.map.offsetY - flagHeight;
         graphics.setClip(flagX, flagY, flagWidth, flagHeight);
         // Alternates between the two flag frames every 500 ms
         graphics.drawImage(GameScreen.flagImage, (int)(flagX - System.currentTimeMillis() / 500L % 2L * flagWidth), flagY, 0);
      }

      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      this.checkHits(true);
   }
}
