/*
 * Holds per-level tables and applies them to the game's shared static state when a stage begins.
 * loadLevel takes a 1-based level number and reads each table at index level - 1, so only levels 1
 * to 25 fit. It resets the player, builds the TileMap, places the player from levelStarts (clamped
 * to the map and copied into StatusBar), then fills GameScreen.enemies from the fixed levelSpawns
 * list or by randomly scanning tiles, with level 25 creating two Smoke sprites instead. It then
 * sets or clears the air raid, applies per-level and every-fifth-level enemy changes, clears the
 * stage flags and centers the map on the player, each step relying on the map and player position
 * set before it.
 */
package tank;

/**
 * Stores the data that describes the progression of gameplay. This includes
 * the layout of each level, number of enemy tanks etc.
 */
public final class LevelData {
    
    /**
     * The odds against an enemy appearing on a free tile in levels
     * without fixed enemy positions. Lower values give more enemies.
     */
    private int spawnChance = 20;
    
    /**
     * The x and y positions in tiles that the player will appear
     * at the beginning of each stage.
     */
    private int[][] levelStarts = {
        { 11, 11 }, // 1
        { 8, 20 }, // 2
        { 27, 15 }, // 3
        { 14, 13 }, // 4
        { 9, 17 }, // 5
        
        { 14, 20 }, // 6
        { 7, 25 }, // 7
        { 12, 25 }, // 8
        { 9, 24 }, // 9
        { 1, 17 }, // 10
        
        { 2, 18 }, // 11
        { 5, 2 }, // 12
        { 4, 1 }, // 13
        { 16, 18 }, // 14
        { 1, 33 }, // 15
        
        { 10, 23 }, // 16
        { 27, 28 }, // 17
        { 2, 1 }, // 18
        { 1, 28 }, // 19
        { 12, 38 }, // 20
        
        { 3, 1 }, // 21
        { 3, 21 }, // 22
        { 14, 11 }, // 23
        { 1, 33 }, // 24
        { 18, 28 } // 25
    };
    
    /**
     * The type and the x and y tile position of the enemies to appear at the beginning of each stage.
     */
    private int[][][] levelSpawns = {
        // 1
        { 
            { 0, 3, 2 },
            { 0, 6, 1 },
            { 0, 9, 1 },
            { 0, 12, 1 },
            { 0, 2, 7 },
            { 0, 3, 6 },
            { 0, 7, 9 },
            { 0, 15, 6 },
            { 0, 17, 5 }
        },
        
        // 2
        { 
            { 0, 3, 3 },
            { 0, 4, 3 },
            { 0, 7, 3 },
            { 0, 8, 3 },
            { 0, 12, 3 },
            { 0, 5, 6 },
            { 0, 10, 6 },
            { 0, 18, 6 },
            { 0, 2, 15 },
            { 0, 11, 15 },
            { 0, 14, 16 }
        },
        
        // 3
        { 
            { 0, 3, 2 },
            { 0, 10, 2 },
            { 0, 15, 2 },
            { 0, 17, 2 },
            { 0, 10, 2 },
            { 0, 4, 6 },
            { 0, 7, 6 },
            { 0, 12, 7 },
            { 0, 15, 7 },
            { 0, 20, 5 },
            { 0, 25, 2 },
            { 0, 29, 2 },
            { 0, 27, 7 }
        },
        
        // 4
        { 
            { 0, 2, 2 },
            { 0, 4, 2 },
            { 0, 15, 2 },
            { 0, 17, 2 },
            { 0, 16, 2 },
            { 0, 23, 3 },
            { 0, 29, 4 },
            { 0, 4, 12 },
            { 0, 7, 14 },
            { 0, 8, 17 },
            { 0, 16, 19 },
            { 0, 22, 9 },
            { 0, 29, 12 },
            { 0, 20, 16 }
        },
        
        // 5
        { 
            { 1, 9, 5 },
            { 1, 18, 5 },
            { 1, 9, 11 }
        },
        
        // 6
        { },
        
        // 7
        { },
        
        // 8
        { },
        
        // 9
        { },
        
        // 10
        {
            { 2, 4, 3 },
            { 2, 11, 3 },
            { 1, 8, 10 }
        },
        
        // 11
        { },
        
        // 12
        { },
        
        // 13
        { },
        
        // 14
        { },
        
        // 15
        { 
            { 3, 10, 3 },
            { 3, 10, 7 },
            { 3, 10, 16 },
            { 3, 10, 24 }
        },
        
        // 16
        { },
        
        // 17
        { },
        
        // 18
        { 
            { 1, 5, 4 },
            { 1, 5, 7 },
            { 2, 3, 13 },
            { 2, 7, 14 },
            { 1, 28, 12 },
            { 2, 28, 11 },
            { 2, 28, 13 },
            { 1, 21, 6 },
            { 3, 15, 5 },
            { 3, 10, 5 },
            { 4, 11, 1 },
            { 4, 20, 3 }
        },
        
        // 19
        { 
            { 1, 6, 19 },
            { 1, 18, 28 },
            { 2, 25, 26 },
            { 2, 26, 24 },
            { 1, 27, 27 },
            { 2, 16, 17 },
            { 2, 27, 7 },
            { 1, 6, 11 },
            { 3, 13, 3 },
            { 3, 14, 3 },
            { 4, 15, 3 },
            { 4, 16, 3 }
        },
        
        // 20
        { 
            { 1, 7, 35 },
            { 1, 17, 35 },
            { 2, 6, 28 },
            { 2, 12, 29 },
            { 1, 10, 22 },
            { 2, 6, 20 },
            { 2, 17, 20 },
            { 3, 1, 8 },
            { 3, 23, 7 },
            { 4, 3, 2 },
            { 4, 20, 1 },
            { 4, 12, 2 }
        },
        
        // 21
        { },
        
        // 22
        { 
            { 1, 10, 16 },
            { 1, 13, 16 },
            { 2, 7, 14 },
            { 2, 18, 14 },
            { 1, 5, 16 },
            { 2, 19, 19 },
            { 2, 4, 9 },
            { 1, 21, 5 },
            { 2, 74, 3 },
            { 3, 10, 5 },
            { 4, 9, 5 },
            { 2, 15, 5 },
            { 4, 16, 5 }
        },
        
        // 23
        { 
            { 1, 10, 1 },
            { 1, 11, 1 },
            { 0, 12, 1 },
            { 0, 14, 1 },
            { 4, 15, 1 },
            { 4, 16, 1 },
            { 4, 28, 9 },
            { 2, 28, 10 },
            { 3, 28, 12 },
            { 2, 1, 7 },
            { 3, 1, 8 },
            { 4, 1, 9 },
            { 0, 9, 23 },
            { 1, 10, 23 },
            { 0, 11, 23 }
        },
        
        // 24
        { },
        
        // 25
        { }
    };
    
    // Tile types on which random enemies may spawn.
    static int[] tileGroupA = { 20, 21, 22, 23, 24, 25, 37, 38, 39, 40 };
    
    static int[] tileGroupB = { 1, 2, 3, 4, 5, 29, 30, 36 };
    
    static int[] tileGroupC = { 6, 7, 9, 11, 12, 14 };
    
    static int[] tileGroupD = { 8, 13 };
    
    static int[] tileGroupE = { 10, 15, 17, 18, 26, 27, 28, 31, 32 };
    
    static int[] tileGroupF = { 37 };
    
    static int[] tileGroupG = { 33, 34 };
    
    static int[] tileGroupH = { 20, 21, 22, 23, 24, 25 };
    
    static int[][][] levelTiles = {
        { // 1
        },
        
        { // 2
        },
        
        { // 3
            { 1, 1, 30, 20 },
        },
        
        { // 4
            { 30, 6, 1, 20 },
        },
        
        { // 5
        },
        
        { // 6
        },
        
        { // 7
            { 1, 17, 15, 25 },
            { 2, 6, 15, 1 },
        },
        
        { // 8
            { 6, 5, 10, 24 },
        },
        
        { // 9
            { 5, 8, 10, 7 },
        },
        
        { // 10
        },
        
        { // 11
            { 19, 19, 1, 19 },
            { 19, 1, 10, 9 },
        },
        
        { // 12
        },
        
        { // 13
        },
        
        { // 14
            { 2, 4, 17, 16 },
        },
        
        { // 15
        },
        
        { // 16
        },
        
        { // 17
        },
        
        { // 18
        },
        
        { // 19
        },
        
        { // 20
            { 7, 12, 8, 24 },
            { 0, 0, 24, 0 },
            { 16, 8, 11, 18 },
        },
        
        { // 21
        },
        
        { // 22
        },
        
        { // 23
        },
        
        { // 24
        },

        { // 25
        }
    };
    
    /**
     * Creates a new LevelData. Sets all the data for levels.
     */
    public LevelData() {
    }
    
    /**
     * Alters game settings and builds up this level. This
     * method also takes screen dimensions into consideration.
     */
    final void loadLevel(int level) {
        
        // Adjust the player's properties.
        GameScreen.player.powerLevel = 0;
        // Each level restarts the player with these values whatever the previous level left: power
        // level 0, a shield start of -1 and an unfrozen state.
        GameScreen.player.reloadDelay = 500;
        // Speed scales with screen width by integer division: a 240-pixel screen gives 4, and any
        // screen under 60 pixels wide gives 0.
        GameScreen.player.speed = GameConfig.screenWidth / 60;
        GameScreen.player.shieldStart = -1;
        GameScreen.player.frozen = false; 
        
        // Load the level's map.
        GameScreen.map = new TileMap(GameScreen.mapImage, GameConfig.tileWidth, GameConfig.tileHeight, level);
        
        // Put the player on the map.
        if (levelStarts[level - 1].length == 0) {
            // With an empty start entry the player begins one tile in from the map's top-left
            // corner, and StatusBar keeps the same start position.
            StatusBar.startX = GameScreen.player.x = GameConfig.tileWidth;
            StatusBar.startY = GameScreen.player.y = GameConfig.tileHeight;
        } else {
            // Tile coordinates become pixels: level 2's entry { 8, 20 } with 16-pixel tiles gives
            // x = 128 and y = 320.
            StatusBar.startX = GameScreen.player.x = levelStarts[level - 1][0] * GameConfig.tileWidth;
            StatusBar.startY = GameScreen.player.y = levelStarts[level - 1][1] * GameConfig.tileHeight;
        }
        
        // Make sure that the player does not appear off of the map.
        if (StatusBar.startX > GameScreen.map.getPixelWidth() - GameScreen.player.frameWidth) {
            // Clamp so the whole sprite frame stays on the map: with a 480-pixel-wide map and a
            // 24-pixel frame, any start x above 456 becomes 456, in StatusBar too.
            StatusBar.startX = GameScreen.player.x = GameScreen.map.getPixelWidth() - GameScreen.player.frameWidth;
        }
        
        // Same clamp vertically, against the map's pixel height and the frame height.
        if (StatusBar.startY > GameScreen.map.getPixelHeight() - GameScreen.player.frameHeight) {
            StatusBar.startY = GameScreen.player.y = GameScreen.map.getPixelHeight() - GameScreen.player.frameHeight;
        }
        
        // Set the player's map.
        GameScreen.player.map = GameScreen.map;

        // Null out all enemies.
        for (int i = 0; i < GameScreen.enemies.length; i++) {
            // Every slot is cleared because the arrays are reused between levels and the
            // every-fifth-level loop below stops at the first null, so tanks from the last stage
            // would otherwise survive.
            GameScreen.enemies[i] = null;
        }

        // Set up enemies for level.
        if (level != 25) {
            // Levels with an empty spawn list (6 to 9, 11 to 14, 16, 17, 21 and 24) use random
            // placement instead.
            if (levelSpawns[level - 1].length != 0) {
                // Fixed spawns fill enemies from index 0 in order, so the list must not be longer
                // than the enemies array; each entry is type, tile x, tile y.
                for (int i = 0; i < levelSpawns[level - 1].length; i++) {
                    // Set up each enemy for this level from its type and tile position.
                    GameScreen.enemies[i] = new Tank(levelSpawns[level - 1][i][0],
                                                     levelSpawns[level - 1][i][1] * GameConfig.tileWidth,
                                                     levelSpawns[level - 1][i][2] * GameConfig.tileHeight);
                }
            } else {
                // Counts tanks placed so far and doubles as the next free enemies slot, keeping
                // the array filled from index 0 with no gaps.
                int objectCount = 0;

                // Levels with more randomly placed enemies.
                switch (level) {
                    // Of the random levels only level 6 reaches the default; a smaller spawnChance
                    // narrows the random range below, so more tiles pass. The field is overwritten
                    // on every call, so no value carries between levels.
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 24:
                        spawnChance = 8;
                        break;
                    case 11:
                    case 17:
                    case 21:
                        spawnChance = 11;
                        break;
                    default:
                        spawnChance = 18;
                }

                // Tiles are scanned row by row from the top-left, so once the enemies array fills,
                // the remaining tiles get none and enemies gather in the upper rows.
                for (int i = 0; i < GameScreen.map.getRowCount(); i++) {
                    // The objectCount test ends each row once every slot is used; later rows still
                    // start but place nothing.
                    for (int j = 0; j < GameScreen.map.getColumns() && objectCount < GameScreen.enemies.length; j++) {

                        // Handle enemies appearing too close to the player. Enemies will not try to
                        // spawn within four tiles of the player.
                        if (Math.abs(j * GameConfig.tileWidth - GameScreen.player.x) < 4 * GameConfig.tileWidth &&
                                    Math.abs(i * GameConfig.tileHeight - GameScreen.player.y) < 4 * GameConfig.tileHeight) {
                            // A tile is skipped only when both distances are under four tiles: for
                            // a player at tile (11, 11), columns 8 to 14 of rows 8 to 14 stay
                            // empty.
                            continue;
                        }

                        // Only spawn on allowed tiles, and only by random chance.
                        if (Util.containsValue(GameScreen.map.getTile(j, i), tileGroupA) &&
                                Util.randomInRange(0, spawnChance) == 1) {
                            // A tile qualifies only if its type is in tileGroupA and a random draw
                            // between 0 and spawnChance returns 1. The type bound level / 5 rises
                            // every five levels: 1 for levels 6 to 9, 2 for 11 to 14, 3 for 16 and
                            // 17, 4 for 21 and 24.
                            GameScreen.enemies[objectCount] = new Tank(Util.randomInRange(0, level / 5),
                                                                       j * GameConfig.tileWidth,
                                                                       i * GameConfig.tileHeight);
                            objectCount++;
                        }
                    }
                }
            }
        } else {
            // Level 25 sets up two fixed sprites instead of enemies.
            GameScreen.leftBoss = new Smoke(GameScreen.bossImage,
                                      5,
                                      4);
            // Level 25 places no tanks, so its enemies array stays all null after the clearing
            // above, and the two Smoke sprites are created instead.
            GameScreen.rightBoss = new Smoke(GameScreen.bossImage,
                                      23,
                                      8);
        }
        
        // Set up air raids on every fifth level and on all levels after 20.
        if (level % 5 == 0 || level > 20) {
            // Levels 5, 10, 15 and 20 and all of 21 to 25 get a fresh AirRaid on each load.
            GameScreen.bomb = new AirRaid(2000, 4000, 2000);
        } else {
            // Clearing bomb stops a raid from an earlier level continuing on this one.
            GameScreen.bomb = null;
        }
        
        // Specific level settings.
        switch (level) {
            // Level 3's thirteen fixed tanks get a sight range of 100; the loop bound comes from
            // the spawn list and the null check guards each slot.
            case 3:
                for (int i = 0; i < levelSpawns[level - 1].length; i++) {
                    if (GameScreen.enemies[i] != null) {
                        GameScreen.enemies[i].sightRange = 100;
                    }
                }   
               
                break;
        }
        
        // Reset the player's direction.
        GameScreen.player.direction = 0;
        
        // Enemies on every fifth level are tougher.
        if (level % 5 == 0) {
            // The loop ends at the first null, which works because both spawn paths fill slots
            // from index 0 without gaps; on level 25 the first slot is null, so nothing changes.
            for (int i = 0; i < GameScreen.enemies.length && GameScreen.enemies[i] != null; i++) {
                // Health is tripled: a tank starting with 10 would have 30.
                GameScreen.enemies[i].health *= 3;
                
                // Type 4 tanks get power level 4, types 2 and 3 get 2, and types 0 and 1 keep
                // their own value.
                if (GameScreen.enemies[i].type > 3) {
                    GameScreen.enemies[i].powerLevel = 4;
                } else if (GameScreen.enemies[i].type > 1) {
                    GameScreen.enemies[i].powerLevel = 2;
                }
            }
        }
        
        // These flags are reset only after all the setup above, so the new stage starts neither
        // over nor complete.
        GameScreen.gameOver = false;
        GameScreen.stageComplete = false;
        GameScreen.phaseOneDone = GameScreen.phaseTwoDone = GameScreen.phaseThreeDone = false;
        // The offset set next uses the placed and clamped player position: on a 240-pixel-wide
        // screen a player at x 128 gives an x offset of 120 - 128 = -8.
        GameScreen.player.flashFrames = 0;
        
        // Scroll the map so that the player is in the center.
        GameScreen.map.setOffset(GameConfig.screenWidth / 2 - GameScreen.player.x,
                                GameConfig.viewHeight / 2 - GameScreen.player.y);
    }
}
