/*
 * Runs the title and menu flow as a state machine on screenState: two logos are revealed and
 * hidden cell by cell, a loading phase swaps image sets, and the main menu then leads to level
 * select, about, help and exit screens. update advances timed work each tick, and handleKey
 * changes state on key presses. paint, paintMenu and paintSoftKeys draw the background, the
 * content and the soft key labels for the current state, each setting its own clip. Level choice,
 * volume, unlock progress and resource loading are shared with GameScreen through its static fields.
 */
package tank;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

final public class MenuScreen {   
    private Image logo1Image;  
    private Image logo2Image;  
    private Image loadingImage;  
    private Image backImage;  
    private Image selectImage;  
    private Image mainBackImage;  
    /**
     * These four images stay loaded when a level starts, because the start path in update drops
     * only the other menu images; they are package-visible.
     */
    Image modeBackImage;  
    Image softRightImage;  
    Image softLeftImage;  
    Image menuStrImage;  
    private Image numImage;  
    private Image lockImage;  
    private Image exitImage;  
    private Image arrowImage;  
    private String aboutText = GameConfig.aboutText;  
    private String helpText = GameConfig.helpText;  
    /**
     * Wrapped lines of the about or help text, rebuilt from the full text each time one of those
     * screens is entered from the main menu.
     */
    private Vector lines = new Vector();  
    /**
     * Pixel offset into the text box; update keeps it between 0 and the wrapped text height minus
     * viewHeight, and entering about or help resets it to 0.
     */
    private int scrollY = GameConfig.scrollStart;  
    private int scrollStep = GameConfig.scrollStep;  
    private int textWidth = GameConfig.textWidth;  
    private int viewHeight = GameConfig.viewHeight;  
    private int screenWidth = GameConfig.screenWidth;  
    private int screenHeight = GameConfig.screenHeight;  
    /**
     * When true, the left and right soft key labels swap screen sides.
     */
    static boolean mirrored = false;  
    private static Font textFont = GameConfig.smallFont;  

    // 0: main menu, 1: level select, 2-6: sub screens, 11: in game, 20: loading, 21/22: logos
    private int screenState;  
    private int gridCols = GameConfig.gridCols;  
    private int gridRows = GameConfig.gridRows;  
    /**
     * One random value per logo cell; a cell stays covered while its value is above fadeLevel, so
     * cells appear at different steps of the fade.
     */
    private int[][] tiles = new int[gridRows][gridCols];  
    /**
     * Highlighted main menu entry, which doubles as the strip row to show and the state to enter;
     * left and right cycle it through 1, 4, 5 and 6.
     */
    private int menuEntry = 1;  
    private int menuEntryY = GameConfig.menuEntryY;  
    private int subTitleY = GameConfig.subTitleY;  
    /**
     * On level select, cursorIndex (1 to 5) and scrollOffset (0 to 4) always change together, so
     * cursorIndex - scrollOffset stays 1 and the chosen level is cursorIndex + (pageIndex - 1) *
     * 5, which gives levels 1 to 25 over pages 1 to 5.
     */
    private int cursorIndex = 1;  
    private int scrollOffset = 0;  
    private int pageIndex = 1;  
    private GameScreen game;

	/**
	 * Counts ticks spent in loading state 20; loading work is scheduled at ticks 1 and 5, and the
	 * state changes at frameLimit.
	 */
	private int frameCount = 0;  
    private int frameLimit = 25;  
    /**
     * Logo fade direction and step: fadeLevel climbs to 15, pauses, then falls to 0, where the
     * next logo or the loading phase begins.
     */
    private boolean growing = true;  
    private int fadeLevel = 1;  
    /**
     * Chooses what loading state 20 prepares: 0 reloads menu images and returns to the main menu,
     * 1 loads game resources and the chosen level; it stays -1 until a transition is requested.
     */
    int nextAction = -1;
    /**
     * Last pointer y on the about and help screens, or -1 while no drag is going on.
     */
    private int pointerY = -1;
    
    /**
     * Loads only the two logo images and seeds the reveal grid; the other menu images are loaded
     * once the first logo has faded out.
     */
    MenuScreen(GameScreen core) {
        this.game = core;
        this.logo1Image = Util.loadImage("/logo1.png");
        this.logo2Image = Util.loadImage("/logo2.png");

        for (int col = gridCols - 1; col >= 0 ; col--) {
            for (int row = gridRows - 1; row >= 0; row--) {
                this.tiles[row][col] = Util.randomInRange(0, 15);
            }
        }

        // Starting at state 21 makes update run the first logo's fade before anything else.
        this.screenState = 21;
    }

    /**
     * Draws the full-screen background for the current state; the logo and in-game states draw
     * nothing here, and the logos are drawn by paintMenu instead.
     */
    final void paint(Graphics graphics) {
    	GameScreen.setClip(graphics, 0, 0, this.screenWidth, this.screenHeight);

        switch (this.screenState) {
            case 0:
                GameScreen.drawImage(graphics, this.mainBackImage, 0, 0, 0);
                break;
            case 1:
                GameScreen.drawImage(graphics, this.modeBackImage, 0, 0, 0);
                break;
            case 11:
                break;
            case 21:
                break;
            case 22:
                break;
            case 20:
                graphics.setColor(0x3892d2);
                // The bar below grows with frameCount: on the 240 by 299 screen its third argument
                // is 53 + 5 * 240 * frameCount / 225, so it is 53 at tick 0 and 186 at tick 25;
                // multiplying before dividing keeps the integer steps even.
                GameScreen.setClip(graphics, 0, 0, this.screenWidth, this.screenHeight);
                // loading progress bar
                GameScreen.fillRect(graphics, this.screenWidth / 9, 3 * this.screenHeight / 7,
	                     2 * this.screenWidth / 9 + 5 * this.screenWidth * this.frameCount / (9
	                         * this.frameLimit), 4 * this.screenHeight / 7);
                // The loading image is drawn after the bar, so it lies on top of it.
                GameScreen.drawImage(graphics, this.loadingImage, 0, 0, 0);
                break;
            default:
                GameScreen.drawImage(graphics, this.backImage, 0, 0, 0);
        }
    }

    /**
     * Soft key images hold three equal rows, and nothing is drawn during the logos, loading or
     * play. The left label appears in states 2, 3 and 6, and the right label in states 1, 2, 4, 5
     * and 6.
     */
    final void paintSoftKeys(Graphics graphics) {
        if ((this.screenState != 21) && (this.screenState != 22) && (this.screenState != 20)
	            && (this.screenState != 11)) {
            int width = this.softRightImage.getWidth();
            int height = this.softRightImage.getHeight() / 3;
            int y = this.screenHeight - height;
            
            // With mirrored set, the left label moves to the right edge, and the right label below
            // moves to the left edge.
            int leftSoftX = MenuScreen.mirrored ? (this.screenWidth - width) : 0;
            GameScreen.setClip(graphics, leftSoftX, y, width, height);

            switch (this.screenState) {

                case 2 :
                case 3 :
                case 6 :
                    GameScreen.drawImage(graphics, this.softLeftImage, leftSoftX, y, 0);

                    break;
            }

            int rightSoftX = MenuScreen.mirrored ? 0 : (this.screenWidth - width);
            
            GameScreen.setClip(graphics, rightSoftX, y, width, height);

            switch (this.screenState) {

                case 1 :
                case 2 :
                case 4 :
                case 5 :
                case 6 :
                    // Drawing one row height higher makes the clip show the second row of the soft
                    // key image, while the left label shows the first.
                    GameScreen.drawImage(graphics, this.softRightImage, rightSoftX, y - height, 0);

                    break;
            }
        }
    }

    /**
     * Draws each state's foreground from sprite strips: menuStrImage holds 10 stacked text rows
     * and numImage 11 side-by-side glyphs. A row or glyph is picked by offsetting the whole image
     * behind a clip the size of one cell.
     */
    final void paintMenu(Graphics graphics) {
         
         switch (this.screenState) {
         
         case 0 :
         {
        	 int itemWidth = this.menuStrImage.getWidth();
             int itemHeight = this.menuStrImage.getHeight() / 10;
             int x = (screenWidth - itemWidth) / 2;
             int y = this.menuEntryY;

             GameScreen.setClip(graphics, x, y, itemWidth, itemHeight);
             // Shows row menuEntry - 1; for example, menuEntry 4 draws the strip 3 rows higher, so
             // its row index 3 falls inside the clip.
             GameScreen.drawImage(graphics, this.menuStrImage, x, y - itemHeight * (this.menuEntry - 1), 0);
             
             break;
         }
         case 1:
         {
             int itemHeight = this.selectImage.getHeight();
             int itemWidth = this.selectImage.getWidth();
             int rowHeight = this.menuStrImage.getHeight() / 10;
             int selX = (screenWidth - itemWidth) / 2;
             // The shift binds looser than the subtractions, so this is H/2 + 2 * scrollOffset *
             // rowHeight, minus half the highlight's extra height. Level rows start at H/2 and are
             // two row heights apart, so scrollOffset 2 centres the highlight on the third row.
             int selY = screenHeight / 2 + (cursorIndex - (cursorIndex - scrollOffset) << 1) * rowHeight
                            - (itemHeight - rowHeight) / 2;

             GameScreen.setClip(graphics, selX, selY, itemWidth, itemHeight);
             GameScreen.drawImage(graphics, this.selectImage, selX, selY, 0);

             // The title width plus three digit cells; row index 8 of the strip is the title, and
             // the page digit sits one cell past it.
             itemWidth = this.menuStrImage.getWidth() + this.numImage.getWidth() * 3 / 11;
             int x = (screenWidth - itemWidth) / 2;
             int modeY = screenHeight / 2 - rowHeight * 2;

             GameScreen.setClip(graphics, x, modeY, itemWidth, rowHeight);
             GameScreen.drawImage(graphics, this.menuStrImage, x, modeY - rowHeight * 8, 0);

             // page number
             int digitW = this.numImage.getWidth() / 11;
             int digitH = this.numImage.getHeight();
             GameScreen.setClip(graphics, x + digitW + this.menuStrImage.getWidth(), modeY, digitW, digitH);
             // Shifting numImage left by pageIndex cells brings glyph index pageIndex into the
             // clip; page 3 shows glyph index 3.
             GameScreen.drawImage(graphics, this.numImage, x + digitW + this.menuStrImage.getWidth()
                              - this.pageIndex * digitW, modeY, 0);

             // The arrow image has two halves. The left half is clipped in just left of the title,
             // and the right half shows past the page digits because the image is drawn one
             // half-width left of its clip.
             int im = this.arrowImage.getWidth() / 2;
             this.arrowImage.getHeight();

             x -= im;
             GameScreen.setClip(graphics, x, modeY, im, this.arrowImage.getHeight());
             GameScreen.drawImage(graphics, this.arrowImage, x, modeY, 0);

             x += im + this.menuStrImage.getWidth() + 3 * this.numImage.getWidth() / 11;
             GameScreen.setClip(graphics, x, modeY, im, this.arrowImage.getHeight());
             GameScreen.drawImage(graphics, this.arrowImage, x - im, modeY, 0);

             itemWidth = this.menuStrImage.getWidth() + 4 * this.numImage.getWidth() / 11
	                     + this.lockImage.getWidth();
             selX = (screenWidth - itemWidth) / 2;
             rowHeight = this.menuStrImage.getHeight() / 10;
             // Level rows start two row heights below the title and use row index 9 of the strip
             // as their label.
             selY = modeY + rowHeight * 2;

             for (int i = 0; i < 5; i++) {
                 if (this.cursorIndex + i - this.scrollOffset > 25) {
                     break;
                 }

                 GameScreen.setClip(graphics, selX, selY, itemWidth, rowHeight);
                 GameScreen.drawImage(graphics, this.menuStrImage, selX, selY - rowHeight * 9, 0);

                 int numW = this.numImage.getWidth() / 11;
                 int numH = this.numImage.getHeight();
                 int numX = selX + (this.menuStrImage.getWidth() + numW);

                 GameScreen.setClip(graphics, numX, selY, numW, numH);
                 // Tens digit of the row's level: page 5, row i = 2 gives 1 + 20 + 2 = 23, so
                 // glyph index 2 here and 23 % 10 = 3 for the ones digit below.
                 GameScreen.drawImage(graphics, this.numImage, numX - numW * ((this.cursorIndex + ((this
                         .pageIndex - 1) * 5) + i - this.scrollOffset) / 10), selY, 0);

                 numX += numW;
                 GameScreen.setClip(graphics, numX, selY, numW, numH);
                 GameScreen.drawImage(graphics, this.numImage, numX - numW * ((this.cursorIndex + ((this
                         .pageIndex - 1) * 5) + i - this.scrollOffset) % 10), selY, 0);

                 // levels beyond the unlocked one get a lock icon
                 if (this.cursorIndex + ((this.pageIndex - 1) * 5) + i - this.scrollOffset > GameScreen.score
	                             + 1) {
                     // The lock sits two cells past the ones digit, which leaves one empty cell
                     // between them.
                     numX += 2 * numW;
                     numH = this.lockImage.getHeight();
                     GameScreen.setClip(graphics, numX, selY, this.lockImage.getWidth(), numH);
                     GameScreen.drawImage(graphics, this.lockImage, numX, selY, 0);
                 }

                 itemWidth = this.menuStrImage.getWidth() + 4 * this.numImage.getWidth() / 11
                         + this.lockImage.getWidth();
                 selX = (screenWidth - itemWidth) / 2;
                 rowHeight = this.menuStrImage.getHeight() / 10;
                 // Each level row is two row heights below the previous one, the same step the
                 // highlight uses.
                 selY += rowHeight * 2;
             }

             break;
         }

         case 2 :
         case 3 :
         case 4 :
         case 5 :
         case 6 :
         {
        	 int itemWidth = this.menuStrImage.getWidth();
             int itemHeight = this.menuStrImage.getHeight() / 10;
             int x = (screenWidth - itemWidth) / 2;
             int y = this.subTitleY;

             GameScreen.setClip(graphics, x, y, itemWidth, itemHeight);
             // Sub-screen titles use strip row screenState - 1, so state 4 shows row index 3, the
             // same row the main menu showed for that entry.
             GameScreen.drawImage(graphics, this.menuStrImage, x, y - itemHeight * (this.screenState - 1), 0);
             switch (this.screenState) {
                 case 2 :
                 case 3 :
                 {
                     break;
                 }
                 case 4 :
                 case 5 :
                 {
                     // The text column is centred on screen and starts two title rows below the
                     // title; the clip to viewHeight cuts off scrolled lines outside the box.
                     x = (screenWidth - textWidth) / 2;
                     y +=  (menuStrImage.getHeight() / 10 << 1);
                     
                     int rowH = textFont.getHeight();
                     
                     GameScreen.setClip(graphics, 0, y, screenWidth, viewHeight);
                     
                     graphics.setColor(0xffffff);
                     graphics.setFont(textFont);

                     // Lines start scrollY pixels above the top of the box, and each line is
                     // centred within textWidth.
                     int objY = y - scrollY;
                     int currentY = objY;
     
                     for (int i = 0; i < lines.size(); i++) {
                         String line = (String) lines.elementAt(i);
     
                         Util.drawOutlinedText(line, x + ((textWidth - textFont.stringWidth(line)) / 2),
                                    currentY, 0, graphics);
                         currentY += rowH;
                     }
                     
                     break;
                 }
                 case 6 :
                 {
                     int exitW = this.exitImage.getWidth();
                     int exitH = this.exitImage.getHeight();
                     int exitX = (screenWidth - exitW) / 2;
                     int exitY = (screenHeight - exitH) / 2;

                     GameScreen.setClip(graphics, exitX, exitY, exitW, exitH);
                     GameScreen.drawImage(graphics, this.exitImage, exitX, exitY, 0);

                	break;
                 }
             
             }
             
             break;
         }
         case 20:
         {
        	 break;
         }
         case 21:
         {        	
             // The screen is filled white and the logo drawn; cells that are still hidden are then
             // painted over in the same white.
             graphics.setColor(255, 255, 255);
             GameScreen.fillRect(graphics, 0, 0, screenWidth, screenHeight);
             int logoX = (screenWidth - logo1Image.getWidth()) / 2;
             int logoY = (screenHeight - logo1Image.getHeight()) / 2;
             GameScreen.drawImage(graphics, this.logo1Image, logoX, logoY, 0);

             // cover the tiles that are not yet revealed
             for (int col = this.gridCols - 1; col >= 0; col--) {
                 for (int row = this.gridRows - 1; row >= 0; row--) {
                     if (tiles[row][col] > fadeLevel) {
                         // Cell edges use col * width / 19, multiplying first, so rounding does
                         // not build up across the row. Each cell is one pixel wider and taller to
                         // close gaps left by integer division.
                         GameScreen.fillRect(graphics, logoX + ((col * logo1Image.getWidth()) / (gridCols )),
                                           logoY + ((row * logo1Image.getHeight()) / (gridRows )),
                                           (logo1Image.getWidth() / (gridCols )) + 1,
                                           (logo1Image.getHeight() / (gridRows )) + 1);
                     }
                 }
             }

        	 break;
         }
         case 22:
         {
        	 // Same reveal as state 21, applied to the second logo.
        	 graphics.setColor(255, 255, 255);
             GameScreen.fillRect(graphics, 0, 0, screenWidth, screenHeight);
             int logoX = (screenWidth - logo2Image.getWidth()) / 2;
             int logoY = (screenHeight - logo2Image.getHeight()) / 2;
             GameScreen.drawImage(graphics, this.logo2Image, logoX, logoY, 0);

             for (int col = this.gridCols - 1; col >= 0; col--) {
                 for (int row = this.gridRows - 1; row >= 0; row--) {
                     if (tiles[row][col] > fadeLevel) {
                         GameScreen.fillRect(graphics, logoX + ((col * logo2Image.getWidth()) / (gridCols )),
                                           logoY + ((row * logo2Image.getHeight()) / (gridRows )),
                                           (logo2Image.getWidth() / (gridCols )) + 1,
                                           (logo2Image.getHeight() / (gridRows )) + 1);
                     }
                 }
             }

        	 break;
         }
         }
    }

    /**
     * Acts on single key presses by state; positive keys are Canvas number-key codes, and the
     * negative ones are device key codes compared as given. Keys not listed for a state do
     * nothing.
     */
    final void handleKey(int key) {
        switch (this.screenState) {
            case 2 :
            {
                switch (key) {
                    case -6 :
                    case -5 :
                    case Canvas.KEY_NUM5 :
                    case -3 :
                    case Canvas.KEY_NUM4 :
                        return;
                    case -7 :
                        // -7 goes back to the main menu; the other listed keys are consumed with
                        // no effect.
                        this.screenState = 0;

                        return;

                }

                return;
            }
            case 3 :
            {
                switch (key) {
                    case Canvas.KEY_NUM6 :
                    case -4 : {
                        // Volume stays within 0 to 6, and update maps it to the player as volume *
                        // 100 / 6, so 3 gives 50.
                        GameScreen.volume++;

                        if (GameScreen.volume > 6) {
                            GameScreen.volume = 6;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM4 :
                    case -3 : {
                        GameScreen.volume--;

                        if (GameScreen.volume < 0) {
                            GameScreen.volume = 0;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM5 :
                    case -5 :
                    case -7 :
                    case -6 :
                        this.screenState = 0;

                        return;

                }

                return;
            }
            case 4 :
            case 5 : {
                switch (key) {
                    case -7 :
                        this.screenState = 0;

                        return;

                }

                return;
            }
            case 6 : {
                switch (key) {
                    case -7 :
                        this.screenState = 0;

                        return;
                    case -6 :
                        ((MIDlet) GameMidlet.instance).notifyDestroyed();
                    return;

                }

                return;
            }
            case 1 : {
                switch (key) {
                    case Canvas.KEY_NUM6 :
                    case -4 : {
                        // Pages wrap around: right from page 5 goes to 1, and left from page 1
                        // goes to 5.
                        this.pageIndex++;

                        if (this.pageIndex == 6) {
                            this.pageIndex = 1;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM4 :
                    case -3 : {
                        this.pageIndex--;

                        if (this.pageIndex == 0) {
                            this.pageIndex = 5;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM8 :
                    case -2 : {
                        // Down stops at the fifth row; cursorIndex and scrollOffset step together,
                        // so their difference stays 1.
                        if (this.cursorIndex < 5) {
                            this.cursorIndex++;

                            if (this.scrollOffset < 4) {
                                this.scrollOffset++;
                            }
                        }

                        return;
                    }
                    case Canvas.KEY_NUM2 :
                    case -1 : {
                        if (this.cursorIndex > 1) {
                            this.cursorIndex--;
                        }

                        if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM5 :
                    case -6 :
                    case -5 : {
                        // only unlocked levels can be started
                        if (this.cursorIndex + (this.pageIndex - 1) * 5 <= GameScreen.score + 1) {
                            // The level is stored before startTransition so the loading phase can
                            // load it at tick 5; nextAction 1 makes loading fetch game resources
                            // and start play.
                            GameScreen.gameOver = false;
                            GameScreen.stage = this.cursorIndex + (this.pageIndex - 1) * 5;
                            this.nextAction = 1;

                            startTransition();
                        }

                        return;
                    }
                    case -7 :
                        this.screenState = 0;

                        return;

                }

                return;
            }
            case 0 : {
                switch (key) {
                    case -7 :
                        switch (this.screenState) {
                            case 4 :
                            case 5 :
                            case 6 :
                                this.screenState = 0;
                        }

                        return;
                    case -6 :
                        if (this.screenState == 6) {
                            ((MIDlet) GameMidlet.instance).notifyDestroyed();
                        }

                        return;
                    case Canvas.KEY_NUM6 :
                    case -4 :
                        // Right steps 1 to 4 to 5 to 6 and back to 1, left does the reverse, and
                        // both skip 2 and 3.
                        this.menuEntry++;

                        if (this.menuEntry == 2) {
                            this.menuEntry = 4;
                        }

                        if (this.menuEntry == 7) {
                            this.menuEntry = 1;
                        }

                        return;
                    case Canvas.KEY_NUM4 :
                    case -3 :
                    	this.menuEntry--;

                        if (this.menuEntry == 3) {
                            this.menuEntry = 1;
                        }

                        if (this.menuEntry == 0) {
                            this.menuEntry = 6;
                        }
                    	 return;
                    	 
                    case Canvas.KEY_NUM5 :
                    case -5 :
                    	// Select enters the highlighted state; about and help wrap their text to
                    	// textWidth with " " as the separator and rewind the scroll.
                    	this.screenState = this.menuEntry;

                        if (this.screenState == 4) {
                            this.lines = Util.wrapText(this.aboutText, textFont, textWidth, " ");
                            this.scrollY = 0;
                        } else if (this.screenState == 5) {
                            this.lines = Util.wrapText(this.helpText, textFont, textWidth, " ");
                            this.scrollY = 0;
                        }
                        
                        return;
                }

                return;
            }
        }
    }

    /**
     * Runs once per tick with actor as a bit mask tested against the up and down pressed flags.
     * Depending on the state, it scrolls the about or help text, steps the loading phase, or
     * advances the logo fade.
     */
    final void update(int actor) {
        if ((this.screenState == 4) || (this.screenState == 5)) {
            if ((actor & GameCanvas.UP_PRESSED) != 0) {
                this.scrollY -= this.scrollStep;

                if (this.scrollY < 0) {
                    this.scrollY = 0;
                }
            }

            if ((actor & GameCanvas.DOWN_PRESSED) != 0) {
                this.scrollY += this.scrollStep;

                // The limit is the wrapped text height minus the box height: text 420 pixels tall
                // in the 195-pixel box stops at 225. Text shorter than the box makes the limit
                // negative, so the offset falls back to 0.
                if (this.scrollY > (this.lines.size() * textFont.getHeight() - this.viewHeight)) {
                    if (this.lines.size() * textFont.getHeight() > this.viewHeight) {
                        this.scrollY = this.lines.size() * textFont.getHeight() - this.viewHeight;

                        return;
                    }

                    this.scrollY = 0;
                }
            }

            return;
        }

        if (this.screenState == 20) {
            // Heavy work is spread over ticks: tick 1 swaps image sets, tick 5 builds the tank and
            // loads the level, and tick frameLimit hands over to the next state.
            this.frameCount++;

            if (this.frameCount == 1) {
                if (this.nextAction == 1) {
                    // Starting play drops the menu-only images and collects garbage before loading
                    // game resources, which makes room before the new set arrives.
                    this.mainBackImage = (this.exitImage = (this.numImage = (this.lockImage =
						(this.backImage = (this.selectImage =
								(this.arrowImage = null))))));
                    GameScreen.collectGarbage();
                    GameScreen.loadImages();
                    
                } else if (this.nextAction == 0) {
                    // Returning to the menu frees the game resources first, then reloads the menu
                    // images.
                    GameScreen.releaseImages();
                	loadImages();
                }

            }

            if (this.frameCount == 5) {
                if (this.nextAction == 1) { // playgame
                     // A new tank with 3 lives is made before the level loads.
                     GameScreen.player = new StatusBar(GameScreen.heroImage);
                     StatusBar.lives = 3;
                     new LevelData().loadLevel(GameScreen.stage);
                } 
            } 

            if (this.frameCount == this.frameLimit) {
                if (this.nextAction == 1) {
                    // Play is handed to GameScreen by setting its state to 1; music is created
                    // only once and reused, and its volume is set after play starts.
                    GameScreen.state = 1;
                    this.screenState = 11;

                    if (GameScreen.music == null) {
                        GameScreen.music = new MidiMusic("/music.mid");
                    }

                    GameScreen.music.play();
                    GameScreen.music.setVolume(GameScreen.volume * 100 / 6);
                } 

                this.screenState = this.nextAction;
                this.frameCount = 0;
            }

            return;
        }

        // logo reveal and fade
        if ((this.screenState == 21) || (this.screenState == 22)) {        
            // At 15 the logo is fully shown; the sleep holds it for 1.2 seconds, blocking the
            // calling thread, and then the fade reverses.
            if (this.fadeLevel == 15) {
            	Util.sleepFor(1200L);
                this.growing = false;
            } else if (this.fadeLevel == 0) {
                this.growing = true;
            }

            if (this.growing) {
                this.fadeLevel++;
            } else {
                this.fadeLevel--;
            }

            // At 0 the logo is fully covered again; fadeLevel is left at 0, so the next tick turns
            // growing back on for the second logo.
            if (this.fadeLevel == 0) {
                switch (this.screenState) {
                    case 21 :
                    {   
                    	// The first logo is dropped and the menu images are loaded before the
                    	// second logo shows.
                    	this.logo1Image = null;
						loadImages();
						this.screenState = 22;
                        break;
                    }
                    case 22 :
                    {
                    	// After the second logo, loading with nextAction 0 leads to the main menu.
                    	// Setting nextAction after startTransition still works because tick 1 runs
                    	// on a later update.
                    	startTransition();
                        this.nextAction = 0;
                        this.logo2Image = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Taps act through handleKey on the areas that paintMenu and paintSoftKeys draw: the soft key
     * labels shown in this state, the main menu entry and the sides of it, the level select page
     * arrows and level rows. Logos, loading and play take no taps.
     */
    final void onPointerPressed(int x, int y) {
        if (this.screenState > 6) {
            return;
        }
        this.pointerY = y;
        int width = this.softRightImage.getWidth();
        int rowHeight = this.menuStrImage.getHeight() / 10;
        if (y >= this.screenHeight - this.softRightImage.getHeight() / 3) {
            int leftSoftX = MenuScreen.mirrored ? (this.screenWidth - width) : 0;
            int rightSoftX = MenuScreen.mirrored ? 0 : (this.screenWidth - width);
            if (x >= leftSoftX && x < leftSoftX + width
                    && (this.screenState == 2 || this.screenState == 3 || this.screenState == 6)) {
                handleKey(-6);
            } else if (x >= rightSoftX && x < rightSoftX + width && this.screenState != 0 && this.screenState != 3) {
                handleKey(-7);
            }
        } else if (this.screenState == 0 && y >= this.menuEntryY && y < this.menuEntryY + rowHeight) {
            int itemX = (this.screenWidth - this.menuStrImage.getWidth()) / 2;
            handleKey(x < itemX ? -3 : (x >= itemX + this.menuStrImage.getWidth() ? -4 : -5));
        } else if (this.screenState == 1) {
            int itemWidth = this.menuStrImage.getWidth() + this.numImage.getWidth() * 3 / 11;
            int titleX = (this.screenWidth - itemWidth) / 2;
            int modeY = this.screenHeight / 2 - rowHeight * 2;
            int arrowW = this.arrowImage.getWidth() / 2;
            int rowWidth = this.menuStrImage.getWidth() + 4 * this.numImage.getWidth() / 11 + this.lockImage.getWidth();
            int row = (y - this.screenHeight / 2) / (rowHeight * 2);
            boolean arrowRow = y >= modeY && y < modeY + this.arrowImage.getHeight();
            if (arrowRow && x >= titleX - arrowW && x < titleX) {
                handleKey(-3);
            } else if (arrowRow && x >= titleX + itemWidth && x < titleX + itemWidth + arrowW) {
                handleKey(-4);
            } else if (y >= this.screenHeight / 2 && row < 5 && (y - this.screenHeight / 2) % (rowHeight * 2) < rowHeight
                    && Math.abs(2 * x - this.screenWidth) < rowWidth) {
                // Moves the highlight to the tapped row as up and down do, then starts it as fire does.
                while (this.cursorIndex > row + 1) {
                    handleKey(-1);
                }
                while (this.cursorIndex < row + 1) {
                    handleKey(-2);
                }
                handleKey(-5);
            }
        }
    }

    /**
     * On about and help, each scrollStep pixels of drag scroll the text one step through update,
     * within the same bounds as the up and down keys.
     */
    final void onPointerDragged(int y) {
        if ((this.screenState != 4 && this.screenState != 5) || this.pointerY == -1) {
            return;
        }
        while (this.pointerY - y >= this.scrollStep) {
            update(GameCanvas.DOWN_PRESSED);
            this.pointerY -= this.scrollStep;
        }
        while (y - this.pointerY >= this.scrollStep) {
            update(GameCanvas.UP_PRESSED);
            this.pointerY += this.scrollStep;
        }
    }

    final void onPointerReleased() {
        this.pointerY = -1;
    }

    /**
     * Loads every menu image used by the paint methods and then collects garbage; it runs after
     * the first logo and again when returning from a game.
     */
    private void loadImages() {
        this.arrowImage = Util.loadImage("/arrow.png");
        this.modeBackImage = Util.loadImage("/modeback.png");
        this.numImage = Util.loadImage("/num.png");
        this.lockImage = Util.loadImage("/lock.png");
        this.loadingImage = Util.loadImage("/loading.png");
        this.backImage = Util.loadImage("/back.png");
        this.selectImage = Util.loadImage("/select.png");
    	mainBackImage = Util.loadImage("/mainback.png");
        
        
        this.softLeftImage = Util.loadImage("/softL.png");
        this.softRightImage = Util.loadImage("/softR.png");
        this.menuStrImage = Util.loadImage("/menuStr.png");
        Util.loadImage("/gameStr.png");
        this.exitImage = Util.loadImage("/exit.png");
        GameScreen.collectGarbage();
    }
    
    /**
     * Enters the loading state at tick 0; callers set nextAction to choose what loading does, no
     * later than the next update.
     */
    final void startTransition() {
        long startTime;

        startTime = System.currentTimeMillis();

        this.frameCount = 0;
        this.screenState = 20;
    }
}
