/*
 * Checks single game rules by calling the game's classes by name, mostly on a level left in place
 * at the menu. levelAtRest loads the level, marks its enemies dead and backs out. The tests then
 * place sprites, set tiles and call move, fire or a shot's collidesWithTile themselves. Movement
 * results are pixel coordinates, 25 pixels to a tile. Shots made with the Bullet constructor are
 * unlinked afterwards so the shared Bullet list is left as it was. A few tests still run a level
 * live and wait on the loop.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tank.Phone.*;
import static tank.PlayJobsTest.calm;
import static tank.PlayJobsTest.map;
import static tank.PlayJobsTest.setTile;
import static tank.PlayJobsTest.tile;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on. Tests that call the game's classes directly do so with the game
 * back at the menu, where its loop leaves the last level's map, tanks and shots alone.
 */
public class RulesTest {
    @Before
    public void started() throws Exception {
        ensureStarted();
    }

    /** Loads a level and goes back to the menu, keeping its map, player and enemies to work on. */
    private static Object levelAtRest(int n) throws InterruptedException {
        // calm before toMenu leaves no live enemy. The player returned is the object at
        // GameScreen.player, so put on it and set on that path change the same tank.
        playLevel(n);
        calm();
        toMenu();
        return get("GameScreen.player");
    }

    /**
     * Puts a sprite's top-left on a tile; for example (5, 5) gives x = y = 125.
     */
    private static void place(Object sprite, int col, int row) {
        put(sprite, "x", col * 25);
        put(sprite, "y", row * 25);
    }

    /**
     * Calls the sprite's move once per step and returns the coordinate that direction changes: y
     * for even directions (0 up, 2 down), x for odd ones (1 left, 3 right).
     */
    private static int move(Object sprite, int direction, int times) {
        for (int k = 0; k < times; k++) {
            call(sprite, "move", direction);
        }
        return direction % 2 == 0 ? (Integer) of(sprite, "y") : (Integer) of(sprite, "x");
    }

    @Test
    public void movementStopsAtWallsAndTanksSlowsSpeedsAndTeleports() throws Exception {
        Object player = levelAtRest(3);
        // Facing right from (5, 5), with a tile 10 at (7, 5), twenty steps stop at column 6, the
        // tile before it.
        place(player, 5, 5);
        setTile(7, 5, 10);
        assertEquals(6 * 25, move(player, 3, 20));
        // Tile 39 does not block, so the next stop is enemy 0, revived at (8, 5), with the player
        // at column 7 against it. The enemy is marked dead again so it stays out of the later
        // cases.
        setTile(7, 5, 39);
        set("GameScreen.enemies[0].dead", false);
        place(get("GameScreen.enemies[0]"), 8, 5);
        assertEquals(7 * 25, move(player, 3, 20));
        set("GameScreen.enemies[0].dead", true);
        place(player, 5, 8);
        // One step onto tile 29 moves 2 pixels and one onto tile 30 moves 6, so the tile ahead
        // sets the step length.
        setTile(6, 8, 29);
        assertEquals(5 * 25 + 2, move(player, 3, 1));
        place(player, 5, 8);
        setTile(6, 8, 30);
        assertEquals(5 * 25 + 6, move(player, 3, 1));
        // One step left from (2, 1) onto tile 36 at (1, 1) moves the player to pixel (750, 500),
        // tile (30, 20).
        place(player, 2, 1);
        assertEquals(36, tile(1, 1));
        move(player, 1, 1);
        assertEquals(30 * 25, i("GameScreen.player.x"));
        assertEquals(20 * 25, i("GameScreen.player.y"));
    }

    @Test
    public void itemsRestoreHealthRaisePowerAndSpeedAndShield() throws Exception {
        Object player = levelAtRest(1);
        // Tiles 1 to 4 are placed in turn at (5, 4), above the tank, and walked into once upward;
        // each must be taken, leaving 38. Health starts at 2 so its rise can be seen.
        int[][] cases = {{1}, {2}, {3}, {4}};
        set("GameScreen.player.health", 2);
        for (int[] item : cases) {
            place(player, 5, 5);
            setTile(5, 4, item[0]);
            move(player, 0, 1);
            assertEquals(38, tile(5, 4));
        }
        // Together the four leave health 6, power level 1, reload delay 300, speed 7 and frozen
        // set.
        assertEquals(6, i("GameScreen.player.health"));
        assertEquals(1, i("GameScreen.player.powerLevel"));
        assertEquals(300, i("GameScreen.player.reloadDelay"));
        assertEquals(4 + 1 + 2, i("GameScreen.player.speed"));
        assertTrue(b("GameScreen.player.frozen"));
    }

    @Test
    public void armouredBossesMoveOnlyFromTheirGround() throws Exception {
        levelAtRest(25);
        Object boss = get("GameScreen.leftBoss");
        place(boss, 5, 6);
        // Forty steps down from row 6 would carry the boss far past row 8, yet it must stop at y =
        // 200.
        assertEquals(8 * 25, move(boss, 2, 40)); // one row past the ground, no further
    }

    /**
     * Aims the owner up and zeroes lastFireTime before the constructor runs. It then puts the shot
     * 10 pixels in from the left of tile (col, row) and 1 pixel below its top.
     */
    private static Object shot(Object owner, int kind, boolean charged, int col, int row) {
        put(owner, "direction", 0);
        put(owner, "lastFireTime", 0L);
        Object bullet = make("Bullet", owner, kind, charged);
        put(bullet, "pixelX", col * 25 + 10);
        put(bullet, "pixelY", row * 25 + 1);
        return bullet;
    }

    /**
     * Sets the tile at (5, 5), asks a fresh shot there whether it collides, and unlinks the shot
     * so none is left in the list; callers then read the tile's new value.
     */
    private static boolean hits(Object owner, int kind, boolean charged, int tile) {
        setTile(5, 5, tile);
        Object bullet = shot(owner, kind, charged, 5, 5);
        boolean hit = (Boolean) call(bullet, "collidesWithTile");
        call(bullet, "unlink");
        return hit;
    }

    @Test
    public void shotsStopAtSteelBreakBricksWearWallsRevealBoxesAndHitTheBase() throws Exception {
        Object player = levelAtRest(1);
        Object enemy = get("GameScreen.enemies[0]");
        // Cases at (5, 5): tile 10 stops the shot and stays; 6 becomes 38 or 5 or less; 8 becomes
        // 9; a charged kind 1 shot turns 13 into 38. A player shot on -1 hits and leaves 5, while
        // an enemy's misses and leaves -1.
        assertTrue(hits(player, 0, false, 10));
        assertEquals(10, tile(5, 5));
        assertTrue(hits(player, 0, false, 6));
        assertTrue(tile(5, 5) == 38 || tile(5, 5) <= 5);
        assertTrue(hits(player, 0, false, 8));
        assertEquals(9, tile(5, 5));
        assertTrue(hits(player, 1, true, 13));
        assertEquals(38, tile(5, 5));
        assertTrue(hits(player, 0, false, -1));
        assertEquals(5, tile(5, 5));
        assertFalse(hits(enemy, 0, false, -1));
        assertEquals(-1, tile(5, 5));
        // On 33 a player shot stops but changes nothing. Enemy shots turn 33 into 34 with
        // baseHealth down one, then 34 into 35 with gameOver set.
        assertTrue(hits(player, 0, false, 33));
        assertEquals(33, tile(5, 5));
        int bases = i("GameScreen.baseHealth");
        assertTrue(hits(enemy, 0, false, 33));
        assertEquals(34, tile(5, 5));
        assertEquals(bases - 1, i("GameScreen.baseHealth"));
        assertFalse(b("GameScreen.gameOver"));
        assertTrue(hits(enemy, 0, false, 34));
        assertEquals(35, tile(5, 5));
        assertTrue(b("GameScreen.gameOver"));
        set("GameScreen.gameOver", false);
        // a strong player shot goes through a brick without stopping
        setTile(5, 5, 6);
        Object strong = shot(player, 1, true, 5, 5);
        assertTrue((Boolean) call(strong, "collidesWithTile"));
        assertFalse((Boolean) of(strong, "done"));
        // Unlinked by hand because the shot is still live.
        call(strong, "unlink");
    }

    @Test
    public void aBarrelBlastTakesItsNeighbourAndHurtsTanksInside() throws Exception {
        Object player = levelAtRest(1);
        // The player is moved to (0, 0), out of the blast, and must keep health 6.
        place(player, 0, 0);
        Object enemy = get("GameScreen.enemies[1]");
        set("GameScreen.enemies[1].dead", false);
        put(enemy, "health", 3);
        put(enemy, "frozen", false);
        place(enemy, 7, 6); // inside the blast only as it widens for the second barrel
        // A tile 19 at (6, 5), beside the one hit at (5, 5), goes off too. Both become 38, and
        // enemy 1 at (7, 6) loses one health, 3 to 2.
        setTile(6, 5, 19);
        assertTrue(hits(player, 0, false, 19));
        assertEquals(38, tile(5, 5));
        assertEquals(38, tile(6, 5));
        assertEquals(2, (int) (Integer) of(enemy, "health"));
        assertEquals(6, i("GameScreen.player.health"));
    }

    @Test
    public void theBulletListUnlinksAtHeadMiddleAndTail() throws Exception {
        Object player = levelAtRest(1);
        // Empties the shared list first so the counts below start at 0.
        while (get("Bullet.head") != null) {
            call(get("Bullet.head"), "unlink");
        }
        assertEquals(0, i("Bullet.count"));
        // Three shots are made in order a, b, c, and a stays the head. Unlinking b returns its
        // successor c and links a to c, unlinking the tail c leaves a's next null, and unlinking
        // the head empties the list.
        Object a = shot(player, 0, false, 5, 5);
        Object b = shot(player, 0, false, 5, 5);
        Object c = shot(player, 0, false, 5, 5);
        assertSame(c, call(b, "unlink"));
        assertSame(c, of(a, "next"));
        call(c, "unlink");
        assertNull(of(a, "next"));
        assertSame(a, get("Bullet.head"));
        call(a, "unlink");
        assertNull(get("Bullet.head"));
        assertEquals(0, i("Bullet.count"));
    }

    @Test
    public void atTheMapEdgeAShotThatLeavesIsDroppedAndTheTankStillMoves() throws Exception {
        // On a live level, the tank faces right (3) at column 19, the last of 20. A shot it fires
        // leaves the map, and the bullet count must fall to 0.
        playLevel(1);
        calm();
        set("GameScreen.player.x", 19 * 25);
        set("GameScreen.player.direction", 3);
        key(FIRE);
        Thread.sleep(600);
        key(FIRE);
        waitUntil("the shot to be dropped", () -> i("Bullet.count") == 0, 3000);
        set("GameScreen.player.x", 0);
        frames(10);
        hold(RIGHT, 300);
        assertTrue(i("GameScreen.player.x") > 0);
    }

    @Test
    public void thePlayersShotCancelsAnEnemyShotOfEqualPower() throws Exception {
        playLevel(1);
        calm();
        // Waits a frame at a time for shots already flying to end, so only the two fired below are
        // counted.
        while (get("Bullet.head") != null) {
            frames(1);
        }
        Object enemy = get("GameScreen.enemies[0]");
        put(enemy, "x", i("GameScreen.player.x") - 90); // the shots meet within one step
        put(enemy, "y", i("GameScreen.player.y"));
        // The enemy faces right (3) and the player left (1), towards each other. 800 ms later the
        // player has lost no health and no shot is left.
        put(enemy, "direction", 3);
        set("GameScreen.player.direction", 1);
        call(enemy, "fire");
        call(get("GameScreen.player"), "fire");
        Thread.sleep(800);
        assertEquals(6, i("GameScreen.player.health"));
        assertEquals(0, i("Bullet.count"));
    }

    @Test
    public void enemiesFireAtTheBaseAheadUntilItFalls() throws Exception {
        playLevel(1);
        // The player is parked at (0, 0), frozen, with shieldStart set to now. Enemy 0, revived at
        // (11, 9) facing down (2), is above the base tile (11, 13). Its shots must take the base
        // through 34 to 35 and set gameOver, as in the shot test.
        calm();
        set("GameScreen.player.x", 0);
        set("GameScreen.player.y", 0);
        set("GameScreen.player.frozen", true);
        set("GameScreen.player.shieldStart", System.currentTimeMillis());
        Object enemy = get("GameScreen.enemies[0]");
        put(enemy, "x", 11 * 25);
        put(enemy, "y", 9 * 25);
        put(enemy, "direction", 2);
        put(enemy, "frameIndex", 100000);
        put(enemy, "dead", false);
        waitUntil("the base to fall", () -> tile(11, 13) == 35, 10000);
        assertTrue(b("GameScreen.gameOver"));
    }

    @Test
    public void level20GateRowsOpenOneAfterAnother() throws Exception {
        playLevel(20);
        // Level 20's gates are tiles 27 in column 12, at rows 34, 25 and 15. Enemies are marked
        // dead from index 0, so 2, 4 and 7 are running totals. Each stage opens one row to 38
        // while the next row stays 27.
        int[] rows = {34, 25, 15};
        int[] needed = {2, 4, 7};
        for (int step = 0; step < 3; step++) {
            assertEquals(27, tile(12, rows[step]));
            for (int e = 0; e < needed[step]; e++) {
                set("GameScreen.enemies[" + e + "].dead", true);
            }
            int row = rows[step];
            waitUntil("row " + row + " to open", () -> tile(12, row) == 38, 2000);
            if (step < 2) {
                assertEquals(27, tile(12, rows[step + 1]));
            }
        }
    }

    @Test
    public void theMapScrollsWithinItsEdges() throws Exception {
        levelAtRest(1);
        Object map = map();
        // setOffset clamps to the map's edges: 100 is above the largest offset, 0, and -1000 is
        // below 240 - 500 = -260 across and 195 - 375 = -180 down. scroll moves from (0, 0) by the
        // given amounts, to (-50, -30).
        call(map, "setOffset", 100, 100);
        assertEquals(0, i("GameScreen.map.offsetX"));
        assertEquals(0, i("GameScreen.map.offsetY"));
        call(map, "scroll", -50, -30);
        assertEquals(-50, i("GameScreen.map.offsetX"));
        assertEquals(-30, i("GameScreen.map.offsetY"));
        call(map, "setOffset", -1000, -1000);
        assertEquals(240 - 20 * 25, i("GameScreen.map.offsetX"));
        assertEquals(195 - 15 * 25, i("GameScreen.map.offsetY"));
        // Tiles outside the 20 by 15 map, such as column 20 or row -1, read as -1.
        assertEquals(-1, tile(20, 0));
        assertEquals(-1, tile(0, -1));
    }

    @Test
    public void randomEnemiesSpawnOnFreeFloorAwayFromThePlayer() throws Exception {
        levelAtRest(6);
        // Reloads the images, then level 6 straight from a new LevelData without the game loop, so
        // enemies are placed anew.
        call(type("GameScreen"), "loadImages");
        call(make("LevelData"), "loadLevel", 6);
        int px = i("GameScreen.player.x") / 25, py = i("GameScreen.player.y") / 25;
        int spawned = 0;
        for (int e = 0; e < 15; e++) {
            Object enemy = get("GameScreen.enemies[" + e + "]");
            if (enemy != null) {
                spawned++;
                int col = (Integer) of(enemy, "x") / 25, row = (Integer) of(enemy, "y") / 25;
                // Each placed enemy must stand on a tile listed in LevelData.tileGroupA, at least
                // 4 tiles from the player in column or row, and at least one enemy must exist.
                assertTrue((Boolean) call(type("Util"), "containsValue", tile(col, row), get("LevelData.tileGroupA")));
                assertTrue(Math.abs(col - px) >= 4 || Math.abs(row - py) >= 4);
            }
        }
        assertTrue(spawned > 0);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines() throws Exception {
        ensureStarted();
        Object font = get("GameConfig.smallFont");
        // At 60 pixels the sentence breaks at spaces into several lines, and the newline makes
        // "next line" start a line of its own. Joining the lines gives the text with only the
        // newline gone, so the spaces stay on the lines.
        String text = "one two three four five six seven eight nine ten\nnext line";
        Vector<?> lines = (Vector<?>) call(type("Util"), "wrapText", text, font, 60, " ");
        StringBuilder joined = new StringBuilder();
        for (Object line : lines) {
            assertTrue(line + " fits", (Integer) call(font, "stringWidth", line) <= 60);
            joined.append(line);
        }
        assertEquals(text.replace("\n", ""), joined.toString());
        assertEquals("next line", lines.lastElement());
        assertTrue(lines.size() > 3);
    }

    @Test
    public void theRecordStoreKeepsItsFirstInt() throws Exception {
        // A store with a name unique to this call starts empty. After 17 and then 4 are added,
        // readFirstInt returns 17.
        Object store = make("IntRecordStore", "rulesTest" + System.nanoTime());
        assertFalse((Boolean) call(store, "hasRecords"));
        call(store, "addInt", 17);
        call(store, "addInt", 4);
        assertTrue((Boolean) call(store, "hasRecords"));
        assertEquals(17, call(store, "readFirstInt", 2));
    }

    @Test
    public void touchAnswersSoftKeysVolumeArrowsAndTheLeavePrompt() throws Exception {
        playLevel(1);
        // Taps at the bottom corners act as the soft keys: x 10 the left, x 230 the right. On the
        // volume screen at y 154, x 60 lowers the volume by one, never below 0, and x 200 raises
        // it by one.
        tap(10, 295);
        assertEquals(10, i("GameScreen.state"));
        int volume = i("GameScreen.volume");
        tap(60, 154);
        assertEquals(Math.max(volume - 1, 0), i("GameScreen.volume"));
        tap(200, 154);
        assertEquals(Math.max(volume - 1, 0) + 1, i("GameScreen.volume"));
        tap(10, 295);
        assertEquals(1, i("GameScreen.state"));
        tap(230, 295);
        assertEquals(8, i("GameScreen.state"));
        // On the leave prompt at y 125, x 160 resumes and x 80 leaves to the menu, as SOFT_RIGHT
        // and SOFT_LEFT do in job 17.
        tap(160, 125);
        assertEquals(1, i("GameScreen.state"));
        tap(230, 295);
        tap(80, 125);
        assertEquals(0, i("GameScreen.state"));
    }
}
