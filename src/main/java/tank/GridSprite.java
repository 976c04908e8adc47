/*
 * Moves a grid-bound sprite over the tile map, resolves its hits and draws it. move steps it by
 * speed in one direction and pushes it back off other live sprites through checkCollisions. It
 * then asks classifyTile about the tiles ahead and, depending on the answer, stops it, nudges it
 * half a step or passes the tile to applyTile for pickups and teleports. checkHits walks the
 * shared Bullet list and spends health, and fire spawns shots gated by reloadDelay. tick, fire and
 * paint share flashFrames and charged, and the enemies, player, stage and map offsets are read
 * from GameScreen statics.
 */
package tank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class GridSprite {
	private Image image;
	private Sprite sprite;
	
	/**
	 * Frame size comes from splitting the image into equal cells, e.g. a 64-pixel-wide image with
	 * 4 columns gives 16-pixel frames; integer division drops any remainder.
	 */
	int frameHeight;
	int frameWidth;
	
	int x;
	int y;
	
	int speed;
	
	int maxHealth =1;
	/**
	 * Initialized from maxHealth's value at construction, so changing maxHealth later does not
	 * change health.
	 */
	int health = maxHealth;
	
	/**
	 * Minimum milliseconds between shots in fire; power pickups in applyTile lower it.
	 */
	int reloadDelay = 700;
	long lastFireTime = 0;
	
	// 0 上, 1 左, 2 下, 3 右
	int direction = 0;
	
	TileMap map;
	boolean dead = false;
	
	long hitFlashTime =0;
	/**
	 * While set, bullets do no damage in checkHits and setFrame picks from the shifted frame
	 * range.
	 */
	boolean frozen= false;
	/**
	 * Time the shield pickup was taken; 0 means no shield, and paint clears frozen 15000 ms after
	 * it.
	 */
	long shieldStart =0;
	

	
	int powerLevel =0;
	/**
	 * Counts 100 ms tick steps since the last fire call; while non-zero, paint draws the muzzle
	 * strip.
	 */
	int flashFrames = 0;
	private boolean charged = false;
	
	/**
	 * Shared by all instances and loaded once, by the first constructor call.
	 */
	private static Image muzzleImage;
	private long lastTickTime = 0;
	/**
	 * Switches to a separate tile rule, four-way firing, a reduced frame layout and a drawn health
	 * bar.
	 */
	boolean armored = false;
	

	
	public GridSprite(Image image
			, int imageColumns, int imageRows) {
		this.image = image;
		
		frameWidth = this.image.getWidth() / imageColumns;
		frameHeight = this.image.getHeight() / imageRows;
		
		y = 0;
		x = 0;
		
		sprite = new Sprite(this.image, frameWidth, frameHeight);
		// The map is captured here, so GameScreen.map must be set before any sprite is built,
		// while paint reads scroll offsets from GameScreen.map each frame.
		map = GameScreen.map;
		

		if( muzzleImage ==null){
			muzzleImage =Util.loadImage("/bigshot.png");
		}
	}
	// classifyTile 返回 100 表示挡住, 29 回退半步, 30 前进半步
	final void  move( int direction){
		// Each case moves first, then resolves sprite overlap, then clamps to the map, and only
		// then tests tiles, so the tile test sees the position after collisions.
		this. direction = direction;
		int tile;
		switch (this.direction){
		case 0: // 上
			y -= speed;
			
			checkCollisions(this.direction);
			if (y < 0) {
				y = 0;
			}
			
			int col = x / map.getTileWidth();
			int row = y / map.getTileHeight();
			
			 // Going up, the front is the row now entered at col and col+1; on 100 the sprite sits
			 // at the bottom edge of that row, e.g. tile height 8 and y 15 give row 1 and y 16.
			 if ( ( tile = classifyTile(map.getTile(col, row) , map.getTile(col +1, row),  map.getTile(col, row))) == 100) {
				 y = ( row +1) * map.getTileHeight();
			
			} else if( tile == 29){
				y += speed / 2;
			}else if( tile == 30){
				y -= speed /2;
			} else {
				applyTile( col, row, tile);
			}
			
			// Rounds x to the nearest tile multiple so the sprite stays aligned on the cross axis,
			// e.g. tile width 8 and x 13: 13+4 = 17, /8 = 2, *8 = 16.
			x += (map.getTileWidth() / 2);
			x /= map.getTileWidth();
			
			x *= map.getTileWidth();
			break;
		case 1: // 左
			
			x -= speed;
			
			checkCollisions(this.direction);
			if (x < 0) {
				x = 0;
			}
			
			col = x / map.getTileWidth();
			row = y / map.getTileHeight();
			
			 if ( ( tile = classifyTile(map.getTile(col, row) , map.getTile(col, row +1),  map.getTile(col, row)))== 100) {
				 x = ( col +1) * map.getTileWidth();
			
			 } else if( tile == 29){
				x += speed / 2;
			 }else if( tile == 30){
				x -= speed /2;
			 } else {
				applyTile( col, row, tile);
			 }
			
			y += (map.getTileHeight() / 2);
			y /= map.getTileHeight();
			
			y *= map.getTileHeight();
			break;
		case 2: // 下
			y += speed;
			
			checkCollisions(this.direction);
			if (y > ( map.getPixelHeight() - frameHeight)) {
				y = ( map.getPixelHeight() - frameHeight);
			}
			
			col = x / map.getTileWidth();
			row = y / map.getTileHeight();
			
			// Tile tests run only away from the bottom edge, e.g. with 13 rows a non-armored
			// sprite is tested up to row 11 and an armored one up to row 10.
			if (row < map.getRowCount() - 2 || !armored && row < map.getRowCount() - 1) {
			 if ( ( tile = classifyTile(map.getTile(col, row + 2) , map.getTile(col + 1, row +2),  map.getTile(col, row + 1))) == 100){
				 // Going down the front is two rows below, so a block puts the sprite back at the
				 // top of its current row.
				 y = ( row ) * map.getTileHeight();
			
			} else if( tile == 29){
				y -= speed / 2;
			}else if( tile == 30){
				y += speed /2;
			} else {
				applyTile( col, row + 1, tile);
			}
			}
			
			x += (map.getTileWidth() / 2);
			x /= map.getTileWidth();
			x *= map.getTileWidth();
			break;
		case 3: // 右
			x += speed;
			
			checkCollisions(this.direction);
			if (x > ( map.getPixelWidth() - frameWidth)) {
				x = ( map.getPixelWidth() - frameWidth);
			}
			
			col = x / map.getTileWidth();
			row = y / map.getTileHeight();
			
			// Same edge rule as moving down, applied to columns, with the front two columns to the
			// right.
			if (col < map.getColumns() - 2 || !armored && col < map.getColumns() - 1) {
			 if ( ( tile = classifyTile(map.getTile(col+ 2, row) , map.getTile(col + 2, row +1),  map.getTile(col+ 1, row))) == 100) {
				 x = ( col ) * map.getTileWidth();
			
			}else if( tile == 29){
				x -= speed / 2;
			}else if( tile == 30){
				x += speed /2;
			} else {
				applyTile( col + 1, row, tile);
			}
			}
			
			y += (map.getTileHeight() / 2);
			y /= map.getTileHeight();
			y *= map.getTileHeight();
			break;
		}
	}
	
	
	/**
	 * Indices before enemies.length are enemies, then the player; on stage 25 indices 0 to 2 are
	 * the left boss, right boss and player instead. The scan stops at the first sprite ahead that
	 * overlaps, after placing this one flush against it, e.g. moving up with y 20 past another at
	 * y 8 and height 16 sets y to 24.
	 */
	private void checkCollisions(int dir) {
		int i;
		boolean hit = false;
		GridSprite chara = null;
		
		// The bound covers the three boss-stage slots; on other stages the loop breaks right after
		// the player.
		for ( i = 0; i <= GameScreen.enemies.length + 2; i++) {
			if (i < GameScreen.enemies.length) {
				chara = GameScreen.enemies[i];
			} else if ( i == GameScreen.enemies.length) {
				chara = GameScreen.player;
			}
			
			if( GameScreen.stage != 25){//不是boss关 （25）则 只检查 敌机 和 hero
				if( i > GameScreen.enemies.length){
					 break;		
				}
			}else {	//是boss关， 则 只检测 boss 和 hero
				if( i ==0){
					chara =GameScreen.leftBoss;
				}else  if( i == 1){
					chara =GameScreen.rightBoss;
				}else if( i== 2){
					chara = GameScreen.player;
				}else{
					return;
				}
			}
			//如果不是本主 （依次是敌机或则 hero || boss）
			if (chara != null && !chara.dead && chara != this) {
				switch (dir) {
				case 0:
					if (Math.abs(x - chara.x) < (frameWidth + chara.frameWidth) / 2 &&
							y - chara.y < chara.frameHeight &&
							y > chara.y) {
						y = chara.y + chara.frameHeight;
						hit = true;
					}
					break;
				case 1:
					if (Math.abs(y - chara.y) < (frameHeight + chara.frameHeight) / 2 &&
							x - chara.x < chara.frameWidth &&
							x > chara.x) {
						x = chara.x + chara.frameWidth;
						hit = true;
					}
					break;
				case 2:
					if (Math.abs(x - chara.x) < (frameWidth + chara.frameWidth) / 2 &&
							chara.y -y < frameHeight &&
							chara.y > y) {
						y = chara.y - frameHeight;
						hit = true;
					}
					break;
				case 3:
					if (Math.abs(y - chara.y) < (frameHeight + chara.frameHeight) / 2 &&
							chara.x - x < frameWidth &&
							chara.x > x) {
						x = chara.x - frameWidth;
						hit = true;
					}
					
					
					break;
				}
				if (hit) {
					return;
				}
			}
		}
	}
	
	//判断相撞粒子类型 （100 表示不可通过）
	private int classifyTile(int tile, int tile2, int tile3) {
		// Returns 0 for passable, a group B tile's id for a special tile, or 100 for blocked.
		// Armored sprites need tile3 in group H and both front tiles in group A or B, and a group
		// B second tile wins over the first. Non-armored sprites are judged by tile3 alone.
		if (armored) {
			if(Util.containsValue(tile3, LevelData.tileGroupH)){
				if (Util.containsValue(tile, LevelData.tileGroupA) ||
						Util.containsValue(tile, LevelData.tileGroupB)) {
					if (Util.containsValue(tile2, LevelData.tileGroupA)) {
						if (Util.containsValue(tile, LevelData.tileGroupB)) {
							return tile;
						} else {
							return 0;
						}
					} else if (Util.containsValue(tile2, LevelData.tileGroupB)) {
						return tile2;
					} else {
						return 100;
					}
				} else {
					return 100;
				}
			}else{
				return 100;
			}
		} else {
			if( Util.containsValue(tile3, LevelData.tileGroupA)){				return 0;
			}else if( Util.containsValue(tile3, LevelData.tileGroupB)){				return tile3;
			}else{
				return 100;
			}				
						
		}

		
	}
	
	//处理踩到的道具格和传送格
	private boolean applyTile(int col, int row, int tile) {
		
		// Only group B tiles act; true means an effect was handled, though move ignores the
		// result.
		if(!Util.containsValue(tile, LevelData.tileGroupB))	return false;		
	
		//道具格被踩到后清除
		if( tile <= 5){

			// Tile ids 5 and below are overwritten with tile 38 whoever steps on them, so an enemy
			// also consumes a pickup.
			map.setTile( col, row,  38 );
		}

		
		// Non-player sprites stop here, so only the player gets an effect.
		if( this != GameScreen.player){			
			return false;
		}
		switch(tile ){
			case 1: // 回血
				if( health < maxHealth)
						health = maxHealth;
				break;
			case 2: // 子弹加强
				// The first pickup gives level 1 with a 300 ms delay, and any later one gives
				// level 3 with a 400 ms delay.
				if( powerLevel ==0){
					powerLevel =1;
					reloadDelay = 300;
				}else{
					powerLevel =3;
					reloadDelay = 400;
				}
				break;
			case 4: // 无敌
					frozen = true;
					shieldStart = System.currentTimeMillis();
				
				break;
			case 5: // 加命
				if (StatusBar.lives < 9) {
					StatusBar.lives ++;
				}							
				else if( health < maxHealth)
					health = maxHealth;
					
				break;
			case 3: // 加速
				// Speed 4 becomes 5 and then 7; speed 6 becomes 8; the result is capped at 9.
				if( speed <= 5)
					speed++;
				speed+=2;
				//最高速度为9
				if( speed > 9) speed = 9;
				break;
				
			case 36: // 传送
				// Each entry of the stage's list (stage is 1-based) holds two cell coordinates;
				// stepping on either end moves the sprite to the other, e.g. {2,3,10,5} with
				// 8-pixel tiles sends (2,3) to x 80, y 40.
				a:for( int i= LevelData.levelTiles[ GameScreen.stage -1].length -1; i >=0; i--){
					System.out.println("transing");
					int arr[] = LevelData.levelTiles[GameScreen.stage-1][i];
					if( col == arr[0] && row == arr[1]  ){
						x =arr[2]* GameConfig.tileWidth;
						y =arr[3]* GameConfig.tileHeight;
						break a;
					}else if( col == arr[2] && row == arr[3]  ){
						x =arr[0]* GameConfig.tileWidth;
						y =arr[1]* GameConfig.tileHeight;
						break a;
					}
				}
				break;
		}	
		return true;	

	}
	/**
	 * Latches dead once health is at or below 0; nothing here clears it.
	 */
	final boolean isDead() {
		if( health <= 0){
			dead = true;
		}
		return dead;
	}
	
	/**
	 * The shield blinks between frames 0 and 4 every 300 ms for 15 s, and a hit forces frame 4 for
	 * 400 ms; drawing is offset by the map's scroll.
	 */
	public void paint(Graphics g) {
		setFrame( 0);
		if( shieldStart !=  0){
			if(System.currentTimeMillis() - shieldStart > 15000){
				frozen = false;
				shieldStart = 0;//解除冰冻，重置解锁时间为0
				setFrame(0);
			}else if( ( (  System.currentTimeMillis() - shieldStart) / 300) %2 ==1){
					setFrame( 0);
			}else{
				setFrame( 4);
			}		
		}
		if( hitFlashTime != 0){
			setFrame( 4);
			if(System.currentTimeMillis() - hitFlashTime > 400){
				hitFlashTime = 0;
			}
		}
		sprite.setPosition(x + GameScreen.map.offsetX, y + GameScreen.map.offsetY);
		
		sprite.paint(g);
		
		if ( flashFrames != 0) {
			int xPos = x + GameScreen.map.offsetX;
			int yPos = y + GameScreen.map.offsetY;
			
			// The muzzle image holds four frames side by side; clipping to one cell and shifting
			// the image left picks frame (flashFrames-1)%4, e.g. flashFrames 6 shows frame 1, and
			// the clip is then restored to the whole screen.
			int muzzleWidth = muzzleImage.getWidth() / 4;
			int muzzleHeight = muzzleImage.getHeight();
			
			
			switch (direction) {
			case 0:
				xPos += (( frameWidth - muzzleWidth) / 2);
				yPos -= muzzleHeight;
				break;	
			case 1:
				xPos -=muzzleWidth;
				yPos += ((frameHeight - muzzleHeight) / 2);				
				break;
			case 2:
				xPos += (( frameWidth - muzzleWidth) / 2);
				yPos += frameHeight;
				break;
			case 3:
				xPos += frameWidth;
				yPos += ((frameHeight - muzzleHeight) / 2);				
				break;
			}
			
			g.setClip(xPos, yPos, muzzleWidth, muzzleHeight);
			g.drawImage(muzzleImage, xPos - ((flashFrames - 1) % 4) * muzzleWidth, yPos, 0);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		}
		
		// Resets lastFireTime to 0 once 400 ms have passed since it was set.
		if( lastFireTime != 0 && ( System.currentTimeMillis() - lastFireTime > 400)){
			lastFireTime =0;
		}

		g.setColor(0x00ff00 );
		// The bar width scales with remaining health, e.g. frame width 16 with health 3 of 4 gives
		// 12.
		if( armored )
			g.fillRect(x + GameScreen.map.offsetX, y + GameScreen.map.offsetY, (frameWidth * health ) / maxHealth	  ,5);
	}

	/**
	 * isEbullet true tests bullets not owned by the player, and false tests the player's own. Each
	 * live bullet whose box overlaps this sprite is marked done and deals 1 damage at level 0, or
	 * 2 plus 1 if charged above it, and none while frozen. At zero health the bullet is moved onto
	 * the sprite with frame 0, otherwise the hit flash starts.
	 */
	public final void checkHits(boolean isEbullet) {
		Bullet b = Bullet.head;
		while (b != null) {
			if( ! b.done && ( b.owner == GameScreen.player) != isEbullet){
				switch (b.direction) {
				case 0:
				case 2:
					int dx = b.pixelX - x;
					int dy = b.pixelY - y;
					
					if (dx > -b.width && dx < frameWidth   && dy < frameHeight && dy >  -b.height ) {
						b.done = true;
						if( !frozen){
							if( b.level == 0)
								health -= 1;
							else if( b.level > 0){
								health -= 2;
								if( b.charged){
									health -= 1;
								}
							}
						}
						
						if (health <= 0) {
							health = 0;
							b.worldX = x;
							b.worldY = y;
							b.frame= 0;

							if( this == GameScreen.player){
								// Lives 1 becomes 0 and still respawns a fresh StatusBar as
								// player; lives 0 becomes -1 and ends the game.
								if ( --StatusBar.lives >= 0){
									GameScreen.player = new StatusBar(GameScreen.heroImage);
								}else{

									GameScreen.player.dead = true;
									GameScreen.gameOver = true;
								}
								
							}
						} else {
							hitFlashTime = System.currentTimeMillis();	
							if( ! frozen){
								setFrame( 4);
							}
						}
					}
					break;
				case 1:
				case 3:
					dx = b.pixelX - x;
					dy = b.pixelY - y;
					
					if (dy > -b.height && 
							dy < frameHeight && 
							dx > -b.width &&
							dx < frameWidth) {
						b.done = true;
						//子弹威力判断
						if( !frozen){
							if( b.level == 0)
								health -= 1;
							else if( b.level > 0){
								health -= 2;
								//穿透判断
								if( b.charged){
									health -= 1;
								}
							}
						}
						
						if (health <= 0) {
							health = 0;
							b.worldX = x;
							b.worldY = y;
							b.frame= 0;

							if( this == GameScreen.player){
								if ( --StatusBar.lives >= 0){
									GameScreen.player = new StatusBar(GameScreen.heroImage);
								}else{

									GameScreen.player.dead = true;
									GameScreen.gameOver = true;
								}
								
							}
						} else {
							hitFlashTime = System.currentTimeMillis();	
							if( ! frozen){
								setFrame( 4);
							}
						}
					}
					break;
			
				}
			}
		
			b = b.next;
		}
	}
	
	/**
	 * Armored sprites spawn a Steerer in each of the four directions, and only the player's bullet
	 * carries the charge. flashFrames and charged are reset whether or not the reload delay
	 * allowed a shot.
	 */
	public final void fire() {
		if ( (System.currentTimeMillis() - lastFireTime) > reloadDelay) {
			if( armored){
				new Steerer(this,0);
				new Steerer(this,1);
				new Steerer(this,2);
				new Steerer(this,3);
			}else if( this ==GameScreen.player){
				new Bullet(this, powerLevel, charged);				
			}else{
				new Bullet(this, powerLevel, false);					
			}
		}
		flashFrames =0;
		charged =false;
	}
	
	/**
	 * The sprite frame is f plus a direction offset. Armored sprites halve f and use offset 0
	 * vertically or 1 horizontally. Frozen sprites shift f below 8 up by 8, plus 4 in alternate
	 * 500 ms windows. Non-player frames above 4 fall back to 0, so frozen enemies show frame 0.
	 */
	final void setFrame( int f){
		if( armored)
			//true 只有四种
			f = f / 2;
		else if(frozen ){
			if( f< 8){
				f += 8;
				if( f < 12){
					if ( System.currentTimeMillis() /500 %2 ==0){
						f += 4;
					}
				}
			}			

		}


		int cof = 0;
		//true 只有两种
		if ( armored) {
			switch (direction) {
			case 0:
			case 2:
				cof = 0;
				break;
			case 1:
			case 3:
				cof = 1;
				break;
	}
		} else {
			switch (direction) {
			case 0:
				cof = 2;
				break;
			case 1:
				cof = 0;
				break;
			case 2:
				cof = 1;
				break;
			case 3:
				cof = 3;
				break;
			}
		}
		if( this != GameScreen.player){
			if( f > 4){
				f =0;
			}

		}
		sprite.setFrame( f + cof);
		
	}
	public final void tick(){


		// Steps flashFrames at most once per 100 ms; at the fifth step the shot becomes charged,
		// so about half a second of ticks without firing charges it.
		if((System.currentTimeMillis() - 100) >= lastTickTime) {
			lastTickTime = System.currentTimeMillis();
			flashFrames++;
			if (!charged && flashFrames > 4) {
				charged = true;
			}
		}
		
	}
}
