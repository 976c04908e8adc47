/*
 * Creates a bullet placed at one of four spots around its owner, chosen by side. Sides 0 and 1
 * shift it a quarter of the owner's frame to either side across its travel axis; sides 2 and 3
 * also push it along that axis by the owner's frame plus its own size and turn it opposite the
 * owner's heading. Other side values keep the position the Bullet constructor gave it.
 */
package tank;

public final class Steerer extends Bullet {
   public Steerer(GridSprite owner, int side) {
      super(owner, 4, false);
      if(side == 0) {
         switch(this.direction) {
         case 0:
         case 2:
            // Directions 0 and 2 share a shift on x and 1 and 3 a shift on y; a 24-pixel-wide
            // owner moves it 6 pixels. Returning ends the constructor just as break would, since
            // nothing follows the if chain.
            this.pixelX -= owner.frameWidth / 4;
            return;
         case 1:
         case 3:
            this.pixelY -= owner.frameHeight / 4;
            break;
         default:
            break;
         }
      } else if(side == 1) {
         switch(this.direction) {
         case 0:
         case 2:
            this.pixelX += owner.frameWidth / 4;
            return;
         case 1:
         case 3:
            this.pixelY += owner.frameHeight / 4;
            break;
         default:
            break;
         }
      } else if(side == 2) {
         switch(this.direction) {
         case 0:
            // For direction 0 the jump is the bullet's height plus the owner's frame height, e.g.
            // 8 + 24 = 32 pixels.
            this.pixelY += this.height + owner.frameHeight;
            this.pixelX += owner.frameWidth / 4;
            break;
         case 1:
            this.pixelX += this.width + owner.frameWidth;
            this.pixelY += owner.frameHeight / 4;
            break;
         case 2:
            this.pixelY -= this.height + owner.frameHeight;
            this.pixelX += owner.frameWidth / 4;
            break;
         case 3:
            this.pixelX -= this.width + owner.frameWidth;
            this.pixelY += owner.frameHeight / 4;
            break;
         default:
            break;
         }

         // Adding 2 modulo 4 reverses the heading: 0 and 2 swap, as do 1 and 3.
         this.direction = (owner.direction + 2) % 4;
      } else if(side == 3) {
         switch(this.direction) {
         case 0:
            this.pixelY += this.height + owner.frameHeight;
            this.pixelX -= owner.frameWidth / 4;
            break;
         case 1:
            this.pixelX += this.width + owner.frameWidth;
            this.pixelY -= owner.frameHeight / 4;
            break;
         case 2:
            this.pixelY -= this.height + owner.frameHeight;
            this.pixelX -= owner.frameWidth / 4;
            break;
         case 3:
            this.pixelX -= this.width + owner.frameWidth;
            this.pixelY -= owner.frameHeight / 4;
            break;
         default:
            break;
         }

         this.direction = (owner.direction + 2) % 4;
         return;
      }

   }
}
