/*
 * Models shells fired in a straight line from a tank, and the fire blasts they leave behind. The
 * tank constructor appends each shell to a static doubly linked list (head, tail, count), which
 * head and next let callers walk. Each step uses advance, isOutOfBounds and collidesWithTile,
 * render while flying, animate after impact, and unlink to drop it. Impacts go through hitTile,
 * which reads and rewrites tiles of the shared GameScreen.map and can end the game. Tile 19, or
 * the (x, y) constructor, calls expandArea to set a blast rectangle and hurt tanks inside it,
 * which drawFlames later paints.
 */
package tank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bullet fired by a tank. Live bullets are kept in a linked list. A
 * bullet made with the (x, y) constructor only shows a flame blast at
 * that place.
 */
public class Bullet {

	/**
	 * Bullet image strips, one per direction.
	 */
	private static Image[]	bltImages		= new Image[4];
	/**
	 * Read from GameScreen.bulletImage when the class loads, and drawn whole for bullets whose
	 * phase is 0.
	 */
	private static Image	emptyImage		= GameScreen.bulletImage;
	/**
	 * Flame animation strip of 5 frames, shown where a bullet hit.
	 */
	private static Image	flameImage		= Util.loadImage("/flame.png");
	/**
	 * Three fire strips of three frames each, which animate picks at random for kind 1 blasts.
	 */
	private static Image	flame1Image		= Util.loadImage("/flame1.png"),
			flame2Image = Util.loadImage("/flame2.png"),
			flame3Image = Util.loadImage("/flame3.png");

	/**
	 * Null for blasts made by the (x, y) constructor; expandArea then checks only the player.
	 */
	GridSprite				owner;
	/*
	 * The sprite over flameImage shown by animate().
	 */
	private static Sprite	flameSprite;
	/**
	 * Number of linked bullets; unlink relies on it to tell whether this is the only one.
	 */
	static int				count			= 0;
	// linked list
	static Bullet			head;
	private static Bullet	tail;
	Bullet					next;
	private Bullet			prev;
	/**
	 * phase picks the picture: 0 draws emptyImage, otherwise frame phase - 1 of the direction's
	 * six-frame strip. level also decides how hard tiles are hit.
	 */
	int						pixelX, pixelY, width, height, level = 1, phase = 0;
	/**
	 * speed is pixels per advance, e.g. 8 when screenWidth is 240; range is the distance after
	 * which advance sets done.
	 */
	private int				speed			= GameConfig.screenWidth / 30,
			travelled = 0, range;
	int						direction;
	/**
	 * Set once the bullet leaves the map, uses up its range or stops at a tile; blast-only objects
	 * start done.
	 */
	boolean					done			= false;
	final boolean			charged;
	// the pixel coordinates near tile where a bullet collided
	int						worldX			= 999, worldY = 999;
	/**
	 * 0 means animate has not timed a frame yet.
	 */
	private long			lastFrameTime	= 0;
	// frame is part of a smoke/fire animation
	int						frame			= 0, kind = 1;
	// pixel bounds of the flame area around a blast
	private int				minX			= 0, maxX = 0, minY = 0, maxY = 0;

	/**
	 * Blast-only object: it is never linked into the list and count is unchanged, and expandArea
	 * runs at once, so nearby tanks are damaged on construction.
	 */
	Bullet(int x, int y) {
		direction = 0;
		range = 0;
		charged = false;
		// create an object for doing the flame around x, y
		done = true;
		expandArea(x, y);
	}

	/**
	 * 
	 * @param owner
	 *            the GridSprite owning this bullet
	 * @param kind
	 *            the bullet type, 0 to 3; higher types fly further
	 */
	Bullet(GridSprite owner, int kind, boolean charged) {
		// Firing time is stamped on the owner. Traced values: kind 3 gives phase 1, level 3; a
		// player kind 1 shot gives phase 1, level 3; a player kind 2 shot gives phase 2, level 4;
		// a player kind 0 shot becomes level 1/phase 1 for GameScreen.player, else level 2/phase
		// 2. Other kind 0 shots keep phase 0.
		this.owner = owner;
		this.owner.lastFireTime = System.currentTimeMillis();
		level = kind;
		phase = kind;
		if (phase > 2)
			phase -= 2;
		if (charged) {
			if (phase == 0) {
				if (owner == GameScreen.player) {
					this.level = 1;
					phase = 1;
				} else {
					this.level = 2;
					phase = 2;
				}
			} else if (this.level < 3)
				this.level += 2;
		}
		// Range comes from the raw kind, not the adjusted level: 4, 5 or 6 tiles.
		if (kind == 0) {
			range = 4 * GameConfig.tileWidth;
		} else if (kind < 3) {
			range = 5 * GameConfig.tileWidth;
		} else {
			range = 6 * GameConfig.tileWidth;
		}
		this.charged = charged;
		// Strips load once, on the first bullet made.
		if (bltImages[0] == null) {
			bltImages[0] = Util.loadImage("/blt0.png");
			bltImages[1] = Util.loadImage("/blt1.png");
			bltImages[2] = Util.loadImage("/blt2.png");
			bltImages[3] = Util.loadImage("/blt3.png");
		}
		if (Bullet.flameImage == null)
			Bullet.flameImage = Util
					.loadImage("/flame.png");

		// Cuts flameImage into five equal frames side by side.
		if (flameSprite == null) {
			flameSprite = new Sprite(Bullet.flameImage,
					Bullet.flameImage.getWidth() / 5, Bullet.flameImage.getHeight());
		}

		// count 0 means an empty list, so this bullet becomes both ends; otherwise it is appended
		// after tail.
		if (count == 0) {
			head = this;
			tail = this;
		} else {
			prev = tail;
			tail.next = this;
			tail = this;
		}

		direction = this.owner.direction;
		// Up and down strips hold six frames side by side, left and right strips hold them
		// stacked, so one frame is a sixth of the long side.
		if (phase == 0) {
			width = emptyImage.getWidth();
			height = emptyImage.getHeight();
		} else {
			switch (direction) {
			case 0: // up
			case 2: // down
				width = bltImages[direction].getWidth() / 6;
				height = bltImages[direction].getHeight();
				break;
			case 1: // left
			case 3: // right
				width = bltImages[direction].getWidth();
				height = bltImages[direction].getHeight() / 6;
				break;
			}
		}
		// Starts at the owner's centre, then the switch moves it just outside the facing edge.
		// E.g. going up with frameHeight 16 and height 8: pixelY = y + 8 - (8 + 8) = y - 8.
		pixelX = this.owner.x + this.owner.frameWidth / 2;
		pixelY = this.owner.y + this.owner.frameHeight / 2;
		switch (direction) {
		case 0: // up
			this.pixelY -= this.owner.frameHeight / 2 + height;// from top edge of player
			this.pixelX -= width / 2; // center of player width
			break;
		case 1: // left
			this.pixelX -= this.owner.frameWidth / 2 + width; // from left edge of player
			this.pixelY -= height / 2; // center of player height
			break;
		case 2: // down
			this.pixelY += this.owner.frameHeight / 2; // from bottom edge of player
			this.pixelX -= width / 2; // center of player width
			break;
		case 3: // right
			// from right edge of player
			this.pixelX += this.owner.frameWidth / 2;
			// center of player height
			this.pixelY -= height / 2;
			break;
		}
		// Counted only after linking, so count matches the list length.
		Bullet.count++;
	}

	/**
	 * The first call turns phase 1 or 2 into 2 + level, so a level 3 shot then shows frame 4.
	 * Phase 0 stays 0, and phases of 3 or more stay as they are.
	 */
	public final void advance() {
		if (phase != 0 && phase < 3) {
			phase = 2 + this.level;
		}
		switch (direction) {
		case 0: // up
			this.pixelY -= speed;
			break;
		case 1: // left
			this.pixelX -= speed;
			break;
		case 2: // down
			this.pixelY += speed;
			break;
		case 3: // right
			this.pixelX += speed;
			break;
		}
		// E.g. range 80 with speed 8 sets done on the tenth call.
		travelled += speed;
		if (travelled >= range)
			done = true;
	}

	/**
	 * render the bullet animation
	 */
	public final void render(Graphics g) {
		// Map offsets turn world pixels into screen pixels, and the clip keeps one frame visible
		// while the strip is shifted by phase - 1 frames.
		int x = pixelX + GameScreen.map.offsetX;
		int y = pixelY + GameScreen.map.offsetY;
		g.setClip(x, y, this.width, this.height);
		switch (direction) {
		case 0: // up
		case 2: // down
			if (phase == 0) {
				g.drawImage(Bullet.emptyImage, x, y, 0);
				break;
			}
			g.drawImage(bltImages[direction], x - (phase - 1) * this.width, y,
					0);
			break;
		case 1: // left
		case 3: // right
			if (phase == 0) {
				g.drawImage(Bullet.emptyImage, x, y, 0);
				break;
			}
			g.drawImage(bltImages[direction], x, y - (phase - 1) * this.height,
					0);
			break;
		default:
			break;
		}
		// Clip is reset to the whole screen so later drawing is not cut to this bullet.
		g.setClip(0, 0, GameConfig.screenWidth,
				GameConfig.screenHeight);
	}

	/**
	 * Marks done only once the bullet lies wholly past an edge; it returns done, so finished
	 * bullets also report true.
	 */
	public final boolean isOutOfBounds() {
		if (pixelX > GameScreen.map.getPixelWidth() || pixelX < 0 - width
				|| pixelY > GameScreen.map.getPixelHeight() || pixelY < 0 - height)
			this.done = true;
		return done;
	}

	/**
	 * Tile indices come from integer division of pixels, e.g. pixelX 40 with tile width 16 gives
	 * column 2. The first probe depends on direction; bullets with phase not 0 also test the next
	 * tile along the path and then another corner of the bullet.
	 */
	public final boolean collidesWithTile() {
		boolean result = false;
		int i = -1, j = -1;
		switch (direction) {
		case 0: // up
			i = pixelX / GameScreen.map.getTileWidth();
			j = (pixelY + this.height) / GameScreen.map.getTileHeight();
			break;
		case 1: // left
			i = (pixelX + this.width) / GameScreen.map.getTileWidth();
			j = pixelY / GameScreen.map.getTileHeight();
			break;
		case 3: // right
			i = pixelX / GameScreen.map.getTileWidth();
			j = pixelY / GameScreen.map.getTileHeight();
			break;
		case 2: // down
			i = pixelX / GameScreen.map.getTileWidth();
			j = pixelY / GameScreen.map.getTileHeight();
			break;
		default:
			break;
		}
		result = hitTile(i, j);
		if (result)
			return result;
		// longer bullets also test the next tile and the other corner
		if (phase != 0) {
			switch (direction) {
			case 0: // up
				j--;
				break;
			case 1: // left
				i--;
				break;
			case 2: // down
				j++;
				break;
			case 3: // right
				i++;
				break;
			default:
				break;
			}
			result = hitTile(i, j);
			if (result)
				return result;
			switch (direction) {
			case 0: // up
				i = pixelX / GameScreen.map.getTileWidth();
				j = pixelY / GameScreen.map.getTileHeight();
				break;
			case 1: // left
				i = pixelX / GameScreen.map.getTileWidth();
				j = pixelY / GameScreen.map.getTileHeight();
				break;
			case 2: // down
				i = pixelX / GameScreen.map.getTileWidth();
				j = (pixelY + this.height) / GameScreen.map.getTileHeight();
				break;
			case 3: // right
				i = (pixelX + this.width) / GameScreen.map.getTileWidth();
				j = pixelY / GameScreen.map.getTileHeight();
				break;
			default:
				break;
			}
			result = hitTile(i, j);
			if (result)
				return result;
		}
		return false;
	}

	/**
	 * A bullet already done gives true, on the map or off it; otherwise indices outside the map
	 * give false with no change. The first matching tile rule wins, and any rule that sets done
	 * also records the tile corner in worldX and worldY.
	 */
	private boolean hitTile(int i, int j) {
		if (done) {
			return true;
		}
		if (i >= 0 && j >= 0 && i < GameScreen.map.getColumns()
				&& j < GameScreen.map.getRowCount()) {
			int t = GameScreen.map.getTile(i, j);
			if (Util.containsValue(t,
					LevelData.tileGroupE)) {
				done = true;
			} else if (t == 33 && owner != GameScreen.player) {
				done = true;
				GameScreen.map.setTile(i, j, 1 + 33);
				GameScreen.baseHealth--;
			} else if (t == 34 && owner != GameScreen.player) {
				done = true;
				GameScreen.baseHealth--;
				GameScreen.map.setTile(i, j, 2 + 33);
				GameScreen.gameOver = true;
			} else if (t == 33 && owner == GameScreen.player) {
				// the player's bullets stop at this tile
				done = true;
			} else if (t < 0 && owner == GameScreen.player) {
				GameScreen.map.setTile(i, j, t + 6);
				done = true;
			} else if (Util.containsValue(t,
					LevelData.tileGroupC)) {
				// the tile sometimes turns into one of the tiles 1 to 5
				int rx = Util.randomInRange(1, 125);
				if (rx <= 5)
					GameScreen.map.setTile(i, j, rx);
				else {
					GameScreen.map.setTile(i, j, 1 + 37);
				}
				// Strong player shots return true here with done still false and worldX and worldY
				// unchanged.
				if (this.level >= 3 && charged) {
					return true;
				}
				done = true;

			} else if (Util.containsValue(t,
					LevelData.tileGroupD)) {
				done = true;
				// weaker bullets damage the tile one step, strong ones clear it
				if (level < 3) {
					GameScreen.map.setTile(i, j, t + 1);
				} else {
					GameScreen.map.setTile(i, j, 1 + 37);
				}
			} else if (t == 19) {
				done = true;
				GameScreen.map.setTile(i, j, 1 + 37);
				expandArea(i * GameConfig.tileWidth, j
						* GameConfig.tileHeight);
			}
			if (done) {
				this.worldX = GameConfig.tileWidth * i;
				this.worldY = GameConfig.tileHeight * j;
			}
			return done;
		}
		return false;
	}

	/**
	 * unlink this bullet object from the queue of bullets
	 * 
	 * @return the next bullet in the queue
	 */
	public final Bullet unlink() {
		// next is saved first so a loop can carry on from the returned bullet. The bullet must be
		// linked; its own prev and next are left as they were.
		Bullet next = this.next;
		if (head == this) {
			if (count > 1) {
				head = this.next;
				head.prev = null;
			} else {
				head = null;
				tail = null;
			}
		} else if (tail == this) {
			tail = prev;
			tail.next = null;
		} else {
			prev.next = this.next;
			this.next.prev = prev;
		}
		count--;
		return next;
	}

	/**
	 * Draws one frame of the flame animation where the bullet collided,
	 * then the flames of the blast area.
	 */
	public final void animate(Graphics g) {
		// Sprite frame is frame + 2 * kind, capped at 4: for kind 1, frame 0 shows 2 and frame 2
		// or later shows 4.
		int sno = frame + (kind << 1);
		if (sno > 4) {
			sno = 4;
		}

		Bullet.flameSprite.setFrame(sno);
		((Layer) Bullet.flameSprite).setPosition(this.worldX
				+ GameScreen.map.offsetX,
				this.worldY + GameScreen.map.offsetY);
		// For kind 1 a random draw each call picks the flame sprite or a fire strip; other kinds
		// always draw the sprite.
		int r = Util.randomInRange(0, 3);
		if (r == 0 || kind != 1) {
			g.setClip(this.worldX + GameScreen.map.offsetX,
					this.worldY + GameScreen.map.offsetY, GameConfig.tileWidth,
					GameConfig.tileHeight);
			Bullet.flameSprite.paint(g);
		} else {
			// draw a fire animation in the correct type.
			if (r == 1) {
				g.setClip(this.worldX + GameScreen.map.offsetX,
						this.worldY + GameScreen.map.offsetY,
						Bullet.flame1Image.getWidth() / 3,
						Bullet.flame1Image.getHeight());
				g.drawImage(Bullet.flame1Image, this.worldX
						+ GameScreen.map.offsetX - (frame)
								* Bullet.flame1Image.getWidth() / 3,
						this.worldY + GameScreen.map.offsetY, 0);
			} else if (r == 2) {
				g.setClip(this.worldX + GameScreen.map.offsetX,
						this.worldY + GameScreen.map.offsetY,
						Bullet.flame2Image.getWidth() / 3,
						Bullet.flame2Image.getHeight());
				g.drawImage(Bullet.flame2Image, this.worldX
						+ GameScreen.map.offsetX - (frame)
								* Bullet.flame2Image.getWidth() / 3,
						this.worldY + GameScreen.map.offsetY, 0);
			} else if (r == 3) {
				g.setClip(this.worldX + GameScreen.map.offsetX,
						this.worldY + GameScreen.map.offsetY,
						Bullet.flame3Image.getWidth() / 3,
						Bullet.flame3Image.getHeight());
				g.drawImage(Bullet.flame3Image, this.worldX
						+ GameScreen.map.offsetX - (frame)
								* Bullet.flame3Image.getWidth() / 3,
						this.worldY + GameScreen.map.offsetY, 0);
			}
		}
		// frame moves on at most once per 100 ms, timed from the first call.
		if (lastFrameTime == 0) {
			lastFrameTime = System.currentTimeMillis();
		}
		if (lastFrameTime + 100 < System.currentTimeMillis()) {
			frame++;
			lastFrameTime = System.currentTimeMillis();
		}
		drawFlames(g);
	}

	/**
	 * modify map tiles affected by this bullet and draw the flames over
	 * the blast area.
	 * 
	 * @param g
	 */
	public final void drawFlames(Graphics g) {
		// draw the fire
		if (maxX > minX) {
			// Each cell is one flame frame (image width / 5) wide and the image height tall;
			// drawing is shifted by four frames, so the last frame always shows.
			int width = Bullet.flameImage.getHeight();
			int height = Bullet.flameImage.getWidth() / 5;
			int startingX = minX, startingY = minY;
			// Walks the blast area in tile steps; every call also turns group C tiles inside it
			// into tile 38.
			while (startingY < maxY) {
				while (startingX < maxX) {
					// tiles of group C inside the blast become tile 38
					int t = GameScreen.map.getTile(
							startingX / GameConfig.tileWidth,
							startingY / GameConfig.tileHeight);
					if (Util.containsValue(t,
							LevelData.tileGroupC)) {
						GameScreen.map.setTile(
								startingX / GameConfig.tileWidth,
								startingY / GameConfig.tileHeight,
								1 + 37);
					}
					g.setClip(startingX + GameScreen.map.offsetX, startingY
							+ GameScreen.map.offsetY, height, width);
					g.drawImage(Bullet.flameImage, startingX - height * 4
							+ GameScreen.map.offsetX, startingY
							+ GameScreen.map.offsetY, 0);

					startingX += GameConfig.tileWidth;
				}
				startingX = minX;
				startingY += GameConfig.tileHeight;
			}
		}
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}

	/**
	 * Sets the blast area around the tile at (x, y), turns the
	 * neighbouring tiles 19 into tile 38 while widening the area for
	 * each of them, then damages every tank inside the area.
	 * 
	 * @param x
	 *            co-ordinate in pixel
	 * @param y
	 *            co-ordinate in pixel of the corner of tile that the
	 *            bullet hit.
	 */
	private void expandArea(int x, int y) {
		// Base area spans one tile before to two tiles past the corner, i.e. three tiles around
		// the hit tile. E.g. x = 32 with tile width 16 gives minX 16 and maxX 64.
		this.minX = x - GameConfig.tileWidth;
		this.minY = y - GameConfig.tileHeight;
		this.maxX = x + (GameConfig.tileWidth * 2);
		this.maxY = y + (GameConfig.tileHeight * 2);
		int startingX, startingY, endingX, endingY;
		{
			// Scans the eight neighbours of the hit tile; each tile 19 found becomes 38 and pushes
			// out the area edge on its side by one tile. This happens once per neighbour, so three
			// such tiles in the row above lower minY by three tiles.
			startingX = x / GameConfig.tileWidth - 1;
			startingY = y / GameConfig.tileHeight - 1;
			endingX = x / GameConfig.tileWidth + 1;
			endingY = y / GameConfig.tileHeight + 1;
			while (startingY <= endingY) {
				if (startingY >= 0 && startingY < GameScreen.map.getRowCount()) {
					while (startingX <= endingX) {
						if (startingX >= 0
								&& startingX < GameScreen.map.getColumns()) {
							if (startingX != x / GameConfig.tileWidth
									|| startingY != y
											/ GameConfig.tileHeight) {
								if (GameScreen.map.getTile(startingX,
										startingY) == 19) {// 1 + 18
									GameScreen.map
											.setTile(startingX, startingY, 1 + 37);
									if (startingY < y
											/ GameConfig.tileHeight) {
										this.minY -= GameConfig.tileHeight;
									} else if (startingY > y
											/ GameConfig.tileHeight) {
										this.maxY += GameConfig.tileHeight;
									}
									if (startingX < x
											/ GameConfig.tileWidth) {
										this.minX -= GameConfig.tileWidth;
									} else if (startingX > x
											/ GameConfig.tileWidth) {
										this.maxX += GameConfig.tileWidth;
									}
								}
							}
						}
						startingX++;
					}
				}
				// Column index is reset before each new row.
				startingX = x / GameConfig.tileWidth - 1;
				startingY++;
			}
		}
		// check if this flame area hit anyone
		for (int i = 0; i <= GameScreen.enemies.length; i++) {
			GridSprite e;
			// a blast without owner only checks the player
			if (owner == null) {
				i = GameScreen.enemies.length;
			}
			if (i == GameScreen.enemies.length)
				e = GameScreen.player;
			else
				e = GameScreen.enemies[i];
			// make sure these enemies are not already destroyed
			if (e != null && !e.isDead()) {
				// check if hit
				if (e.x > this.minX - e.frameWidth && e.x < this.maxX
						&& e.y > this.minY - e.frameHeight
						&& e.y < this.maxY) {
					// hit by the bomb
					System.out.println("hit " + e.toString());
					// Frozen tanks lose no health but still pass the health test below.
					if(!e.frozen){
						e.health--;
					}
					// At zero health, the player loses a life and is replaced by a new StatusBar
					// while lives stay at 0 or more; otherwise the player is marked dead and the
					// game ends.
					if (e.health <= 0) {
						e.health = 0;
						if (e == GameScreen.player) {
							StatusBar.lives--;
							if (StatusBar.lives >= 0) {
								GameScreen.player = new StatusBar(
										GameScreen.heroImage);
							} else {
								GameScreen.player.dead = true;
								GameScreen.gameOver = true;
							}
						}
					} else {
						// A tank that survives gets a hit time stamp and, unless frozen, frame 4.
						e.hitFlashTime = System.currentTimeMillis();
						if(!e.frozen){
						e.setFrame(4);
						}
					}
				}
			}
		}
	}
}
