/*
 * Keeps a grid of tile numbers read from a little-endian resource, draws it from one tile image,
 * and holds the scroll offset. loadMap adds 1 to each stored value, and the constructor then makes
 * every value below 6 negative by subtracting 6; drawTile draws such values as tile 16 and
 * Bullet.hitTile adds 6 back. drawScrolled first moves the offsets to follow GameScreen.player and
 * draws all tiles outside group F; drawMap reuses those offsets to draw the group F tiles, so it
 * has to come after drawScrolled. Bullet reads offsetX and offsetY to place its drawing and
 * changes tiles through setTile.
 */
package tank;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map loaded from a .MAP resource. Scrolling is done by
 * updating offsetX and offsetY values.
 */
public final class TileMap {

	/**
	 * Tiles lie left to right, top to bottom, tilesPerRow to a row.
	 */
	private Image			tileImage;
	private int				tileWidth, tileHeight, tilesPerRow;
	/**
	 * Screen position of the map's top-left corner: 0 or less when the map is larger than the
	 * view, a positive centring margin when it is smaller.
	 */
	int						offsetX, offsetY;
	private int				rowCount, colCount;
	/**
	 * Indexed [row][column].
	 */
	private int[][]	map;
	/**
	 * Pixels moved per frame while following the player, e.g. 24 on a 240-pixel screen.
	 */
	private int				scrollStep	= GameConfig.screenWidth / 10;

	public TileMap(Image tileImage, int width, int height, int mapNumber) {
		tileHeight = height;
		this.tileImage = tileImage;
		tileWidth = width;
		tilesPerRow = tileImage.getWidth() / width;
		this.map = loadMap("/mapRes/" + mapNumber + ".MAP");
		for (int r = 0; r < this.map.length; r++) {
			for (int c = 0; c < this.map[r].length; c++) {
				// E.g. a stored 4 becomes 5 in loadMap and -1 here, while a stored 5 becomes 6 and
				// stays.
				if (this.map[r][c] < 6) {
					this.map[r][c] -= 6;
				}
			}
		}
		// Column count is taken from the first row, so all rows are assumed equal in length.
		this.rowCount = this.map.length;
		this.colCount = this.map[0].length;
	}

	/**
	 * Fills the screen black, scrolls the map to follow the player and
	 * draws every tile that is not in group F.
	 * 
	 * @param g
	 * @param screenWidth
	 * @param screenHeight
	 */
	public final void drawScrolled(Graphics g, final int screenWidth,
			final int screenHeight) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// fill everything with black.
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// A map narrower than the screen is centred and never scrolled sideways.
		if (this.getPixelWidth() < screenWidth) {
			offsetX = (screenWidth - this.getPixelWidth()) / 2;
		} else {
			// While GameScreen.state is 9 the offset is only clamped, not moved.
			if (GameScreen.state != 9) {
				// Going left keeps the player near two-thirds of the width, so more map shows
				// ahead; going right keeps the player near one-third. The snaps stop a step from
				// overshooting. E.g. width 240, going left at screen x 100: offsetX rises by 24,
				// and if that puts the player past 160 it is set so the player sits at 160.
				switch (GameScreen.player.direction) {
				case 0: // up
				case 2: // down
					if (GameScreen.player.x + offsetX < screenWidth / 3
							&& offsetX < 0)
						offsetX += scrollStep;
					if (GameScreen.player.x + offsetX > screenWidth * 2 / 3
							&& offsetX > GameConfig.screenWidth - getPixelWidth())
						offsetX -= scrollStep;
					break;
				case 1: // left
					if (GameScreen.player.x + offsetX < screenWidth * 2 / 3
							&& offsetX < 0) {
						offsetX += scrollStep;
						if (GameScreen.player.x + offsetX > screenWidth * 2 / 3)
							offsetX = (screenWidth * 2) / 3
									- GameScreen.player.x;
					}
					if (GameScreen.player.x + offsetX > screenWidth * 2 / 3
							&& offsetX > GameConfig.screenWidth - getPixelWidth()) {
						offsetX -= scrollStep;
						if (GameScreen.player.x + offsetX < screenWidth * 2 / 3)
							offsetX = (screenWidth * 2) / 3
									- GameScreen.player.x;
					}
					break;
				case 3: // right
					if (GameScreen.player.x + offsetX < screenWidth / 3
							&& offsetX < 0) {
						offsetX += scrollStep;
						if (GameScreen.player.x + offsetX > screenWidth / 3)
							offsetX = screenWidth / 3 - GameScreen.player.x;
					}
					if (GameScreen.player.x + offsetX > screenWidth / 3
							&& offsetX > GameConfig.screenWidth - getPixelWidth()) {
						offsetX -= scrollStep;
						if (GameScreen.player.x + offsetX < screenWidth / 3)
							offsetX = screenWidth / 3 - GameScreen.player.x;
					}
					break;
				}
			}

			// Keeps offsetX between screenWidth - pixelWidth and 0, so no space shows past the map
			// edges.
			if (offsetX > 0)
				offsetX = 0;
			if (offsetX < GameConfig.screenWidth - getPixelWidth())
				offsetX = GameConfig.screenWidth - getPixelWidth();
		}
		// restrict viewable map to viewHeight pixels.
		if (this.getPixelHeight() < screenHeight) {
			offsetY = (screenHeight - this.getPixelHeight()) / 2;
		} else {
			// Same scheme as horizontal, bounded by viewHeight: going up holds the player near
			// two-thirds, going down near one-third, and sideways movement only scrolls outside
			// the middle third.
			switch (GameScreen.player.direction) {
			case 0: // up
				if (GameScreen.player.y + offsetY < GameConfig.viewHeight * 2 / 3
						&& offsetY < 0) {
					offsetY += scrollStep;
					if (GameScreen.player.y + offsetY > GameConfig.viewHeight * 2 / 3)
						offsetY = (GameConfig.viewHeight * 2) / 3
								- GameScreen.player.y;
				}
				if (GameScreen.player.y + offsetY > GameConfig.viewHeight * 2 / 3
						&& offsetY > GameConfig.viewHeight - getPixelHeight()) {
					offsetY -= scrollStep;
					if (GameScreen.player.y + offsetY < (GameConfig.viewHeight * 2) / 3)
						offsetY = (GameConfig.viewHeight * 2) / 3
								- GameScreen.player.y;
				}
				break;
			case 1: // left
			case 3: // right
				if (GameScreen.player.y + offsetY < GameConfig.viewHeight / 3
						&& offsetY < 0)
					offsetY += scrollStep;
				if (GameScreen.player.y + offsetY > GameConfig.viewHeight * 2 / 3
						&& offsetY > GameConfig.viewHeight - getPixelHeight())
					offsetY -= scrollStep;
				break;
			case 2: // down
				if (GameScreen.player.y + offsetY < GameConfig.viewHeight / 3
						&& offsetY < 0) {
					offsetY += scrollStep;
					if (GameScreen.player.y + offsetY > GameConfig.viewHeight / 3)
						offsetY = GameConfig.viewHeight / 3
								- GameScreen.player.y;
				}
				if (GameScreen.player.y + offsetY > GameConfig.viewHeight / 3
						&& offsetY > GameConfig.viewHeight - getPixelHeight()) {
					offsetY -= scrollStep;
					if (GameScreen.player.y + offsetY < GameConfig.viewHeight / 3)
						offsetY = GameConfig.viewHeight / 3
								- GameScreen.player.y;
				}
				break;
			}
			if (offsetY > 0)
				offsetY = 0;
			if (offsetY < GameConfig.viewHeight - getPixelHeight())
				offsetY = GameConfig.viewHeight - getPixelHeight();
		}
		// map is indexed by [rowCount][colCount]
		int firstRow = -offsetY / tileHeight;
		// First visible cell from the negated offset, e.g. offsetY -40 with tile height 16 gives
		// row 2 drawn at y = -8. Centring offsets give negatives, which are clamped to 0.
		int firstCol = -offsetX / tileWidth;
		if (firstRow < 0)
			firstRow = 0;
		if (firstCol < 0)
			firstCol = 0;

		// Render only tiles that can be seen by the camera.
		int cx = offsetX + firstCol * tileWidth;
		int cy = offsetY + firstRow * tileHeight;
		// Rows and columns stop once drawing has passed the screen edge.
		for (int row = firstRow; row < rowCount; row++) {
			if (cy > screenHeight)
				break;
			for (int col = firstCol; col < colCount; col++) {
				if (cx > screenWidth)
					break;
				// tiles of group F are drawn on top by drawMap
				if (!Util.containsValue(map[row][col],
						LevelData.tileGroupF)) {
					drawTile(tileImage, g, cx, cy, map[row][col]);
				}
				cx += tileWidth;
			}
			cx = offsetX + firstCol * tileWidth;
			cy += tileHeight;
		}
	}

	private void drawTile(Image tileImage, Graphics g, int x, int y,
			final int tileNo) {
		// Negative values are drawn as tile 16.
		if (tileNo < 0) {
			drawTile(tileImage, g, x, y, 1 + 15);
			return;
		}
		// tile 0 is drawn black
		if (tileNo == 0) {
			g.setClip(x, y, tileWidth, tileHeight);
			g.setColor(0x000000);
			g.fillRect(x, y, tileWidth, tileHeight);

		} else {
			// Tile numbers start at 1: with 8 tiles per row, tile 10 sits at row 1, column 1, and
			// the image is shifted so that cell falls in the clip.
			int tileRow = (tileNo - 1) / tilesPerRow;
			int tileColumn = (tileNo - 1) % tilesPerRow;
			g.setClip(x, y, tileWidth, tileHeight);
			g.drawImage(tileImage, x - tileColumn * tileWidth, y - tileRow
					* tileHeight, 0);
		}
	}

	/**
	 * Draws the visible tiles of group F.
	 * 
	 * @param g
	 */
	public final void drawMap(Graphics g) {
		// map is indexed by [rowCount][colCount]
		int firstRow = -offsetY / tileHeight;
		// Offsets are not changed here; rows are bounded by viewHeight rather than by a screen
		// height argument.
		int firstCol = -offsetX / tileWidth;
		if (firstRow < 0)
			firstRow = 0;
		if (firstCol < 0)
			firstCol = 0;

		// Render only tiles that can be seen by the camera.
		int cx = offsetX + firstCol * tileWidth;
		int cy = offsetY + firstRow * tileHeight;
		for (int row = firstRow; row < rowCount; row++) {
			if (cy > GameConfig.viewHeight)
				break;
			for (int col = firstCol; col < colCount; col++) {
				if (cx > GameConfig.screenWidth)
					break;

				if (Util.containsValue(map[row][col],
						LevelData.tileGroupF))
					drawTile(tileImage, g, cx, cy, map[row][col]);

				cx += tileWidth;
			}
			cx = offsetX + firstCol * tileWidth;
			cy += tileHeight;
		}
	}

	/**
	 * number of columns in map table.
	 * 
	 * @return
	 */
	public final int getColumns() {
		return colCount;
	}

	/**
	 * Cells outside the map read as -1.
	 */
	public final int getTile(int column, int row) {
		if ((row < 0) || (row >= rowCount) || (column < 0)
				|| (column >= colCount)) {
			return -1;
		} else
			return map[row][column];
	}

	/**
	 * Replaces the tile at column x, row y.
	 */
	public final void setTile(int x, int y, int tileNo) {
		// No bounds check: indices outside the map throw ArrayIndexOutOfBoundsException.
		this.map[y][x] = tileNo;
	}

	/**
	 * Adds deltas and clamps each offset to between the view size minus the map size and 0.
	 */
	public final void scroll(int left, int right) {
		// left==dx and right==dy
		this.offsetX += left;
		if (this.offsetX > 0)
			this.offsetX = 0;
		else if (this.offsetX < GameConfig.screenWidth - tileWidth
				* this.colCount)
			this.offsetX = GameConfig.screenWidth - tileWidth
					* this.colCount;

		this.offsetY += right;
		if (this.offsetY > 0)
			this.offsetY = 0;
		else if (this.offsetY < GameConfig.viewHeight - tileHeight
				* this.rowCount)
			this.offsetY = GameConfig.viewHeight - tileHeight * this.rowCount;
	}

	/**
	 * Same clamping as scroll, but with absolute positions.
	 */
	public final void setOffset(int left, int right) {
		// left==x and right==y
		this.offsetX = left;
		if (this.offsetX > 0)
			this.offsetX = 0;
		else if (this.offsetX < GameConfig.screenWidth - tileWidth
				* this.colCount)
			this.offsetX = GameConfig.screenWidth - tileWidth
					* this.colCount;

		this.offsetY = right;
		if (this.offsetY > 0)
			this.offsetY = 0;
		else if (this.offsetY < GameConfig.viewHeight - tileHeight
				* this.rowCount)
			this.offsetY = GameConfig.viewHeight - tileHeight * this.rowCount;
	}

	public final int getTileWidth() {
		return tileWidth;
	}

	public final int getTileHeight() {
		return tileHeight;
	}

	public final int getPixelWidth() {
		return colCount * tileWidth;
	}

	public final int getPixelHeight() {
		return rowCount * tileHeight;
	}

	public final int getRowCount() {
		return this.rowCount;
	}

	private int[][] loadMap(String filename1) {
		// open map
		InputStream is = "".getClass().getResourceAsStream(filename1);
		if (is == null) {
			System.out.println("can't load map " + filename1);
			return null;
		}
		// Layout is a column count, a row count, then one four-byte value per cell, row by row.
		int colCount = TileMap.readInt(is);
		int rowCount = TileMap.readInt(is);

		/**
		 * map is indexed by [rowCount][colCount]
		 */
		int[][] map = new int[rowCount][colCount];
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				map[row][col] = TileMap.readInt(is) + 1;
			}
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * read one little-endian int value from input stream
	 */
	private static int readInt(InputStream is) {
		// Builds the value least significant byte first: bytes 01 02 00 00 give 0x0201 = 513. At
		// end of stream read returns -1, which the mask turns into 255.
		int value = 0;
		try {
			value = (value = (value = (value = 0 | (is.read() & 0xff)) | (is
					.read() & 0xff) << 8) | (is.read() & 0xff) << 16)
					| (is.read() & 0xff) << 24;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}
}
