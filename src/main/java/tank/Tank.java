package tank;

public final class Tank extends Unit {
   private int[] speeds = new int[]{1, 2, 3, 3, 4, 4};
   private int[] rates = new int[]{3, 3, 2, 2, 1, 1};
   private int[] durations = new int[]{8, 8, 8, 8, 8, 8};


   public Tank(int type, int x, int y) {
      super(Util.loadSprite(type));
      this.x = x;
      this.y = y;
      this.phase = type;
      this.lifetime = this.durations[type];
      this.speed = this.rates[type];
      this.health = this.maxHealth = this.speeds[type];
      this.reloadDelay = 1200;
   }
}
