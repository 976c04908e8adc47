/*
 * Plays real levels through Phone. playLevel opens a level from level select, then each test
 * alters the live game by setting fields or map tiles and waits, with sleeps or waitUntil, for the
 * game's own loop to react. Map tiles are 25 pixels, so a tank on tile (c, r) has x = c * 25 and y
 * = r * 25. calm and lineUpOneEnemy clear or stage the enemies so a test sees only what it sets
 * up. map, tile and setTile are shared with RulesTest. Screen checks compare pixel colours with
 * Phone.colour of the art.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tank.Phone.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Jobs 7 to 19: playing a level, by keys and by touch. */
public class PlayJobsTest {
    @Before
    public void started() throws Exception {
        ensureStarted();
    }

    /**
     * The live map object; its getTile and setTile are called by name, with the column before the
     * row.
     */
    static Object map() {
        return get("GameScreen.map");
    }

    static int tile(int col, int row) {
        return (Integer) call(map(), "getTile", col, row);
    }

    static void setTile(int col, int row, int tile) {
        call(map(), "setTile", col, row, tile);
    }

    /** Marks every enemy destroyed, as the player's shots would, so that none gets in the way. */
    static void calm() {
        // Walks fifteen enemy slots and skips empty ones; get fails on the index if the enemies
        // array is shorter.
        for (int e = 0; e < 15; e++) {
            if (get("GameScreen.enemies[" + e + "]") != null) {
                set("GameScreen.enemies[" + e + "].dead", true);
            }
        }
    }

    /** Leaves one enemy, three tiles left of the player in its row and facing up, and no other. */
    static void lineUpOneEnemy() {
        // Health 99 keeps the enemy alive for the test, and x is 75 pixels, three tiles, left of
        // the player. Direction 0 faces up, so facing the player (direction 3, right) has to come
        // from the enemy's own turning.
        calm();
        set("GameScreen.enemies[0].dead", false);
        set("GameScreen.enemies[0].health", 99);
        set("GameScreen.enemies[0].x", i("GameScreen.player.x") - 75);
        set("GameScreen.enemies[0].y", i("GameScreen.player.y"));
        set("GameScreen.enemies[0].direction", 0);
        set("GameScreen.enemies[0].frameIndex", 1000);
    }

    /**
     * Drops the alpha byte so the value compares with Phone.colour, which masks the same way.
     */
    static int rgb(BufferedImage screen, int x, int y) {
        return screen.getRGB(x, y) & 0xffffff;
    }

    @Test
    public void job7LevelLoadsMapTankEnemiesAndHud() throws Exception {
        // Level 1 is 20 by 15 tiles, tile (11, 13) holds 33, and the player starts at tile (11,
        // 11).
        playLevel(1);
        assertEquals(20, call(map(), "getColumns"));
        assertEquals(15, call(map(), "getRowCount"));
        assertEquals(33, tile(11, 13)); // the base
        assertEquals(11 * 25, i("GameScreen.player.x"));
        assertEquals(11 * 25, i("GameScreen.player.y"));
        for (int e = 0; e < 9; e++) {
            assertTrue(get("GameScreen.enemies[" + e + "]") != null);
        }
        set("GameScreen.player.health", 2);
        frames(3);
        BufferedImage screen = screen();
        // Screen position is map position plus the map's scroll offset, and it must lie within 240
        // by 195. 12 pixels in is the middle of a 25-pixel tank.
        int x = i("GameScreen.player.x") + i("GameScreen.map.offsetX");
        int y = i("GameScreen.player.y") + i("GameScreen.map.offsetY");
        assertTrue(x >= 0 && x < 240 && y >= 0 && y < 195);
        assertEquals(colour("hero"), rgb(screen, x + 12, y + 12));
        // With health 2, a point just inside the second health block shows the block art, and one
        // just inside the third shows the frame behind it, so the bar stops after two blocks.
        int blockWidth = (Integer) call(get("StatusBar.blockImage"), "getWidth");
        int hudX = i("GameConfig.healthX"), hudY = i("GameConfig.healthY");
        assertEquals(colour("block"), rgb(screen, hudX + blockWidth + 2, hudY + 2));
        assertEquals(colour("gameframe"), rgb(screen, hudX + 2 * blockWidth + 2, hudY + 2));
        assertEquals(colour("status"), rgb(screen, i("GameConfig.iconX") + 2, i("GameConfig.iconY") + 2));
        assertEquals(colour("num"), rgb(screen, i("GameConfig.livesX") + 2, i("GameConfig.livesY") + 2));
    }

    @Test
    public void job8ArrowsMoveTheTankUntilBlockedAndPickUpItems() throws Exception {
        playLevel(1);
        calm();
        // A tile 10 two columns right of the player, at (13, 11), stops a long RIGHT hold one tile
        // short, at column 12.
        setTile(13, 11, 10);
        hold(RIGHT, 1200);
        assertEquals(12 * 25, i("GameScreen.player.x"));
        assertEquals(11 * 25, i("GameScreen.player.y"));
        int lives = i("StatusBar.lives");
        // Tile 5 directly above, at (12, 10), is taken by a short UP hold. Lives rise by one, the
        // tile becomes 38, and x stays at column 12.
        setTile(12, 10, 5);
        hold(UP, 150);
        assertEquals(lives + 1, i("StatusBar.lives"));
        assertEquals(38, tile(12, 10));
        assertEquals(12 * 25, i("GameScreen.player.x"));
    }

    @Test
    public void job9ReleasingFireShootsAndBreaksABrick() throws Exception {
        playLevel(1);
        calm();
        // Tile (11, 9) is two rows above the starting tank. Two FIRE taps are sent 600 ms apart,
        // and the tile may become 38 or a value of 5 or less.
        setTile(11, 9, 6);
        key(FIRE);
        Thread.sleep(600);
        key(FIRE);
        waitUntil("the brick to break", () -> tile(11, 9) != 6, 3000);
        assertTrue(tile(11, 9) == 38 || tile(11, 9) <= 5);
    }

    @Test
    public void job10AnEnemyLinedUpWithThePlayerTurnsAndFires() throws Exception {
        playLevel(1);
        lineUpOneEnemy();
        // Direction 3 faces right, towards the player three tiles away. The hit shows as health
        // below its full 6.
        waitUntil("the enemy to turn to the player", () -> i("GameScreen.enemies[0].direction") == 3, 1500);
        waitUntil("the enemy's shot to hit", () -> i("GameScreen.player.health") < 6, 5000);
        // its muzzle flash leaves the screen open to what is painted after it
        toMenu();
        // Back at the menu the loop leaves the enemy alone, so it can be painted by hand on a
        // fresh 240 by 299 image; the clip height must then still be the full 299.
        Graphics g = new J2SEMutableImage(240, 299).getGraphics();
        set("GameScreen.enemies[0].flashFrames", 1);
        call(get("GameScreen.enemies[0]"), "paint", g);
        assertEquals(299, g.getClipHeight());
    }

    @Test
    public void job11DeathCostsALifeAndTheLastEndsTheGame() throws Exception {
        playLevel(1);
        set("StatusBar.lives", 1);
        lineUpOneEnemy();
        // The current tank is kept so the respawn can be spotted as a different object. With one
        // life left, losing it drops lives to 0 and puts a new tank at StatusBar.startX with
        // health 6.
        Object first = get("GameScreen.player");
        set("GameScreen.player.health", 1);
        waitUntil("a new tank", () -> get("GameScreen.player") != first, 5000);
        assertEquals(0, i("StatusBar.lives"));
        assertEquals(i("StatusBar.startX"), i("GameScreen.player.x"));
        assertEquals(6, i("GameScreen.player.health"));
        set("GameScreen.player.health", 1);
        // With no lives left, the next death sets gameOver instead of making a new tank, and the
        // right soft key then returns to state 0.
        waitUntil("game over", () -> b("GameScreen.gameOver"), 5000);
        key(SOFT_RIGHT);
        assertEquals(0, i("GameScreen.state"));
    }

    @Test
    public void job12ClearingALevelStoresProgressThatTheNextStartReads() throws Exception {
        playLevel(23); // no other test clears a level this high
        set("GameScreen.score", 22);
        // With score 22, destroying every enemy on level 23 clears it, and the score must become
        // 23.
        calm();
        waitUntil("the clear panel", () -> b("GameScreen.stageComplete"), 2000);
        key(SOFT_RIGHT);
        assertEquals(24, i("GameScreen.stage"));
        // A fresh start reads progress from the record store kept under this run's home, so
        // reading 23 shows the score was written.
        start();
        assertEquals(23, i("GameScreen.score"));
        key(FIRE);
        // From page 1, row 1, four RIGHT and DOWN pairs reach page 5, row 5. That is level (5 - 1)
        // * 5 + 5 = 25, one past the highest open level, 24.
        for (int k = 0; k < 4; k++) {
            key(RIGHT);
            key(DOWN);
        }
        key(FIRE); // level 25 is locked
        assertEquals(1, i("menu.screenState"));
        // UP moves to row 4, level 24, which opens.
        key(UP);
        key(FIRE);
        waitUntil("level 24", () -> i("GameScreen.state") == 1 && get("GameScreen.music") != null, 10000);
        assertEquals(24, i("GameScreen.stage"));
    }

    @Test
    public void job13GatesOpenWhenTheFirstEightEnemiesAreGoneOnEachGateLevel() throws Exception {
        // On level 18, tile (14, 6) starts as 27. Marking enemies 0 to 7 dead turns it into 38 and
        // sets its neighbours (13, 6) and (17, 6) to 31 and 32.
        playLevel(18);
        assertEquals(27, tile(14, 6));
        for (int e = 0; e < 8; e++) {
            set("GameScreen.enemies[" + e + "].dead", true);
        }
        waitUntil("the gate to open", () -> tile(14, 6) == 38, 2000);
        assertEquals(31, tile(13, 6));
        assertEquals(32, tile(17, 6));
        calm();
        waitUntil("the clear panel", () -> b("GameScreen.stageComplete"), 2000);
        // Clearing moves straight on to level 19, whose tile (14, 5) opens the same way after the
        // first eight enemies.
        key(SOFT_RIGHT);
        assertEquals(19, i("GameScreen.stage"));
        assertEquals(27, tile(14, 5));
        for (int e = 0; e < 8; e++) {
            set("GameScreen.enemies[" + e + "].dead", true);
        }
        waitUntil("level 19's gate to open", () -> tile(14, 5) == 38, 2000);
    }

    @Test
    public void job14APlaneDropsBombsThatExplodeAndHurtThePlayer() throws Exception {
        // On level 5, with no enemies left and the tank moved to y 50, the bomb starts inactive,
        // later becomes active and gets a sprite. The player's health must end below 6.
        playLevel(5);
        calm();
        set("GameScreen.player.y", 50);
        assertFalse(b("GameScreen.bomb.active"));
        waitUntil("the plane", () -> b("GameScreen.bomb.active"), 3000);
        waitUntil("a bomb to explode", () -> get("GameScreen.bomb.sprite") != null, 3000);
        assertTrue(i("GameScreen.player.health") < 6);
    }

    @Test
    public void job15BossesFireFourWaysBurnAndTheEndingPlays() throws Exception {
        playLevel(25);
        Object left = get("GameScreen.leftBoss");
        // Bullet.head starts a linked list followed through next. Live shots of either boss are
        // grouped by a key joining the owner's hash code and the distance travelled. Any group
        // reaching 4 ends the wait.
        waitUntil("a boss's four shots", () -> {
            // shots of one volley fly together: same owner, same distance flown
            java.util.Map<String, Integer> volleys = new java.util.HashMap<>();
            for (Object b = get("Bullet.head"); b != null; b = of(b, "next")) {
                Object owner = of(b, "owner");
                if ((owner == left || owner == get("GameScreen.rightBoss")) && !(Boolean) of(b, "done")) {
                    volleys.merge(owner.hashCode() + "/" + of(b, "travelled"), 1, Integer::sum);
                }
            }
            return volleys.containsValue(4);
        }, 15000);
        set("GameScreen.leftBoss.health", 0);
        // Health 0 lets the boss's own update mark it dead and randomized. Once the right boss
        // follows, the game enters state 9 with the player aiming, and SOFT_RIGHT leaves it for
        // state 0.
        waitUntil("the left boss to burn", () -> b("GameScreen.leftBoss.dead") && b("GameScreen.leftBoss.randomized"), 2000);
        set("GameScreen.rightBoss.health", 0);
        waitUntil("the ending", () -> i("GameScreen.state") == 9, 2000);
        assertTrue(b("GameScreen.player.aiming"));
        key(SOFT_RIGHT);
        assertEquals(0, i("GameScreen.state"));
    }

    @Test
    public void job16VolumeScreenSetsZeroToSixByKeysAndTaps() throws Exception {
        playLevel(1);
        // The left soft key opens the volume screen, state 10. Seven LEFTs reach 0 from any start
        // up to 6 and stop there. RIGHT and the 6 key each add one, giving 2.
        key(SOFT_LEFT);
        assertEquals(10, i("GameScreen.state"));
        for (int k = 0; k < 7; k++) {
            key(LEFT);
        }
        assertEquals(0, i("GameScreen.volume"));
        key(RIGHT);
        key(Canvas.KEY_NUM6);
        assertEquals(2, i("GameScreen.volume"));
        // The tap lands at x 84 + 60 + 6 = 150, y 139 + 15 = 154, and must select the top volume,
        // 6. A further RIGHT stays at 6.
        tap(84 + 12 * 5 + 6, (299 - 20) / 2 + 10 + 5);
        assertEquals(6, i("GameScreen.volume"));
        key(RIGHT);
        assertEquals(6, i("GameScreen.volume"));
        key(SOFT_LEFT);
        assertEquals(1, i("GameScreen.state"));
    }

    @Test
    public void job17LeavePromptReturnsToMenuOrResumes() throws Exception {
        playLevel(1);
        // SOFT_RIGHT in play opens the leave prompt, state 8. There, SOFT_RIGHT resumes and
        // SOFT_LEFT leaves to state 0, after which the menu needs time to reach screenState 0.
        key(SOFT_RIGHT);
        assertEquals(8, i("GameScreen.state"));
        key(SOFT_RIGHT);
        assertEquals(1, i("GameScreen.state"));
        key(SOFT_RIGHT);
        key(SOFT_LEFT);
        assertEquals(0, i("GameScreen.state"));
        waitUntil("the main menu", () -> i("menu.screenState") == 0, 5000);
    }

    @Test
    public void job18SwipeMovesTapStopsDoubleTapTogglesAutoFireLongPressFires() throws Exception {
        playLevel(1);
        calm();
        // A 60-pixel drag to the right sets the tank moving right; 220 ms later it must be past
        // its start column 11.
        swipe(100, 100, 160, 100);
        Thread.sleep(220);
        int x = i("GameScreen.player.x");
        assertTrue(x > 11 * 25);
        Thread.sleep(600);
        // A single tap stops it: x read 100 ms after the tap is unchanged 300 ms later, and
        // autoFire stays off.
        tap(100, 100);
        Thread.sleep(100);
        x = i("GameScreen.player.x");
        Thread.sleep(300);
        assertEquals(x, i("GameScreen.player.x"));
        assertFalse(b("GameScreen.autoFire"));
        Thread.sleep(600);
        // Two taps in a row switch autoFire on, which must produce a shot with no key pressed; two
        // more taps later switch it off.
        tap(100, 100);
        tap(100, 100);
        assertTrue(b("GameScreen.autoFire"));
        waitUntil("an automatic shot", () -> i("Bullet.count") > 0, 2000);
        Thread.sleep(600);
        tap(100, 100);
        tap(100, 100);
        assertFalse(b("GameScreen.autoFire"));
        Thread.sleep(1500);
        // A press held for 900 ms shows flashFrames above 0 while down. On release they drop to 0
        // and a shot is in flight.
        display.pointerPressed(100, 100);
        handled();
        Thread.sleep(900);
        assertTrue(i("GameScreen.player.flashFrames") > 0);
        display.pointerReleased(100, 100);
        handled();
        Thread.sleep(50);
        assertEquals(0, i("GameScreen.player.flashFrames"));
        assertTrue(i("Bullet.count") > 0);
    }

    @Test
    public void job19AScreenWiderThanTallPausesAndAsksToTurn() throws Exception {
        playLevel(1);
        // The device display is swapped to 299 by 240 and told of the size change, and the game
        // must pause into state 8 with landscapeBlocked set. The finally block restores portrait
        // even if the wait fails, so later tests keep the 240 by 299 screen.
        J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle portrait = screen.getDisplayRectangle();
        try {
            screen.setDisplayRectangle(new Rectangle(0, 0, 299, 240));
            display.sizeChanged();
            waitUntil("the pause", () -> i("GameScreen.state") == 8 && b("screen.landscapeBlocked"), 2000);
        } finally {
            screen.setDisplayRectangle(portrait);
            display.sizeChanged();
        }
        // Once portrait returns the block lifts, and SOFT_RIGHT resumes play as it does from the
        // leave prompt.
        waitUntil("the portrait screen", () -> !b("screen.landscapeBlocked"), 2000);
        key(SOFT_RIGHT);
        assertEquals(1, i("GameScreen.state"));
    }
}
