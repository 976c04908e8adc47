/*
 * Holds package-wide static settings and the about and story texts as plain non-final statics.
 * MenuScreen copies the values it needs into its own fields when it is constructed, so changing
 * them here afterwards does not reach a menu that already exists.
 */
package tank;

import javax.microedition.lcdui.Font;

public final class GameConstants {
	// Font
	static Font font = Font.getFont(0, 0, 8);
	/**
	 * MenuScreen reads tankStartX and tankStartY as its screen width and height, 176 by 208.
	 */
	static int tankStartX = 176;
	static int tankStartY = 208;
	static int cellWidth = 18;
	static int cellHeight = 18;
	static int boundsRight = 177;
	static int boundsBottom = 67;
	static int borderX = 179;
	static int borderY = 123;
	static int wallColor = 195;
	static int spacing = 55;
	static int maxHealth = 190;
	static int minSpeed = 0;
	static int gridSize = 8;
	/**
	 * MenuScreen uses maxItems as the width of the about and story text column, fireDelay as that
	 * column's visible height, and gridSize as the pixels moved per scroll step.
	 */
	static int maxItems = 100;
	static int fireDelay = 128;
	static int baseOffset = 0;
	/**
	 * MenuScreen reads screenX as the main menu item's y position and menuLineHeight as the y of
	 * each submenu title.
	 */
	static int screenX = 176;
	static int menuLineHeight = 28;
	/**
	 * MenuScreen uses scrollMargin as the number of fade-mask columns and scrollStep as the number
	 * of rows.
	 */
	static int scrollMargin = 19;
	static int scrollStep = 15;
	// Text content
	static String aboutText = "Generation Tank v1.0 EN\nMobile Game\nCopyright, 2010\nExample Studio Ltd\nwww.studio.example\nAll "
			+ "rights reserved.\nFor feedback: feedback@studio.example\n";
	static String storyText = "After two decades of peace and complacency, the Zjingonjun Clan has all but forgotten what war is. As a "
			+ "student of history, you have always been fascinated by the heroics of the Clan’s glorious past. You have tried to warn "
			+ "the elders about the need for the Clan to maintain the ability to defend itself. This has fallen on deaf ears. Now, as the "
			+ "enemy advances, you are the only one that knows how to work the tank in the Clan’s defense. As attack is the best form of "
			+ "defense, you shall take the battle to the enemy, and hopefully inspire a new generation of tank warriors.\nControls:\nLeft"
			+ " / 4 – moves Tank to the left\nRight / 6 – moves Tank to the right\nDown / 8 – moves Tank down\nUp / 2 – moves Tank"
			+ " up\nMiddle / 5 – Fire\n\nHold down Fire button - charges gun for power-up shot that can even break through walls.\nTake "
			+ "note of the health meter. Once health runs out, tank life ends. You will start game with 3 tank lives.  Collect items "
			+ "along the way to restore health, gain lives and other enhancements.\nItems\n<box> blast this box to review enhancements "
			+ "you can collect.\n<H> increase health\n<A> enhance fire power\n<S> enhance speed\n<L> temporarily invincible\n<T> "
			+ "additional life\n";
	static boolean debugMode = false;
	static int startLives = 10;
}
