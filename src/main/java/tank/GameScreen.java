/*
 * Runs the tank game's screen: one background thread updates and repaints the display about every
 * 30 ms, while key and pointer callbacks change shared static fields. The static state number
 * picks the behaviour of each path. State 0 and other unlisted values hand input and drawing to
 * the menu. State 1 moves the player, enemies, bullets and the air raid over a scrolling tile map.
 * States 8, 9 and 10 show the exit confirmation, the ending sequence and the volume screen. Game
 * painting uses the images set by loadImages, which releaseImages clears again, and the highest
 * stage reached is kept in a record store.
 */
package tank;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Used only for the warning text drawn while a landscape display is blocked.
     */
    private static Font scaledFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Size of the logical drawing area; the constructor reads both values again from GameConfig.
     */
    private static int virtualWidth = GameConfig.screenWidth;
    private static int virtualHeight = GameConfig.screenHeight;

    /**
     * Screen state read by the loop, the painters and every input handler: 1 is active play, 8 the
     * exit confirmation over the map, 9 the ending after both bosses die, 10 the volume screen,
     * and any other value is updated and painted by the menu.
     */
    static int state = 0;

    static Image heroImage;
    static Image enemy1Image;
    static Image enemy2Image;
    static Image bulletImage;

    private static Image confirmFrameImage;
    private static Image confirmImage;
    private static Image confirmImage2;
    private static Image exitWordImage;
    private static Image stageWordImage;
    static Image bossImage;
    private static Image frameImage;
    static Image mapImage;
    static Image flagImage;

    private static Image finWordImage;

    /**
     * Three explosion frames, filled by loadImages and cleared by releaseImages.
     */
    static Image[] explosionImages = new Image[3];

    static StatusBar player;
    /**
     * Fixed slots for enemies; drawEnemies skips null slots, but the gate checks for stages 18,
     * 19, 20 and 22 read the first slots directly, so those slots must be filled on those stages.
     */
    static Tank[] enemies = new Tank[15];

    /**
     * The two bosses fought on stage 25; a dead boss stays painted for 5000 ms after its
     * startTime.
     */
    static Smoke leftBoss;
    static Smoke rightBoss;
    /**
     * Air raid for the current stage, or null when there is none; it is set to null once both
     * bosses are dead.
     */
    static AirRaid bomb;

    /**
     * Holds the highest stage reached, not points: it is raised to the stage number when a stage
     * is cleared and is persisted by saveScore.
     */
    static int score = 0;

    /**
     * Offsets that centre the logical area on a landscape display; only the static draw helpers
     * add them, and the main loop draws at unshifted coordinates.
     */
    private static int xOffset = 0;
    private static int yOffset = 0;

    static TileMap map;
    private MenuScreen menu;
    /**
     * Starts false, so the first release of the fire key only arms firing; later releases fire and
     * held repeats call player.tick.
     */
    static boolean shootReady = false;
    /**
     * Set while a landscape display shows a portrait game; the loop then draws only the rotate
     * warning.
     */
    private boolean landscapeBlocked = false;

    /**
     * Volume step from 0 to 6; the music volume is volume * 100 / 6, so step 3 gives 50 and step 4
     * gives 66.
     */
    static int volume = 3;
    static MidiMusic music;

    private Image volumeImage = Util.loadImage("/volume.png");
    private Image arrowImage = Util.loadImage("/arr.png");

    /**
     * Gate flags: stage 20 uses all three in order, and stages 18, 19 and 22 use only the first;
     * nothing in this class resets them.
     */
    static boolean phaseOneDone = false;
    static boolean phaseTwoDone = false;
    static boolean phaseThreeDone = false;
    /**
     * Time at which the last boss died; the ending fade starts 5000 ms later.
     */
    private long lastLevelTime = 0;
    /**
     * Thickness of the black bars in the ending; it grows by one pixel per frame until it equals
     * the height of the band below the map view.
     */
    private int fadeOffset = 0;
    /**
     * Top of the ending banner; it starts at the bottom of the map view, rises one pixel per frame
     * once the fade is finished, and is reset when the ending is left.
     */
    private int bannerY = GameConfig.viewHeight;

    /**
     * Slide position of the result panel; -999 marks that the slide must start again from off
     * screen.
     */
    private int slideX = -999;

    static int stage = 1;
    static boolean stageComplete = false;
    static boolean gameOver = false;
    static int baseHealth = 5;

    private static IntRecordStore saveStore;
    /**
     * Press position in play, used to tell swipes from taps.
     */
    private int pointerStartX = -1;
    private int pointerStartY = -1;
    /**
     * Direction chosen by swiping, numbered like player.move: 0 up, 1 left, 2 down, 3 right, and
     * -1 for none.
     */
    private int swipeDirection = -1;

    /**
     * Toggled by two taps on the map less than 500 ms apart; while set, the loop fires whenever
     * the player's reload delay has passed.
     */
    static boolean autoFire = false;
    /**
     * Time of the last press on the map; it drives double-tap detection, hold-to-fire after 700 ms
     * and the fire on release.
     */
    private long lastTapTime = -1L;
    /**
     * False between a press on the map and any pointer release; while false and held over 700 ms,
     * the loop calls player.tick each frame.
     */
    private boolean pointerUp = true;

    /**
     * Draws outlined text shifted by the centering offsets; the callers pass a top-left position.
     */
    private static void drawText(Graphics g, String txt, int cx, int cy, int align) {
        Util.drawOutlinedText(txt, xOffset + cx, yOffset + cy, 0, g);
    }

    /**
     * The three helpers below shift coordinates by the centering offsets, unlike the direct
     * Graphics calls in the main loop.
     */
    static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(xOffset + x, yOffset + y, width, height);
    }

    static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, xOffset + x, yOffset + y, anchor);
    }

    static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(xOffset + x, yOffset + y, width, height);
    }

    static void collectGarbage() {
        System.gc();
    }

    /**
     * In landscape the logical area is centred: a 320x240 display with a 240x320 logical area
     * gives xOffset 40 and yOffset -40. The score is loaded and the menu built before the thread
     * starts, because the loop's first frame already calls into the menu.
     */
    protected GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        virtualWidth = GameConfig.screenWidth;
        virtualHeight = GameConfig.screenHeight;

        int displayW = this.getWidth();
        int displayH = this.getHeight();

        if (displayW > displayH) {
            xOffset = (displayW - virtualWidth) / 2;
            yOffset = (displayH - virtualHeight) / 2;
        } else {
            xOffset = 0;
            yOffset = 0;
        }

        loadScore();
        this.menu = new MenuScreen(this);
        Thread loop = new Thread(this);
        loop.start();
    }

    /**
     * Dispatches a key press by the current state; the pointer handlers reuse this method by
     * passing key codes -3, -4, -6 and -7.
     */
    protected final void keyPressed(int key) {
        switch (state) {
            case 0:
                this.menu.handleKey(key);
                break;
            case 1:
            case 2:
                switch (key) {
                    // Key -7 during play has three outcomes: after game over it returns to the
                    // menu with music silenced, mid-stage it opens the exit confirmation (state
                    // 8), and after a cleared stage below 25 it records the stage and loads the
                    // next one; a cleared stage 25 does nothing here.
                    case -7:
                        if (!stageComplete || gameOver) {
                            if (gameOver) {
                                menu.nextAction = 0;
                                music.setVolume(0);
                                menu.startTransition();
                                state = 0;
                            } else {
                                state = 8;
                            }
                        } else if (stage < 25) {
                            // Keeps the best stage: clearing stage 4 with a stored best of 3
                            // raises score to 4 and saves it before the stage number moves on.
                            if (score < stage) {
                                score = stage;
                                saveScore();
                            }

                            stage++;

                            LevelData level = new LevelData();

                            level.loadLevel(stage);
                            // Resetting the sentinel makes the result panel slide in again when
                            // the next stage ends.
                            slideX = -999;
                        }
                        break;
                    // Key -6 during play opens the volume screen.
                    case -6:
                        state = 10;
                }
                break;
            case 8:
                // In the confirmation, -7 resumes play and -6 leaves for the menu.
                if (key == -7) {
                    state = 1;
                } else if (key == -6) {
                    menu.nextAction = 0;
                    music.setVolume(0);
                    menu.startTransition();
                    state = 0;
                }
                break;
            case 9:
                // The ending leaves only on -7; the banner position is reset so the ending can run
                // again later.
                if (key == -7) {
                    menu.nextAction = 0;
                    music.setVolume(0);
                    menu.startTransition();
                    state = 0;
                    bannerY = GameConfig.viewHeight;
                }
                break;
            case 10:
                // On the volume screen, -6 returns to play, while -4 or KEY_NUM6 (54) raise and -3
                // or KEY_NUM4 (52) lower the step, kept within 0 to 6.
                switch (key) {
                    case -6:
                        state = 1;
                        break;
                    case -4:
                    case 54:
                        if (volume < 6) {
                            volume++;
                        }
                        break;
                    case -3:
                    case 52:
                        if (volume > 0) {
                            volume--;
                        }
                }
                // Runs after any key on this screen: the music is created and started the first
                // time a nonzero step is applied, then set to volume * 100 / 6 percent, e.g. step
                // 6 gives 100.
                if (volume > 0) {
                    if (music == null) {
                        music = new MidiMusic("/music.mid");
                        music.play();
                    }
                    music.setVolume(volume * 100 / 6);
                } else {
                    music.setVolume(0);
                }
        }
    }

    /**
     * While the select key or KEY_NUM5 (53) is held in play and firing is armed, each repeat calls
     * player.tick.
     */
    protected final void keyRepeated(int key) {
        switch (key) {
            case -5:
            case 53:
                if (state == 1 && shootReady) {
                    player.tick();
                }
        }
    }

    /**
     * Releasing the fire key in play fires a shot, except the first release, which only arms
     * firing.
     */
    protected final void keyReleased(int key) {
        switch (key) {
            case -5:
            case 53:
                if (state == 1) {
                    if (shootReady) {
                        player.fire();
                    } else {
                        shootReady = true;
                    }
                }
        }
    }

    /**
     * Main loop: each pass checks the orientation, updates the current state, clears and repaints
     * the logical area, flushes, then sleeps 30 ms.
     */
    public final void run() {
        Graphics g = this.getGraphics();

        while (true) {
            // Blocks play when the display is wider than tall but the game is laid out in
            // portrait; an unfinished stage is paused into the confirmation. Only a display that
            // is strictly taller than wide lifts the block, so a square display keeps the last
            // setting.
            if (this.getWidth() > this.getHeight() && GameConfig.screenWidth < GameConfig.screenHeight && !this.landscapeBlocked) {
                if (state == 1 && !stageComplete && !gameOver) {
                    state = 8;
                }

                this.landscapeBlocked = true;
            } else if (this.getWidth() < this.getHeight() && this.landscapeBlocked) {
                this.landscapeBlocked = false;
            }

            if (!this.landscapeBlocked) {
                // Any exception in a frame is printed and the loop goes on with the next frame.
                try {
                    if (state == 1) {
                        // Adding the map offset turns the player's map position into a screen
                        // position; input is only applied while the player lies inside the map
                        // view.
                        if (player.x + map.offsetX >= 0 && player.x + map.offsetX < virtualWidth && player.y + map.offsetY >= 0 && player.y + map.offsetY < GameConfig.viewHeight) {
                            int keys = this.getKeyStates();
                            // Left, by key or swipe: move, stop at x 0, and scroll the map right
                            // once the player's screen x is inside the left third; with a
                            // 240-pixel width, screen x 70 is below 80 and scrolls.
                            if ((this.swipeDirection == 1 ||
                                    (keys & GameCanvas.LEFT_PRESSED) != 0) && !gameOver) {
                                player.move(1);
                                if (player.x < 0) {
                                    player.x = 0;
                                }

                                if (player.x - virtualWidth / 3 + map.offsetX < 0) {
                                    map.scroll(player.speed, 0);
                                }
                            }

                            // Right: stop where the tank's frame meets the map's right edge, and
                            // scroll left once its right side passes two thirds of the width (160
                            // for a 240-pixel width).
                            if ((this.swipeDirection == 3 || (keys & GameCanvas.RIGHT_PRESSED) != 0) && !gameOver) {
                                player.move(3);
                                if (player.x > map.getPixelWidth() - player.frameWidth) {
                                    player.x = map.getPixelWidth() - player.frameWidth;
                                }

                                if (player.x - (virtualWidth << 1) / 3 + player.frameWidth + map.offsetX > 0) {
                                    map.scroll(-player.speed, 0);
                                }
                            }

                            // Up: stop at y 0 and scroll down whenever the player's screen y is
                            // above two thirds of the view height.
                            if ((this.swipeDirection == 0 || (keys &
                                    GameCanvas.UP_PRESSED) != 0) && !gameOver) {
                                player.move(0);
                                if (player.y < 0) {
                                    player.y = 0;
                                }

                                if (player.y - (GameConfig.viewHeight << 1) / 3 + map.offsetY < 0) {
                                    map.scroll(0, player.speed);
                                }
                            }

                            // Down: stop at the map's bottom edge and scroll up once the tank's
                            // bottom passes one third of the view height.
                            if ((this.swipeDirection == 2 || (keys & GameCanvas.DOWN_PRESSED) != 0) && !gameOver) {
                                player.move(2);
                                if (player.y > map.getPixelHeight() - player.frameHeight) {
                                    player.y = map.getPixelHeight() - player.frameHeight;
                                }

                                if (player.y - GameConfig.viewHeight / 3 + player.frameHeight + map.offsetY > 0) {
                                    map.scroll(0, -player.speed);
                                }
                            }

                            // A finger held on the map for more than 700 ms calls player.tick each
                            // frame; otherwise auto fire shoots each time the reload delay has
                            // passed since the last shot.
                            if (!this.pointerUp && System.currentTimeMillis() - this.lastTapTime > 700L) {
                                player.tick();
                            } else if (autoFire && System.currentTimeMillis() - player.lastFireTime > player.reloadDelay) {
                                player.fire();
                            }
                        }
                    } else {
                        // Every state other than play, including 8, 9 and 10, lets the menu poll
                        // the key states each frame.
                        this.menu.update(this.getKeyStates());
                    }

                    g.setClip(0, 0, virtualWidth, virtualHeight);
                    g.setColor(255, 255, 255);
                    g.setColor(0);
                    g.fillRect(0, 0, virtualWidth, virtualHeight);

                    // States 1, 8 and 9 repaint the map and draw their overlays on it; every other
                    // state draws a full-screen page.
                    if (state != 1 && state != 9 && state != 8) {
                        if (state == 10) {
                            // volume screen: title, two arrows and a six-step bar
                            g.setClip(0, 0, virtualWidth, virtualHeight);
                            g.drawImage(this.menu.modeBackImage, 0, 0, 0);
                            // The title image is a strip of ten equal rows; offsetting the image
                            // by two row heights inside a one-row clip shows its third row, placed
                            // three rows above the centre.
                            int titleW = this.menu.menuStrImage.getWidth();
                            int titleH = this.menu.menuStrImage.getHeight() / 10;
                            int titleX = (virtualWidth - titleW) / 2;
                            int titleY = virtualHeight / 2 - titleH * 3;
                            g.setClip(titleX, titleY, titleW, titleH);
                            g.drawImage(this.menu.menuStrImage, titleX, titleY - titleH * 2, 0);
                            // The arrow image holds two frames side by side: the left arrow shows
                            // the first, and the right arrow is drawn one frame width to the left
                            // so the second frame falls in its clip.
                            int arrowW = this.arrowImage.getWidth() / 2;
                            int arrowH = this.arrowImage.getHeight();
                            // Centres the whole row: four arrow frame widths plus six bar cells,
                            // each half a volume image wide, so the bar takes three volume image
                            // widths.
                            int arrowX = (virtualWidth - (this.volumeImage.getWidth() * 3 + arrowW * 4)) / 2;
                            int arrowY = (virtualHeight - arrowH) / 2 + this.volumeImage.getHeight() / 2;
                            g.setClip(arrowX, arrowY, arrowW, arrowH);
                            g.drawImage(this.arrowImage, arrowX, arrowY, 0);
                            int rightArrowX = arrowX + (arrowW * 3 + this.volumeImage.getWidth() * 3);
                            g.setClip(rightArrowX, arrowY, arrowW, arrowH);
                            g.drawImage(this.arrowImage, rightArrowX - arrowW, arrowY, 0);
                            // Steps back from the right arrow across the bar to find where the
                            // first cell starts.
                            int barX = rightArrowX - (arrowW + this.volumeImage.getWidth() * 3);
                            int barY = arrowY + (arrowH - this.volumeImage.getHeight()) / 2;
                            int barW = this.volumeImage.getWidth() / 2;
                            int barH = this.volumeImage.getHeight();
                            // Filled cells show the left half of the volume image and empty cells
                            // the right half, drawn one cell to the left; step 2 draws two filled
                            // and four empty cells.
                            for (int i = 0; i < volume; i++) {
                                g.setClip(barX, barY, barW, barH);
                                g.drawImage(this.volumeImage, barX, barY, 0);
                                barX += barW;
                            }
                            for (int i = volume; i < 6; i++) {
                                g.setClip(barX, barY, barW, barH);
                                g.drawImage(this.volumeImage, barX - barW, barY, 0);
                                barX += barW;
                            }
                            this.drawControls(g);
                        } else {
                            this.menu.paint(g);
                            this.menu.paintMenu(g);
                            this.menu.paintSoftKeys(g);
                        }
                    } else {
                        // The map fills the logical width and the view height; the band below it
                        // is covered later by the frame image and soft keys.
                        map.drawScrolled(g, virtualWidth, GameConfig.viewHeight);
                        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        // Enemies, gate logic and bullets only advance while the player is in
                        // view; the labelled block lets a gate check jump straight to bullet
                        // handling when an enemy is still alive.
                        if (player.x + map.offsetX >= 0 && player.x + map.offsetX < virtualWidth && player.y + map.offsetY >= 0 && player.y + map.offsetY < GameConfig.viewHeight) {
                            stageCheck:
                            if (stage != 18 && stage != 19 && stage != 22) {
                                // Stage 20 opens its gates one at a time: with the first 2 enemies
                                // dead it changes row 34, with the first 4 row 25, and with the
                                // first 7 row 15, turning tile 26 into 31, 28 into 32 and 27 into
                                // 38 across the row. Each flag lets its step run once.
                                if (stage == 20) {
                                    this.drawEnemies(g);
                                    if (!this.phaseOneDone) {
                                        for (int i = 0; i < 2; ++i) {
                                            if (!enemies[i].dead) {
                                                break stageCheck;
                                            }
                                        }

                                        this.phaseOneDone = true;

                                        for (int col = 0; col < map.getColumns(); ++col) {
                                            if (map.getTile(col, 34) == 26) {
                                                map.setTile(col, 34, 31);
                                            } else if (map.getTile(col, 34) == 28) {
                                                map.setTile(col, 34, 32);
                                            } else if (map.getTile(col, 34) == 27) {
                                                map.setTile(col, 34, 38);
                                            }
                                        }
                                    } else if (!this.phaseTwoDone) {
                                        for (int i = 0; i < 4; ++i) {
                                            if (!enemies[i].dead) {
                                                break stageCheck;
                                            }
                                        }

                                        this.phaseTwoDone = true;

                                        for (int col = 0; col < map.getColumns(); ++col) {
                                            if (map.getTile(col, 25) == 26) {
                                                map.setTile(col, 25, 31);
                                            } else if (map.getTile(col, 25) == 28) {
                                                map.setTile(col, 25, 32);
                                            } else if (map.getTile(col, 25) == 27) {
                                                map.setTile(col, 25, 38);
                                            }
                                        }
                                    } else if (!this.phaseThreeDone) {
                                        for (int i = 0; i < 7; ++i) {
                                            if (!enemies[i].dead) {
                                                break stageCheck;
                                            }
                                        }

                                        this.phaseThreeDone = true;

                                        for (int col = 0; col < map.getColumns(); ++col) {
                                            if (map.getTile(col, 15) == 26) {
                                                map.setTile(col, 15, 31);
                                            } else if (map.getTile(col, 15) == 28) {
                                                map.setTile(col, 15, 32);
                                            } else if (map.getTile(col, 15) == 27) {
                                                map.setTile(col, 15, 38);
                                            }
                                        }
                                    }
                                } else if (stage == 25) {
                                    // Each living boss is updated; a dead one is painted for 5000
                                    // ms after its death time. When both are dead the ending
                                    // starts.
                                    g.setClip(0, 0, virtualWidth, virtualHeight);
                                    boolean allDead = true;
                                    if (!leftBoss.dead) {
                                        this.updateMonster(leftBoss, g);
                                        allDead = false;
                                    } else if (System.currentTimeMillis() - leftBoss.startTime < 5000L) {
                                        leftBoss.paint(g);
                                    }

                                    if (!rightBoss.dead) {
                                        this.updateMonster(rightBoss, g);
                                        allDead = false;
                                    } else if (System.currentTimeMillis() - rightBoss.startTime < 5000L) {
                                        rightBoss.paint(g);
                                    }

                                    if (allDead) {
                                        state = 9;
                                        // Centres the view on the player: a 240-pixel width and
                                        // player x 500 give offset -380, placing the player at
                                        // screen x 120.
                                        map.setOffset(virtualWidth / 2 - player.x, GameConfig.viewHeight / 2 - player.y);
                                        player.aiming = true;
                                    }
                                } else {
                                    this.drawEnemies(g);
                                }
                            } else {
                                // Stages 18, 19 and 22: once the first eight enemies are dead, the
                                // same tile changes run over every row of the map. The
                                // phaseOneDone test makes the check fail after the first time, so
                                // the change runs once.
                                this.drawEnemies(g);
                                boolean allDead = true;

                                for (int i = 0; i < 8; ++i) {
                                    if (this.phaseOneDone || !enemies[i].dead) {
                                        allDead = false;
                                        break;
                                    }
                                }

                                if (allDead) {
                                    this.phaseOneDone = true;

                                    for (int col = 0; col < map.getColumns(); ++col) {
                                        for (int j = 0; j < map.getRowCount(); ++j) {
                                            if (map.getTile(col, j) == 26) {
                                                map.setTile(col, j, 31);
                                            } else if (map.getTile(col, j) == 28) {
                                                map.setTile(col, j, 32);
                                            } else if (map.getTile(col, j) == 27) {
                                                map.setTile(col, j, 38);
                                            }
                                        }
                                    }
                                }
                            }

                            // Walks the shared bullet list from Bullet.head; bullets not inside a
                            // tile are drawn and moved one step.
                            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            if (Bullet.count > 0) {
                                Bullet bullet = Bullet.head;
                                while (bullet != null) {
                                    if (!bullet.collidesWithTile()) {
                                        bullet.render(g);
                                        bullet.advance();
                                        if (!bullet.isOutOfBounds() && bullet.owner == player) {
                                            // the player's bullets cancel enemy bullets they touch
                                            for (Bullet other = Bullet.head; other != null; other = other.next) {
                                                if (!other.done && other.owner != player && Math.abs(bullet.pixelX - other.pixelX) < (bullet.width + other.width) / 2 && Math.abs(bullet.pixelY - other.pixelY) < (bullet.height + other.height) / 2) {
                                                    if (bullet.level > other.level) {
                                                        other.unlink();
                                                    } else if (bullet.level < other.level) {
                                                        bullet.unlink();
                                                    } else if (bullet.level == other.level) {
                                                        other.unlink();
                                                        bullet.unlink();
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // A finished bullet below phase 3 is drawn once more, and
                                    // phase 99 keeps that from repeating.
                                    if (bullet.done && bullet.phase < 3) {
                                        bullet.render(g);
                                        bullet.phase = 99;
                                    }

                                    if (bullet.collidesWithTile()) {
                                        bullet.animate(g);
                                    }

                                    // unlink returns the following bullet, so removing a bullet
                                    // whose explosion reached frame 2 still continues the walk.
                                    if (bullet.frame >= 2) {
                                        bullet = bullet.unlink();
                                    } else {
                                        bullet = bullet.next;
                                    }
                                }
                            }

                            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        }

                        if (!player.dead) {
                            player.paint(g);
                        }

                        // The map layer from drawMap is painted after the player, so it lies above
                        // the tank.
                        map.drawMap(g);
                        if (bomb != null) {
                            // When the plane is idle and dropInterval has passed since its last
                            // flight, it starts just above the map top in the player's column.
                            if (!bomb.active && System.currentTimeMillis() - bomb.lastFlightTime > bomb.dropInterval) {
                                bomb.posX = player.x;
                                bomb.posY = -bomb.bombHalfHeight;

                                bomb.active = true;
                            }

                            if (bomb.active) {
                                // The plane moves down by bombCount pixels per frame; a falling
                                // bomb, marked by target >= 0, moves twice as fast.
                                bomb.posY += bomb.bombCount;
                                if (bomb.target >= 0) {
                                    bomb.target++;
                                    bomb.lastY = bomb.lastY + 2 * bomb.bombCount;
                                    // After maxBombs frames of falling, the bomb turns into an
                                    // explosion bullet at its landing point, which is dropped 500
                                    // ms later.
                                    if (bomb.target == bomb.maxBombs) {
                                        bomb.target = -1;
                                        bomb.sprite = new Bullet(bomb.lastX, bomb.lastY);

                                        bomb.timer = System.currentTimeMillis();
                                    }
                                } else if (System.currentTimeMillis() - bomb.timer > 500L) {
                                    bomb.sprite = null;
                                }

                                // Every nextDropTime ms a new bomb starts below the plane, centred
                                // on it: a plane 40 wide and a bomb 10 wide give an x offset of
                                // 15.
                                if (System.currentTimeMillis() - bomb.lastDropTime > bomb.nextDropTime) {
                                    bomb.lastX = bomb.posX + (bomb.planeWidth - bomb.bombWidth) / 2;
                                    bomb.lastY = bomb.posY + bomb.planeHeight;
                                    bomb.target = 0;
                                    bomb.lastDropTime = System.currentTimeMillis();
                                }

                                // Once the plane passes the map's bottom edge it goes idle, and
                                // the time starts the wait for the next flight.
                                if (bomb.posY > map.getPixelHeight()) {
                                    bomb.active = false;

                                    bomb.lastFlightTime = System.currentTimeMillis();
                                }
                            }
                            if (bomb.target >= 0) {
                                g.setClip(bomb.lastX + map.offsetX, bomb.lastY + map.offsetY, bomb.bombWidth, bomb.bombHalfHeight);

                                // The bomb image holds two frames stacked; the frame is target /
                                // (maxBombs / 2), so with maxBombs 10 counts 0 to 4 show the top
                                // frame and 5 to 9 the lower one.
                                int bombY = bomb.lastY - bomb.bombHalfHeight * (bomb.target / (bomb.maxBombs / 2));
                                g.drawImage(bomb.bombImage, bomb.lastX + map.offsetX, bombY + map.offsetY, 0);
                            }

                            if (bomb.sprite != null) {
                                bomb.sprite.drawFlames(g);
                            }

                            if (bomb.active) {
                                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                g.drawImage(bomb.planeImage, bomb.posX + map.offsetX, bomb.posY + map.offsetY, 0);
                            }
                        }

                        // Ending: black bars close in from the top, left and right, and from the
                        // bottom of the view at twice the thickness.
                        if (state == 9) {
                            g.setClip(0, 0, virtualWidth, virtualHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, virtualWidth, this.fadeOffset);
                            g.fillRect(0, 0, this.fadeOffset, virtualHeight);
                            g.fillRect(virtualWidth - this.fadeOffset, 0, this.fadeOffset, virtualHeight);
                            g.fillRect(0, GameConfig.viewHeight - (this.fadeOffset << 1), virtualWidth, this.fadeOffset << 1);

                            // The fade starts 5000 ms after the last boss died and grows one pixel
                            // per frame until it equals the band below the view.
                            if (System.currentTimeMillis() - this.lastLevelTime > 5000L && this.fadeOffset < virtualHeight - GameConfig.viewHeight) {
                                ++this.fadeOffset;
                            }

                            if (this.fadeOffset >= virtualHeight - GameConfig.viewHeight) {
                                --this.bannerY;
                            }

                            // Once the banner has risen to the top of the bottom bar, the player
                            // drives itself left and right in turns every 2000 ms and fires on
                            // frames where randomInRange(0, 5) returns 0.
                            if (this.bannerY <= GameConfig.viewHeight - (this.fadeOffset << 1) && this.fadeOffset >= virtualHeight - GameConfig.viewHeight) {
                                int direction;
                                if (System.currentTimeMillis() / 2000L % 2L == 0L) {
                                    direction = 1;
                                } else {
                                    direction = 3;
                                }

                                if (direction == 1) {
                                    player.move(1);
                                    if (player.x < 0) {
                                        player.x = 0;
                                    }

                                    if (player.x - virtualWidth / 3 + map.offsetX < 0) {
                                        map.scroll(player.speed, 0);
                                    }
                                }

                                if (direction == 3) {
                                    player.move(3);
                                    if (player.x > map.getPixelWidth() - player.frameWidth) {
                                        player.x = map.getPixelWidth() - player.frameWidth;
                                    }

                                    if (player.x - (virtualWidth << 1) / 3 + player.frameWidth + map.offsetX > 0) {
                                        map.scroll(-player.speed, 0);
                                    }
                                }

                                if (Util.randomInRange(0, 5) == 0) {
                                    player.fire();
                                }
                            }
                            int bannerW = finWordImage.getWidth();
                            int bannerH = finWordImage.getHeight();
                            int bannerX = (virtualWidth - bannerW) / 2;
                            int bannerTop = this.bannerY;
                            g.setClip(bannerX, bannerTop, bannerW, bannerH);
                            g.drawImage(finWordImage, bannerX, bannerTop, 0);
                        }

                        if (state == 8) {
                            // The exit confirmation: the frame image and the exit word are both
                            // centred in the map view.
                            int frameW = confirmFrameImage.getWidth();
                            int frameH = confirmFrameImage.getHeight();
                            int frameX = (virtualWidth - frameW) / 2;
                            int frameY = (GameConfig.viewHeight - frameH) / 2;
                            g.setClip(frameX, frameY, frameW, frameH);
                            g.drawImage(confirmFrameImage, frameX, frameY, 0);
                            int wordW = exitWordImage.getWidth();
                            int wordH = exitWordImage.getHeight();
                            int wordX = frameX + (confirmFrameImage.getWidth() - wordW) / 2;
                            int wordY = frameY + (confirmFrameImage.getHeight() - wordH) / 2;
                            g.setClip(wordX, wordY, wordW, wordH);
                            g.drawImage(exitWordImage, wordX, wordY, 0);
                        }

                        // The frame image is drawn over everything, then the player's block
                        // display and the soft keys.
                        g.setClip(0, 0, virtualWidth, virtualHeight);
                        g.drawImage(frameImage, 0, 0, 0);
                        player.paintBlocks(g);
                        this.drawControls(g);
                        g.setColor(255, 255, 255);

                        // Result panel after a cleared stage or game over: the frame and word
                        // slide in from the right while the image slides in from the left, and all
                        // end centred.
                        if (stageComplete || gameOver) {
                            int frameW = confirmFrameImage.getWidth();
                            int frameH = confirmFrameImage.getHeight();
                            if (this.slideX == -999) {
                                this.slideX = -frameW;
                            }

                            // At its final value, slideX equals (virtualWidth - imageW) / 2, which
                            // cancels the second term and leaves the frame centred.
                            int frameX = (virtualWidth - frameW) / 2 + (virtualWidth - confirmImage.getWidth()) / 2 - this.slideX;
                            int frameY = (GameConfig.viewHeight - frameH) / 2;
                            g.setClip(frameX, frameY, frameW, frameH);
                            g.drawImage(confirmFrameImage, frameX, frameY, 0);

                            // The word image holds two rows: the top one is shown for a cleared
                            // stage and the lower one, by shifting the image up a row, for game
                            // over.
                            int wordW = stageWordImage.getWidth();
                            int wordH = stageWordImage.getHeight() / 2;
                            int wordY = frameY + (confirmImage.getHeight() / 2 - wordH);
                            int wordX = (virtualWidth - wordW) / 2 + (virtualWidth - confirmImage.getWidth()) / 2 - this.slideX;
                            g.setClip(wordX, wordY, wordW, wordH);
                            if (gameOver) {
                                g.drawImage(stageWordImage, wordX, wordY - wordH, 0);
                            } else if (stageComplete) {
                                g.drawImage(stageWordImage, wordX, wordY, 0);
                            }

                            int imageY = wordY + wordH;
                            int imageW = confirmImage.getWidth();
                            int imageH = confirmImage.getHeight();

                            // The slide advances a fifth of the image width per frame and is
                            // clamped to the centre: width 240 and image 200 give a target of 20
                            // and steps of 40.
                            if (this.slideX < (virtualWidth - imageW) / 2) {
                                this.slideX += imageW / 5;
                                if (this.slideX > (virtualWidth - imageW) / 2) {
                                    this.slideX = (virtualWidth - imageW) / 2;
                                }
                            }

                            int imageX = this.slideX;
                            g.setClip(imageX, imageY, imageW, imageH);

                            if (gameOver) {
                                g.drawImage(confirmImage2, imageX, imageY, 0);
                            } else if (stageComplete) {
                                g.drawImage(confirmImage, imageX, imageY, 0);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Blocked landscape: clears the whole display, not just the logical area, and
                // centres two warning lines with one blank line between them.
                g.setColor(0);
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setFont(scaledFont);
                String line1 = "This game doesn’t support horizontal screen";
                String line2 = "mode, please change to vertical screen mode.";
                int lineX = (this.getWidth() - scaledFont.stringWidth(line1)) / 2;
                int lineY = (this.getHeight() - scaledFont.getHeight() * 3) / 2;
                drawText(g, line1, lineX, lineY, 0);
                drawText(g, line2, (this.getWidth() - scaledFont.stringWidth(line2)) / 2, lineY + 2 * scaledFont.getHeight(), 0);
            }

            // Flushes the off-screen buffer, then pauses 30 ms, so a frame lasts 30 ms plus the
            // work done in it.
            this.flushGraphics();
            Util.sleepFor(30L);
        }
    }

    /**
     * Soft key labels are image strips: the left image has two rows and the right image three. The
     * side each goes on swaps when the menu is mirrored.
     */
    private void drawControls(Graphics g) {
        int softKeyW = this.menu.softRightImage.getWidth();
        int softKeyH = this.menu.softRightImage.getHeight() / 3;
        int softKeyY = virtualHeight - softKeyH;
        int leftX = MenuScreen.mirrored ? virtualWidth - softKeyW : 0;
        int leftH = this.menu.softLeftImage.getHeight() / 2;
        g.setClip(leftX, softKeyY, softKeyW, leftH);
        // Left label: in unfinished play its second row, on the volume screen its first row.
        switch (state) {
            case 1:
                if (!stageComplete && !gameOver) {
                    g.drawImage(this.menu.softLeftImage, leftX, softKeyY - leftH, 0);
                }
                break;
            case 10:
                g.drawImage(this.menu.softLeftImage, leftX, softKeyY, 0);
                break;
        }

        int rightH = this.menu.softRightImage.getHeight() / 3;
        int rightX = MenuScreen.mirrored ? 0 : virtualWidth - softKeyW;
        g.setClip(rightX, softKeyY, softKeyW, rightH);
        // Right label: its first row after a cleared stage, its third row in other play and in the
        // ending.
        switch (state) {
            case 1:
                if (stageComplete) {
                    g.drawImage(this.menu.softRightImage, rightX, softKeyY, 0);
                } else {
                    g.drawImage(this.menu.softRightImage, rightX, softKeyY - rightH * 2, 0);
                }
                break;
            case 9:
                g.drawImage(this.menu.softRightImage, rightX, softKeyY - rightH * 2, 0);
                break;
        }
    }

    /**
     * Updates and paints every living enemy; the stage counts as complete once no slot holds a
     * living enemy, and this method never clears that flag.
     */
    private void drawEnemies(Graphics g) {
        g.setClip(0, 0, virtualWidth, virtualHeight);
        boolean allDead = true;

        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null && !enemies[i].dead) {
                this.updateMonster(enemies[i], g);
                allDead = false;
            }
        }

        if (allDead) {
            stageComplete = true;
        }
    }

    /**
     * One unit's behaviour for a frame: it decides only in state 1 but is painted in every state,
     * and a dead boss triggers the ending bookkeeping afterwards.
     */
    private void updateMonster(Unit unit, Graphics g) {
        if (unit == null) {
            return;
        }

        if (state == 1) {
            // When the travel budget runs out, a new direction (0 to 3) and a length (3 to 7) are
            // drawn; a repeat of the current direction is bumped to the next one. With frameWidth
            // 16 and length 5 the unit travels 80 pixels, as each move subtracts its speed.
            if (unit.frameIndex <= 0) {
                int newDir = Util.randomInRange(0, 3);
                int newLifetime = Util.randomInRange(3, 7);
                if (newDir == unit.direction) {
                    newDir = (newDir + 1) % 4;
                }
                int st = unit.frameWidth;

                unit.direction = newDir;
                unit.frameIndex = st * newLifetime;
            }

            int oldX = unit.x;
            int oldY = unit.y;

            boolean tickSkip = false;
            Unit monster = unit;

            // Decisions are made only after frameDelay has passed since the unit last acted; until
            // then it still moves, and its budget is set to 100.
            if (System.currentTimeMillis() - unit.lastFrameTime > unit.frameDelay) {
                // turn towards the player when lined up with it
                switch (unit.direction) {
                    case 0:
                    case 2:
                        // Moving vertically while level with the player (within a quarter frame
                        // height) and within sightRange tiles across, the unit turns to face the
                        // player horizontally; moving horizontally, the same test on the other
                        // axis turns it vertically.
                        if (Math.abs(unit.y - player.y) < unit.frameHeight / 4 && Math.abs(unit.x - player.x) < GameConfig.tileWidth * unit.sightRange) {
                            if (player.x < unit.x) {
                                monster.direction = 1;
                            } else {
                                monster.direction = 3;
                            }

                            monster.lastFrameTime = System.currentTimeMillis();
                            tickSkip = true;
                        }

                        break;

                    case 1:
                    case 3:
                        if (Math.abs(unit.x - player.x) < monster.frameWidth / 4 && Math.abs(monster.y - player.y) < GameConfig.tileHeight * monster.sightRange) {
                            if (player.y < unit.y) {
                                monster.direction = 0;
                            } else {
                                monster.direction = 2;
                            }

                            monster.lastFrameTime = System.currentTimeMillis();
                            tickSkip = true;
                        }
                }

                // fire when facing the player
                if (!tickSkip) {
                    switch (unit.direction) {
                        case 0:
                        case 2:
                            if (Math.abs(monster.x - player.x) < monster.frameWidth / 4 && Math.abs(monster.y - player.y) < GameConfig.tileHeight * monster.sightRange && (unit.y > player.y && unit.direction == 0 || unit.y < player.y && unit.direction == 2)) {
                                monster.fire();

                                monster.lastFrameTime = System.currentTimeMillis();
                                tickSkip = true;
                            }
                            break;

                        case 1:
                        case 3:
                            if (Math.abs(unit.y - player.y) < monster.frameHeight / 4 && Math.abs(unit.x - player.x) < GameConfig.tileWidth * monster.sightRange && (unit.x > player.x && unit.direction == 1 || unit.x < player.x && unit.direction == 3)) {
                                monster.fire();

                                monster.lastFrameTime = System.currentTimeMillis();
                                tickSkip = true;
                            }
                    }
                }

                // fire at target tiles ahead
                if (!tickSkip) {
                    int tx = unit.x / GameConfig.tileWidth;
                    int ty = unit.y / GameConfig.tileHeight;
                    switch (unit.direction) {
                        case 0:
                            for (int i = 1; i <= unit.sightRange; i++) {
                                if (Util.containsValue(map.getTile(tx, ty - i), LevelData.tileGroupG)) {
                                    monster.fire();
                                    monster.lastFrameTime = System.currentTimeMillis();
                                    tickSkip = true;
                                    break;
                                }
                            }

                            break;

                        case 1:
                            for (int i = 1; i < unit.sightRange; i++) {
                                if (Util.containsValue(map.getTile(tx - i, ty), LevelData.tileGroupG)) {
                                    monster.fire();
                                    monster.lastFrameTime = System.currentTimeMillis();
                                    tickSkip = true;
                                    break;
                                }
                            }

                            break;

                        case 2:
                            for (int i = 1; i < unit.sightRange; i++) {
                                if (Util.containsValue(map.getTile(tx, ty + i), LevelData.tileGroupG)) {
                                    monster.fire();
                                    monster.lastFrameTime = System.currentTimeMillis();
                                    tickSkip = true;
                                    break;
                                }
                            }

                            break;

                        case 3:
                            for (int i = 1; i < monster.sightRange; i++) {
                                if (Util.containsValue(map.getTile(tx + i, ty), LevelData.tileGroupG)) {
                                    monster.fire();
                                    monster.lastFrameTime = System.currentTimeMillis();
                                    tickSkip = true;
                                    break;
                                }
                            }
                    }
                }
            } else {
                tickSkip = true;
            }

            // After a plain move, a unit that failed to move (blocked) past its frame delay gets a
            // zero budget, so it picks a new direction next call.
            if (!tickSkip) {
                monster.move(monster.direction);
                monster.frameIndex -= monster.speed;
                if (oldX == monster.x && oldY == monster.y && System.currentTimeMillis() - monster.lastFrameTime > monster.frameDelay) {
                    monster.frameIndex = 0;
                }
            } else {
                monster.move(monster.direction);
                monster.frameIndex = 100;
            }

            // Extra unaimed shot: fires when the current millisecond count is a multiple of 5 and
            // (time / 1700 + budget) is a multiple of 3.
            if (System.currentTimeMillis() % 5L == 0L && (System.currentTimeMillis() / 1700L + monster.frameIndex) % 3L == 0L) {
                monster.fire();
            }

            monster.checkHits(false);
        }

        unit.paint(g);
        // Only a dead armored unit goes further; when a boss dies its time is recorded for the
        // fading image, and if the other boss still lives this one is marked randomized. The
        // second death stamps the ending timer and removes the air raid.
        if (!unit.isDead() || !unit.armored) {
            return;
        }

        if (unit == leftBoss) {
            leftBoss.startTime = System.currentTimeMillis();
            if (!rightBoss.dead) {
                leftBoss.randomized = true;
                return;
            }

            lastLevelTime = System.currentTimeMillis();
            bomb = null;
        } else if (unit == rightBoss) {
            rightBoss.startTime = System.currentTimeMillis();
            if (!leftBoss.dead) {
                rightBoss.randomized = true;
                return;
            }

            lastLevelTime = System.currentTimeMillis();
            bomb = null;
        }

    }

    /**
     * Record 1 holds the best stage as a 4-byte big-endian int from DataOutputStream; it is
     * overwritten only when the stored value is smaller, and an empty store gets a first record
     * added. Failures are printed and the value is not saved.
     */
    private static void saveScore() {
        if (saveStore == null) {
            saveStore = new IntRecordStore("myRms");
        }
        if (saveStore.hasRecords()) {
            if (saveStore.readFirstInt(1) < score) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(stream);
                try {
                    out.writeInt(score);
                    byte[] bytes = stream.toByteArray();
                    saveStore.store.setRecord(1, bytes, 0, bytes.length);
                    out.close();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (InvalidRecordIDException e) {
                    e.printStackTrace();
                } catch (RecordStoreFullException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        } else {
            saveStore.addInt(score);
        }
    }

    /**
     * Takes the larger of the stored and in-memory values; when memory is not smaller it writes
     * back, which changes the store only if memory is strictly greater. An empty store is left
     * untouched.
     */
    static void loadScore() {
        if (saveStore == null) {
            saveStore = new IntRecordStore("myRms");
        }

        if (saveStore.hasRecords()) {
            if (score < saveStore.readFirstInt(1)) {
                score = saveStore.readFirstInt(1);
            } else {
                saveScore();
            }
        }
    }

    /**
     * Loads every image that game painting uses; it must run before play is drawn, and again after
     * releaseImages.
     */
    static void loadImages() {
        heroImage = Util.loadImage("/hero.png");
        enemy1Image = Util.loadImage("/enemy1.png");
        enemy2Image = Util.loadImage("/enemy2.png");
        bulletImage = Util.loadImage("/b1.png");

        confirmFrameImage = Util.loadImage("/conFrm.png");
        confirmImage = Util.loadImage("/conImg.png");
        confirmImage2 = Util.loadImage("/conImg2.png");
        exitWordImage = Util.loadImage("/exitWord.png");
        stageWordImage = Util.loadImage("/stageWord.png");

        bossImage = Util.loadImage("/boss.png");
        flagImage = Util.loadImage("/flag.png");
        finWordImage = Util.loadImage("/finWord.png");

        frameImage = Util.loadImage("/gameframe.png");
        explosionImages[0] = Util.loadImage("/expld1.png");
        explosionImages[1] = Util.loadImage("/expld2.png");
        explosionImages[2] = Util.loadImage("/expld3.png");

        mapImage = Util.loadImage("/map1.png");

    }

    /**
     * Drops the image references so the memory can be reclaimed; painting play afterwards needs
     * loadImages.
     */
    static void releaseImages() {
        heroImage = null;
        enemy1Image = null;
        enemy2Image = null;
        bulletImage = null;
        confirmFrameImage = null;
        confirmImage = null;
        confirmImage2 = null;
        exitWordImage = null;
        stageWordImage = null;
        bossImage = null;
        flagImage = null;
        finWordImage = null;
        frameImage = null;
        explosionImages[0] = null;
        explosionImages[1] = null;
        explosionImages[2] = null;

        mapImage = null;
    }

    /**
     * The platform calls showNotify and hideNotify when the canvas is shown and hidden; they
     * resume and pause the midlet.
     */
    public final void showNotify() {

        try {
            GameMidlet.instance.startApp();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }

    }

    public final void hideNotify() {
        GameMidlet.instance.pauseApp();
    }

    /**
     * In play, a press inside the map view records the start point and, if it comes less than 500
     * ms after the previous press, toggles auto fire. Bottom corner boxes act as keys -6 (left)
     * and -7 (right). All bounds are strict, so presses on the edges do not count.
     */
    protected final void pointerPressed(int x, int y) {
        if (state == 1) {
            int mapX1 = 0;
            int mapY1 = 0;
            int mapX2 = virtualWidth;
            int mapY2 = GameConfig.viewHeight;
            if (x > mapX1 && x < mapX2 + mapX1 && y > mapY1 && y < mapY2 + mapY1) {
                this.pointerStartX = x;
                this.pointerStartY = y;
                // a double tap toggles auto fire
                if (System.currentTimeMillis() - this.lastTapTime < 500L) {
                    if (autoFire) {
                        autoFire = false;
                    } else {
                        autoFire = true;
                    }
                }

                this.lastTapTime = System.currentTimeMillis();
                this.pointerUp = false;
            }

            int softKeyW = this.menu.softRightImage.getWidth();
            int softKeyH = this.menu.softRightImage.getHeight() / 2;
            int softKeyY = virtualHeight - softKeyH;
            if (x > 0 && x < softKeyW + 0 && y > softKeyY && y < softKeyY + softKeyH) {
                this.keyPressed(-6);
            }

            int rightX = virtualWidth - softKeyW;
            if (x > rightX && x < rightX + softKeyW && y > softKeyY && y < softKeyY + softKeyH) {
                this.keyPressed(-7);
            }

        } else if (state == 8) {
            // The exit word image is treated as a grid two cells wide and four tall; its bottom
            // row holds two buttons, where the left one sends -6 (leave) and the right one sends
            // -7 (resume).
            int buttonW = exitWordImage.getWidth() / 2;
            int buttonH = exitWordImage.getHeight() / 4;
            int buttonX = (virtualWidth - buttonW * 2) / 2;
            int buttonY = (GameConfig.viewHeight - buttonH * 4) / 2 + buttonH * 3;
            if (x > buttonX && x < buttonX + buttonW && y > buttonY && y < buttonY + buttonH) {
                this.keyPressed(-6);
            }

            int secondX = buttonX + buttonW;
            if (x > secondX && x < secondX + buttonW && y > buttonY && y < buttonY + buttonH) {
                this.keyPressed(-7);
            }
        } else if (state == 10) {
            // Tapping a bar cell sets the step to the cell's number: with barW 10 and barX 90, x
            // 115 gives (115 - 90 + 10) / 10 = 3. Taps left or right of the bar, at its height,
            // lower or raise the step by one.
            int barW = volumeImage.getWidth() / 2;
            int barH = volumeImage.getHeight();

            int barX = (virtualWidth - barW * 6) / 2;
            int barY = (virtualHeight - barH) / 2 + barH / 2;
            if (x > barX && x < barX + barW * 6 && y > barY && y < barY + barH) {
                volume = (x - barX + barW) / barW;
                if (music == null) {
                    music = new MidiMusic("/music.mid");
                }

                music.setVolume(volume * 100 / 6);
            }

            if (x < barX && y > barY && y < barY + barH) {
                this.keyPressed(-3);
            }

            if (x > barX + barW * 6 && y > barY && y < barY + barH) {
                this.keyPressed(-4);
            }

            int softKeyW = this.menu.softRightImage.getWidth();
            int softKeyH = this.menu.softRightImage.getHeight() / 2;
            int softKeyY = virtualHeight - softKeyH;
            if (x > 0 && x < softKeyW + 0 && y > softKeyY && y < softKeyY + softKeyH) {
                this.keyPressed(-6);
            }

            int rightX = virtualWidth - softKeyW;
            if (x > rightX && x < rightX + softKeyW && y > softKeyY && y < softKeyY + softKeyH) {
                this.keyPressed(-7);
            }
        } else if (state == 9) {
            // Both corners send keys in the ending, but keyPressed acts only on -7 there.
            int softKeyW = this.menu.softRightImage.getWidth();
            int softKeyH = this.menu.softRightImage.getHeight() / 2;
            int softKeyY = virtualHeight - softKeyH;
            if (x > 0 && x < softKeyW + 0 && y > softKeyY && y < softKeyY + softKeyH) {
                this.keyPressed(-6);
            }

            int rightX = virtualWidth - softKeyW;
            if (x > rightX && x < rightX + softKeyW && y > softKeyY && y < softKeyY + softKeyH) {
                this.keyPressed(-7);
            }
        } else {
            this.menu.onPointerPressed(x, y);
        }
    }

    /**
     * A drag inside the view picks the dominant axis from the press point, and it must exceed one
     * tank frame: frameWidth 16, press (100,100) and drag to (130,110) give dx 30, over 16 and
     * over 10, so right (3). Smaller drags stop swipe movement; drags outside the view keep the
     * last direction.
     */
    protected final void pointerDragged(int x, int y) {
        if (state == 1) {
            int mapX1 = 0;
            int mapY1 = 0;
            int mapX2 = virtualWidth;
            int mapY2 = GameConfig.viewHeight;
            if (x > mapX1 && x < mapX2 + mapX1 && y > mapY1 && y < mapY2 + mapY1) {
                if (x - this.pointerStartX > player.frameWidth && x - this.pointerStartX > Math.abs(y - this.pointerStartY))
                    this.swipeDirection = 3;
                else if (this.pointerStartX - x > player.frameWidth && this.pointerStartX - x > Math.abs(y - this.pointerStartY))
                    this.swipeDirection = 1;
                else if (y - this.pointerStartY > player.frameHeight && y - this.pointerStartY > Math.abs(x - this.pointerStartX))
                    this.swipeDirection = 2;
                else if (this.pointerStartY - y > player.frameHeight && this.pointerStartY - y > Math.abs(x - this.pointerStartX))
                    this.swipeDirection = 0;
                else
                    this.swipeDirection = -1;
            }
        } else {
            this.menu.onPointerDragged(y);
        }

    }

    /**
     * In play, a release more than 700 ms after the press fires once, and a quick release (under
     * 200 ms) that moved less than a frame clears the swipe. Every release ends the held-finger
     * firing in the loop.
     */
    protected final void pointerReleased(int x, int y) {
        if (state == 1) {
            int mapX1 = 0;
            int mapY1 = 0;
            int mapX2 = virtualWidth;
            int mapY2 = GameConfig.viewHeight;
            if (x > mapX1 && x < mapX2 + mapX1 && y > mapY1 && y < mapY2 + mapY1) {
                if (System.currentTimeMillis() - this.lastTapTime > 700L) {
                    player.fire();
                }

                if (System.currentTimeMillis() - this.lastTapTime < 200L && Math.abs(this.pointerStartX - x) < player.frameWidth && Math.abs(this.pointerStartY - y) < player.frameHeight) {
                    this.swipeDirection = -1;
                }
            }
        } else {
            this.menu.onPointerReleased();
        }

        this.pointerUp = true;
    }
}
