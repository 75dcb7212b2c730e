/*
 * Keeps a wrap-around image cache of the 32 by 32 tile map around the view, paints it to the
 * screen, and handles fog of war and sight checks. init sizes the cache and must run before
 * anything draws. updateView moves the cache to follow viewX and viewY, repainting only cells
 * whose world tile changed, and drawView then copies it to the screen. markVisited reveals cells
 * by setting bit 8 in flags and draws them into the cache through drawCell and drawTile, which use
 * the same cell mapping as updateView.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WorldMap {

	int viewX = 0;
	int viewY = 0;
	
	/**
	 * updateView resets the cache whenever this is not 99, so setting any other value forces a
	 * full repaint.
	 */
	public int loadedSheet = -1;
	
	/**
	 * World tile coordinates of the top-left of the cached window. reset sets them to 1000, far
	 * from every map cell, so the next update repaints everything.
	 */
	private int originX, originY;
	
	private int bufferW, bufferH;

	private int maskX, maskY;
	
	private int shiftX, shiftY;
	
	private int viewTilesW;
	
	private int viewTilesH;

	public Image backdrop;
	public Graphics bufferGraphics;
	public DirectGraphics directGraphics;

	private GameEngine game;

	public int mapOffsetX, mapOffsetY;

	public int pixelWidth,  pixelHeight;

	byte[] tiles = GameTables.tiles;
	byte[] flags = GameTables.flags;

	static byte[] circleMask = {
		// 7 rows of light radius = 3 else dark
		0x1c, // 00011100
		0x3e, // 00111110
		0x7f, // 01111111
		0x7f, // 01111111
		0x7f, // 01111111
		0x3e, // 00111110
		0x1c // 00011100
	};

	// indexed by (dx - 1) + (dy - 1) * 4 for dx, dy in 1..4
	static int[] stepTable = {0, 5, 4, 3, 5, 0, 2, 1, 4, 2, 0, 0, 3, 1, 0, 0};

	public WorldMap(GameEngine game) {
		this.game = game;
	}

	/**
	 * The backdrop is a wrap-around tile cache whose sides are the smallest power of two above the
	 * view size, e.g. 15 view tiles give 16 and shift 4, while 16 give 32.
	 */
	public void init() {
		viewTilesW = (game.screenWidth + 16 - 1) / 16;
		viewTilesH = (game.screenHeight + 16 - 1) / 16;

		pixelWidth = game.screenWidth;

		pixelHeight = game.screenHeight;

		// Centres the tile grid when the screen size is not a multiple of 16, e.g. width 180 gives
		// 12 tiles, 192 pixels and an offset of -6.
		mapOffsetX = - (viewTilesW * 16 - game.screenWidth) / 2;

		mapOffsetY = - (viewTilesH * 16 - game.screenHeight) / 2;

		int pw = 1;
		int ph = 1;
		int shiftXCount = 0;
		int shiftYCount = 0;
		while (pw <= viewTilesW) {
			pw *= 2;
			shiftXCount++;
		}
		while (ph <= viewTilesH) {
			ph *= 2;
			shiftYCount++;
		}

		shiftX = shiftXCount;
		shiftY = shiftYCount;
		bufferH = ph;
		bufferW = pw;
		maskX = bufferW - 1;
		maskY = bufferH - 1;

		// backdrop is set last: paint on the other thread takes it as the sign that drawing is ready.
		Image image = Image.createImage(bufferW * 16, bufferH * 16);
		bufferGraphics = image.getGraphics();
		directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
		backdrop = image;


		reset();
	}

	public void reset() {
		originX = 1000;
		originY = 1000;
	}

	public void drawView(Graphics graphics) {

		// The backdrop repeats every bufferW by bufferH tiles, so up to four copies are drawn to
		// cover the wrap seam.
		int tx = viewX >> shiftX;
		int ty = viewY >> shiftY;
		int drawX = ((tx << shiftX) - viewX) * 16;
		int drawY = ((ty << shiftY) - viewY) * 16;
		graphics.setClip(0, 0, viewTilesW * 16, viewTilesH * 16);
		graphics.drawImage(backdrop, drawX, drawY, 0);
		boolean wrapsRight = viewX + viewTilesW > (tx + 1) * bufferW;
		boolean wrapsDown = viewY + viewTilesH > (ty + 1) * bufferH;

		if (wrapsRight) {
			graphics.drawImage(backdrop, drawX + (bufferW * 16), drawY, 0);
			if (wrapsDown) {
				graphics.drawImage(backdrop, drawX + (bufferW * 16), drawY + (bufferH * 16), 0);
			}
		}
		if (wrapsDown) {
			graphics.drawImage(backdrop, drawX, drawY + (bufferH * 16), 0);
		}
	}

	private int getTile(int x, int y) {
		// Cells outside the map or not yet revealed (flag bit 8 clear) come back as tile 0.
		if (x < 0 || y < 0 || x >= 32 || y >= 32) return 0;
		int v = x + y * 32;
		if ((flags[v] & 8) == 0) return 0;
		return tiles[v];
	}

	public void updateView() {
		if (loadedSheet != 99) {
			reset();
			loadedSheet = 99;
		}
		// Move the origin only as far as needed to keep the view inside the backdrop window.
		int newOriginX = originX;
		int newOriginY = originY;
		if (viewX < newOriginX) newOriginX = viewX;
		if (viewY < newOriginY) newOriginY = viewY;
		if (viewX + viewTilesW > newOriginX + bufferW) newOriginX = viewX + viewTilesW - bufferW;
		if (viewY + viewTilesH > newOriginY + bufferH) newOriginY = viewY + viewTilesH - bufferH;
		int dx = newOriginX - originX;
		int dy = newOriginY - originY;
		if (dx == 0 && dy == 0) return;
		
		boolean redraw = false;
		// A jump of a whole backdrop or more leaves nothing reusable, so everything is repainted and
		// the origin snaps to a block boundary.
		if (dx >= bufferW || dx <= -bufferW || dy >= bufferH || dy <= -bufferH) {
			redraw = true;
			originX = newOriginX & ~maskX;
			originY = newOriginY & ~maskY;
		}

		int tileX = newOriginX >> shiftX;
		int tileY = newOriginY >> shiftY;

		int oldTileX = originX >> shiftX;
		int oldTileY = originY >> shiftY;

		int oldSubX = originX & maskX;
		int oldSubY = originY & maskY;

		int subX = newOriginX & maskX;
		int subY = newOriginY & maskY;

		int colMask = (1 << subX) - 1;
		int rowMask = (1 << subY) - 1;

		// Subtraction binds before ^, so the set bits mark the columns whose world column changed.
		// Column c shows the next block's column when c is below the sub offset, so moving the
		// offset from 3 to 5 inside one block flips columns 3 and 4. When the block changes, the
		// other columns flip instead.
		int keepX = colMask ^ (1 << oldSubX) - 1;
		int keepY = rowMask ^ (1 << oldSubY) - 1;

		if (tileX != oldTileX) keepX = keepX ^ 0xffffffff;

		if (tileY != oldTileY) keepY = keepY ^ 0xffffffff;

		int rowBit = 1;
		int worldRow = tileY * bufferH;
		for (int py = 0; py < bufferH; py++) {

			int worldCol = tileX * bufferW;
			int colBit = 1;
			for (int px = 0; px < bufferW; px++) {
				if (redraw | (colBit & keepX) != 0 | (rowBit & keepY) != 0) {
					// Columns left of subX and rows above subY hold the following block, so their
					// world coordinate lies bufferW or bufferH further on.
					boolean sameRowCopy = (colBit & colMask) != 0;
					boolean sameColCopy = (rowBit & rowMask) != 0;
					int tile = sameRowCopy
						? (sameColCopy
						? getTile(worldCol + bufferW, worldRow + bufferH)
						: getTile(worldCol + bufferW, worldRow))
						: (sameColCopy
						? getTile(worldCol, worldRow + bufferH)
						: getTile(worldCol, worldRow));
					// Each tile is 256 consecutive pixels in the sprite sheet, in the
					// DirectGraphics 444 pixel format.
					directGraphics.drawPixels(GameEngine.spriteSheet, false, tile * 16 * 16, 16, px * 16, py * 16, 16, 16, 0, 444);
				}
				worldCol++;
				colBit <<= 1;
			}
			worldRow++;
			rowBit <<= 1;
		}

		originX = newOriginX;
		originY = newOriginY;
	}

	public boolean isVisible(int x, int y) {
		if (x < viewX || y < viewY || x >= viewX + viewTilesW || y >= viewY + viewTilesH) return false;
		return ((flags[x + y * 32] & 8) != 0);
	}

	public void centerOn(int x, int y) {
		viewX = x - viewTilesW / 2;
		viewY = y - viewTilesH / 2;
	}

	public void drawTile(int x, int y, int tile) {
		// Cells outside the cached window are skipped; updateView picks them up later.
		if (x < originX || x >= originX + bufferW || y < originY || y >= originY + bufferH) return;
		// This uses the same mapping as updateView, e.g. with bufferW 16 and originX 5, world
		// column 18 lands in cache column 2.
		x = x - (originX & ~maskX);
		y = y - (originY & ~maskY);
		if (x >= bufferW) x -= bufferW;
		if (y >= bufferH) y -= bufferH;

		directGraphics.drawPixels(GameEngine.spriteSheet, false, tile * 16 * 16, 16, x * 16, y * 16, 16, 16, 0, 444);
	}
	
	public void drawCell(int x, int y) {
		drawTile(x, y, tiles[x + y * 32]);
	}

	public void markVisited(int x, int y) {
		if ((flags[x + y * 32] & 16) != 0) return;// already
		flags[x + y * 32] |= 16;

		int minDy = -3;
		int maxDy = 3;
		int minDx = -3;
		int maxDx = 3;
		// Clips the 7 by 7 square to the map edges so that flag indexes stay inside the 32 by 32
		// grid.
		if (x - 3 < 0) minDx = -x;
		if (y - 3 < 0) minDy = -y;
		if (x + 3 >= 32) maxDx = 32 - x - 1;
		if (y + 3 >= 32) maxDy = 32 - y - 1;

		for (int dy = minDy; dy <= maxDy; dy++) {
			// Shifting by minDx + 3 lines bit 0 up with dx = minDx, e.g. x = 1 gives minDx -1 and
			// drops the two mask columns that fall off the map.
			int rowBits = circleMask[dy + 3] >> (minDx + 3);
			for (int dx = minDx; dx <= maxDx; dx++) {
				if ((rowBits & 1) == 1) {
					int tx = dx + x;
					int ty = dy + y;
					// only cells not yet revealed
					if ((flags[tx + ty * 32] & 8) == 0 && lineOfSight(tx, ty, x, y)) {
						flags[tx + ty * 32] |= 8;
						drawCell(tx, ty);
					}
				}
				rowBits >>= 1;
			}
		}
	}

	public boolean canSee(int x, int y, int fromX, int fromY) {
		// check within 4 squares radius
		int dx = x - fromX;
		int dy = y - fromY;
		if (dx < -4 || dx > 4 || dy < -4 || dy > 4) return false;
		return lineOfSight(x, y, fromX, fromY);
	}

	public boolean lineOfSight(int x, int y, int fromX, int fromY) {
		// The walk starts at the target and steps toward the viewer; any tile value below 4 blocks
		// sight.
		int curX = x;
		int curY = y;
		int destX = x;
		int destY = y;
		x -= fromX;
		y -= fromY;
		int stepX = -1;
		int stepY = -1;
		if (x < 0) {
			x = -x;
			stepX = 1;
		}
		if (x == 0) stepX = 0;
		if (y < 0) {
			y = -y;
			stepY = 1;
		}
		if (y == 0) stepY = 0;

		boolean clear = true;
		int steps = x > y ? x : y;
		if (x == y || x == 0 || y == 0) {
			destX = curX + stepX;
			destY = curY + stepY;
			// Only cells strictly between the two ends are checked, so a blocking tile at either
			// end does not hide the target.
			for (int i = 1; i < steps; i++) {
				if (tiles[destX + destY * 32] < 4) {
					clear = false;
					break;
				}
				destX += stepX;
				destY += stepY;
			}
			return clear;
		}

		// step along the primary, secondary or diagonal direction as encoded in moves

		int primaryStepX = stepX;
		int primaryStepY = 0;
		int secondaryStepX = 0;
		int secondaryStepY = stepY;
		if (x > y) {
			primaryStepX = 0;
			primaryStepY = stepY;
			secondaryStepX = stepX;
			secondaryStepY = 0;
		}

		// This index is valid only when both distances are 1 to 4, which markVisited and canSee
		// keep. Distances 4 and 1 give value 3, three moves and the shorter move list; distances 2
		// and 1 give value 5, which is raised to one move.
		int value = stepTable[x - 1 + y * 4 - 4];
		int moveCount = 5 - value;
		if (moveCount < 3) moveCount++;

		int moves = 411;
		if (value == 3) {
			moves = 43;
		}

		// Moves are read two bits at a time from the low end: 1 is the primary step, 2 the
		// secondary step, and anything else a diagonal step.
		for (int i = 0; i < moveCount; i++) {
			if ((moves & 3) == 1) {
				curX += primaryStepX;
				curY += primaryStepY;
			} else if ((moves & 3) == 2) {
				curX += secondaryStepX;
				curY += secondaryStepY;
			} else {
				curX += stepX;
				curY += stepY;
			}
			if (tiles[curX + curY * 32] < 4) {
				return false;
			}
			moves >>= 2;
		}

		return clear;
	}

}
