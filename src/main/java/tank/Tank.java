/*
 * An enemy unit whose sprite row, health, speed and sight range come from six-entry tables indexed
 * by type, so type must be 0 to 5; higher types get more health and less speed, and every type
 * reloads in 1200 ms.
 */
package tank;

public final class Tank extends Unit {
   private int[] healths = new int[]{1, 2, 3, 3, 4, 4};
   private int[] speeds = new int[]{3, 3, 2, 2, 1, 1};
   private int[] sightRanges = new int[]{8, 8, 8, 8, 8, 8};


   public Tank(int type, int x, int y) {
      super(Util.loadSprite(type));
      this.x = x;
      this.y = y;
      this.type = type;
      this.sightRange = this.sightRanges[type];
      this.speed = this.speeds[type];
      this.health = this.maxHealth = this.healths[type];
      this.reloadDelay = 1200;
   }
}
