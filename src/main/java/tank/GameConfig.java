/*
 * Holds the game's shared tuning values and display texts as package-level statics that other
 * classes read directly. MenuScreen copies several of them into its own fields when it is built,
 * so a value changed afterwards reaches only screens created later.
 */
package tank;

import javax.microedition.lcdui.Font;

final public class GameConfig {
    /**
     * Small system font that MenuScreen uses both to wrap the about and help texts and to draw
     * them, so wrap widths and line heights follow this font's metrics.
     */
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int screenWidth = 240;
    static int screenHeight = 299;
    static int tileWidth = 25;
    static int tileHeight = 25;
    static int colorMax = 255;
    static int healthX = 90;
    static int healthY = 257;
    static int iconX = 167;
    static int iconY = 281;
    static int livesX = 66;
    static int livesY = 278;
    static int scrollStart = -10;
    static int scrollStep = 8;
    /**
     * Width in pixels that the about and help texts are wrapped to and centred within; on the
     * 240-pixel screen the text column starts at x = (240 - 148) / 2 = 46.
     */
    static int textWidth = 148;
    static int viewHeight = 195;
    static int zero = 0;
    static int menuEntryY = 254;
    static int subTitleY = 40;
    /**
     * MenuScreen splits each logo into a grid of 19 columns by 15 rows of cells for its reveal
     * effect.
     */
    static int gridCols = 19;
    static int gridRows = 15;
    static String aboutText = "Generation Tank v1.0 EN\nMobile Game\nCopyright, 2010\nSample Studio Ltd\nwww.studio.example\nAll rights reserved." + "\nFor feedback: feedback@studio.example\n";
    static String helpText = "After two decades of peace and complacency, " + "the Zjingonjun Clan has all but forgotten what war is. " + "As a student of history, you have always been fascinated by the heroics of the Clan’s glorious past. " + "You have tried to warn the elders about the need for the Clan to maintain the ability to defend itself. " + "This has fallen on deaf ears. Now, as the enemy advances, you are the only one that knows how to work " + "the tank in the Clan’s defense. " + "As attack is the best form of defense, you shall take the battle to the enemy, and hopefully inspire " + "a new generation of tank warriors.\nControls:\n" + "Left / 4 – moves Tank to the left\nRight / 6 – moves Tank to the right\n" + "Down / 8 – moves Tank down\nUp / 2 – moves Tank up\n" + "Middle / 5 – Fire" + "\n\nHold down Fire button - charges gun for power-up shot that can even break through walls." + "\nTake note of the health meter. Once health runs out, tank life ends. " + "You will start game with 3 tank lives.  Collect items along the way to restore health, gain lives and other enhancements.\n" + "Items\n" + "<box> blast this box to review enhancements you can collect." + "\n<H> increase health" + "\n<A> enhance fire power" + "\n<S> enhance speed" + "\n<L> temporarily invincible" + "\n<T> additional life" + "\n";
    static boolean debugMode = false;
    static int sleepStep = 10;
}
