/*
 * Draws a scrolling tile map and then a queue of drawing commands each frame. The map is kept in
 * an off-screen buffer two tiles wider and taller than the requested view that wraps in both
 * directions. setCamera fills it whole, and scrollCamera moves the camera across at most one tile
 * edge per step, redrawing only the tiles that came into view. Callers append commands as six
 * shorts each, and renderCommands copies the buffer to the screen and replays the commands in
 * order. spriteData and imageCount must be set before allocateArrays, and createBuffer, tileset,
 * tileMap, mapStride and the map sizes before setCamera.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SceneRenderer
{
	/**
	 * Pixels by which the camera leads the buffer origin, giving the buffer a one-tile border on
	 * each side.
	 */
	private static final int SCROLL_MARGIN = 8;
	private static final int SCREEN_HEIGHT = 220;
	private static final int SCREEN_WIDTH = 176;
	private int cellH;
	private int cellW;
	public int cameraX;
	public int cameraY;
	public int animFrame = 0;
	public Image tileset;
	public GameScreen host;
	public byte[][] spriteData;
	public byte[] tileMap;
	public Sprite[] sprites;
	/**
	 * Six shorts per command: x, y, primary, secondary, mode, type.
	 */
	private short[] commands;
	private int scrollPixelX;
	private int scrollPixelY;
	private int viewH;
	private int viewW;
	public int mapStride;
	public int mapWidthTiles;
	public int mapPixelH;
	public int mapPixelW;

	public static int pendingSprites;

	public int animTick = 0;
	public int animPhase = 0;
	public Image[] images;
	
	public short[] spriteOffsets;
	public int charBaseNormal;
	public int charBaseAlt;
	public int charW;
	public int charH;
	public int charImageBase;
	public char currentChar;
	public int charWNormal;
	public int charHNormal;
	public int charWAlt;
	public int charHAlt;
	public int commandCount = 0;
	public static int imageCount;
	public Image buffer;
	public Graphics bufferGraphics;
	
	public SceneRenderer(GameScreen host)
	{
		this.host = host;
	}

	public void allocateArrays()
	{
		sprites = new Sprite[spriteData.length];
		// 2056 shorts hold 342 six-short commands between clears.
		commands = new short[2056];
		images = new Image[imageCount];
	}

	public void createBuffer(int tilesX, int tilesY)
	{
		// With tilesX 20, cellW is 22 and viewW 176 pixels: one spare tile column on each side of
		// the view.
		cellW = tilesX + 2;
		cellH = tilesY + 2;
		viewW = (tilesX + 2) << 3;
		viewH = (tilesY + 2) << 3;
		buffer = null;
		bufferGraphics = null;
		buffer = Image.createImage(viewW, viewH);
		bufferGraphics = buffer.getGraphics();
	}

	// Redraws a region of the wrapping tile buffer; with a non-zero compareOffset only tiles that differ from their neighbour are drawn.
	private void drawTiles(int dstX, int dstY, int width, int height, int compareOffset)
	{
		// A scroll of k pixels into a tile leaves the seam column partly updated: its first
		// k*cellH/8 rows already show the next map column. subX (and subY for rows) holds that
		// count, and the tests below add cellW or cellH to the map index for those cells.
		int startCol = (scrollPixelX >> 3) % cellW;
		int startRow = (scrollPixelY >> 3) % cellH;
		// With cellH 28 and scrollPixelX & 7 = 3, subX is 84 >> 3 = 10, so rows 0 to 9 of column
		// startCol come from the map column cellW further right.
		int subX = ((scrollPixelX & 0x7) * cellH) >> 3;
		int subY = ((scrollPixelY & 0x7) * cellW) >> 3;
		int baseCol = (scrollPixelX >> 3) - startCol;
		int baseRow = (scrollPixelY >> 3) - startRow;
		int py = dstY;
		int remH = height;

		while (remH > 0)
		{
			// Steps stop at tile edges, so each drawImage covers at most one tile.
			int stepH = 8 - (py & 0x7);

			if (stepH > remH)
			{
				stepH = remH;
			}

			int px = dstX;
			int remW = width;

			while (remW > 0)
			{
				int stepW = 8 - (px & 0x7);

				if (stepW > remW)
				{
					stepW = remW;
				}

				int tileX = baseCol + (px >> 3);
				int tileY = baseRow + (py >> 3);

				if (((px >> 3) < startCol) || (((px >> 3) == startCol) && ((py >> 3) < subX)))
				{
					tileX += cellW;
				}

				if (((py >> 3) < startRow) || (((py >> 3) == startRow) && ((px >> 3) < subY)))
				{
					tileY += cellH;
				}

				int index = tileX + (tileY * mapStride);
				// The tile byte is read as 0 to 255. The low five bits pick the tileset column and
				// the next three the row, so tile 37 gives column 5, row 1, tileset pixel (40, 8).
				int tile = tileMap[index] & 0xFF;

				// A non-zero compareOffset points at the map entry this buffer cell showed before,
				// so a cell whose tile is unchanged is not redrawn.
				if ((compareOffset == 0) || (tile != tileMap[index + compareOffset]))
				{
					bufferGraphics.setClip(px, py, stepW, stepH);
					bufferGraphics.drawImage(tileset, px - ((tile & 0x1F) << 3) + (px & 0x7), py - ((tile & 0x1E0) >> 2) + (py & 0x7), Graphics.TOP | Graphics.LEFT);
				}

				px += stepW;

				// Wrapping at the buffer size is what makes the buffer a ring.
				if (px >= viewW)
				{
					px -= viewW;
				}

				remW -= stepW;
			}

			py += stepH;

			if (py >= viewH)
			{
				py -= viewH;
			}

			remH -= stepH;
		}
	}

	public int clamp(int value, int min, int max)
	{
		if (value < min)
		{
			return min;
		}

		if (value > max)
		{
			return max;
		}

		return value;
	}

	public void loadImage(int index)
	{
		try
		{
			System.gc();

			if (images[index] == null)
			{
				images[index] = Image.createImage("/" + index + ".png");
			}
		}
		catch (Exception exception)
		{
		}
	}

	public void setCamera(int x, int y)
	{
		// cameraX ranges from 0 to mapPixelW - viewW + 16, while scrollPixelX trails x by 8 and
		// ranges from 0 to mapPixelW - viewW. For a map 800 wide and viewW 192, that is camera 0
		// to 624 and buffer origin 0 to 608. Both are then narrowed to short.
		cameraX = (short) clamp(x, 0, mapPixelW - viewW + 16);
		cameraY = (short) clamp(y, 0, mapPixelH - viewH + 16);
		scrollPixelX = (short) clamp(x - SCROLL_MARGIN, 0, mapPixelW - viewW);
		scrollPixelY = (short) clamp(y - SCROLL_MARGIN, 0, mapPixelH - viewH);
		drawTiles(0, 0, viewW, viewH, 0);
	}

	public void scrollCamera(int x, int y)
	{
		int targetX = clamp(x, 0, mapPixelW - viewW + 16);
		
		while (cameraX > targetX)
		{
			// - binds tighter than &, so this is the distance down to the last multiple of 8 below
			// cameraX: 20 gives 4 and 16 gives 8.
			int step = cameraX - (cameraX - 1 & -8);

			if (step > cameraX - targetX)
			{
				step = cameraX - targetX;
			}

			cameraX -= step;

			// The buffer moves only inside the band where the camera leads it by the margin; near
			// the map edges the camera moves within the border alone.
			if ((cameraX >= SCROLL_MARGIN) && (cameraX < mapPixelW - viewW + SCROLL_MARGIN))
			{
				scrollPixelX -= step;
				// Each pixel of scroll redraws cellH/8 rows of the seam column, rounded to whole
				// tile rows. With cellH 28, going from 0 to 1 redraws pixels 0 to 24 (rows 0 to 2)
				// and 1 to 2 redraws rows 3 to 6, so after 8 pixels the whole 224-pixel column is
				// done.
				int startPx = (scrollPixelX & 0x7) * cellH & -8;
				int endPx = ((scrollPixelX & 0x7) + step) * cellH & -8;
				// Moving left, each redrawn cell used to show the map tile cellW columns to its
				// right, hence that compareOffset.
				drawTiles((scrollPixelX & -8) % viewW, startPx, SCROLL_MARGIN, endPx - startPx, cellW);
			}
		}

		while (cameraX < targetX)
		{
			// Distance up to the next multiple of 8 above cameraX: 20 gives 4 and 16 gives 8.
			int step = (cameraX + SCROLL_MARGIN & -8) - cameraX;

			if (step > targetX - cameraX)
			{
				step = targetX - cameraX;
			}

			cameraX += step;

			if ((cameraX > SCROLL_MARGIN) && (cameraX <= mapPixelW - viewW + SCROLL_MARGIN))
			{
				int startPx = (scrollPixelX & 0x7) * cellH & -8;
				int endPx = ((scrollPixelX & 0x7) + step) * cellH & -8;
				// Rightward, the strip is computed from the old scroll position before it
				// advances, the reverse of the leftward order.
				int oldX = scrollPixelX;
				scrollPixelX += step;
				drawTiles((oldX & -8) % viewW, startPx, 8, endPx - startPx, -cellW);
			}
		}

		int targetY = clamp(y, 0, mapPixelH - viewH + 16);

		while (cameraY > targetY)
		{
			int step = cameraY - (cameraY - 1 & -8);

			if (step > cameraY - targetY)
			{
				step = cameraY - targetY;
			}

			cameraY -= step;

			if ((cameraY >= SCROLL_MARGIN) && (cameraY < mapPixelH - viewH + SCROLL_MARGIN))
			{
				scrollPixelY -= step;
				int startPy = (scrollPixelY & 0x7) * cellW & -8;
				int endPy = ((scrollPixelY & 0x7) + step) * cellW & -8;
				// Vertical strips swap the roles: the seam row is filled across x at cellW/8
				// columns per pixel, and the comparison entry is cellH map rows away.
				drawTiles(startPy, (scrollPixelY & -8) % viewH, endPy - startPy, 8, mapStride * cellH);
			}
		}

		while (cameraY < targetY)
		{
			int step = (cameraY + 8 & -8) - cameraY;

			if (step > targetY - cameraY)
			{
				step = targetY - cameraY;
			}

			cameraY += step;

			if ((cameraY > SCROLL_MARGIN) && (cameraY <= mapPixelH - viewH + SCROLL_MARGIN))
			{
				int startPy = (scrollPixelY & 0x7) * cellW & -8;
				int endPy = ((scrollPixelY & 0x7) + step) * cellW & -8;
				int oldY = scrollPixelY;
				scrollPixelY += step;
				drawTiles(startPy, (oldY & -8) % viewH, endPy - startPy, 8, -(mapStride * cellH));
			}
		}
	}

	public void loadSprites(int first, int end)
	{
		try
		{
			int base;

			// Finds the last chunk that starts at or before sprite first; spriteOffsets
			// must be ascending.
			for (base = 0; (first > spriteOffsets[base]) && (base + 1 < spriteOffsets.length); base++)
			{
			}

			// With offsets {0, 40, 90} and first 55, the loop stops at base 2, and 55 < 90 steps
			// back to 1. Chunk 1 is then opened and 4 * 15 = 60 bytes skipped.
			if (first < spriteOffsets[base])
			{
				base--;
			}

			int chunk = base;
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("sprPng" + chunk));
			// Each chunk file begins with one int per sprite; the entry for sprite first gives the
			// bytes to skip to that sprite's length-prefixed PNG.
			input.skipBytes(4 * (first - spriteOffsets[base]));
			input.skipBytes(input.readInt());

			// end is exclusive.
			for (int index = first; index < end; index++)
			{
				try
				{
					byte[] data = new byte[input.readInt()];
					input.readFully(data);
					sprites[index] = new Sprite(Image.createImage(data, 0, data.length));
					System.gc();
					// Each sprite counts as a loading step and repaints, advancing the loading
					// bar.
					GameScreen.loadCounter++;
					host.refresh();
				}
				catch (Exception exception2)
				{
					// Current chunk exhausted: continue with the next resource file
					chunk++;
					input.close();
					input = new DataInputStream(getClass().getResourceAsStream("sprPng" + chunk));
					// A new chunk's first int is skipped over to reach its first sprite, the same
					// header skip used for the first chunk.
					int skip = input.readInt();
					input.skipBytes(skip);
					// index-- retries the same sprite from the new chunk; if opening or reading
					// that chunk throws, the outer handler ends the whole load.
					index--;
				}
			}

			input.close();
			input = null;
			System.gc();
		}
		catch (Exception exception)
		{
		}
	}

	public void unloadSprite(int index)
	{
		sprites[index] = null;

		try
		{
			GameScreen.loadCounter++;
			host.refresh();
		}
		catch (Exception exception)
		{
		}

		System.gc();
	}

	public void unloadImage(int index)
	{
		if (images[index] != null)
		{
			// Only an image actually present counts as a step; the collection runs either way.
			images[index] = null;

			try
			{
				GameScreen.loadCounter++;
				host.refresh();
			}
			catch (Exception exception)
			{
			}
		}

		System.gc();
	}

	public synchronized void queuePrimitive(int x, int y, int primary, int secondary, int mode)
	{
		// Values are narrowed to short, so coordinates beyond ±32767 wrap. Each queue method is
		// synchronized with renderCommands so a command is never read half written.
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) primary;
		commands[commandCount++] = (short) secondary;
		commands[commandCount++] = (short) mode;
		commands[commandCount++] = 0;
	}

	public synchronized void queueSprite(int x, int y, int primary, int secondary, int mode)
	{
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) primary;
		commands[commandCount++] = (short) secondary;
		commands[commandCount++] = (short) mode;
		commands[commandCount++] = 1;
	}

	public synchronized void queueImage(int x, int y, int primary, int secondary, int mode)
	{
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) primary;
		commands[commandCount++] = (short) secondary;
		commands[commandCount++] = (short) mode;
		commands[commandCount++] = 2;
	}

	public synchronized void queueClip(int x, int y, int primary, int secondary, int mode)
	{
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) primary;
		commands[commandCount++] = (short) secondary;
		commands[commandCount++] = (short) mode;
		commands[commandCount++] = 3;
	}

	public synchronized void queueGlyph(int x, int y, int primary, int secondary, int mode)
	{
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) primary;
		commands[commandCount++] = (short) secondary;
		commands[commandCount++] = (short) mode;
		commands[commandCount++] = 4;
	}

	public synchronized void clearCommands()
	{
		// Only the count is reset; the old shorts stay in the array but are no longer read.
		commandCount = 0;
	}

	// Command types: 0 = primitive, 1 = sprite, 2 = image, 3 = clip, 4 = font glyph
	public synchronized void renderCommands(Graphics graphics, int offsetX, int offsetY)
	{
		if (buffer == null)
		{
			return;
		}

		// Buffer pixel p shows the map pixel congruent to p modulo the buffer size. Copies at
		// -camera modulo the size and one size further therefore line the map up: cameraY 50 with
		// viewH 224 draws at y -50 and 174.
		for (int y = -cameraY % viewH; y < viewH - 16; y += viewH)
		{
			for (int x = -cameraX % viewW; x < viewW - 16; x += viewW)
			{
				graphics.drawImage(buffer, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
			}
		}

		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;
		// A mode-0 clip command covers only the next command: its state goes from 1 to 2 after its
		// own pass and the saved clip is restored after the next one. A mode-1 clip stays until a
		// mode-2 command restores the saved clip.
		int clipState = 0;
		int i = 0;

		while (i < commandCount)
		{
			int x = commands[i++];
			int y = commands[i++];
			short primary = commands[i++];
			short secondary = commands[i++];
			short mode = commands[i++];
			short type = commands[i++];

			if (type == 0)
			{
				switch (mode)
				{
				// Primitive coordinates subtract the camera but ignore offsetX and offsetY, which
				// move only the buffer and sprites.
				case 9:
					graphics.setStrokeStyle(x);
					break;
				case 7:
					graphics.fillRoundRect(x - cameraX, y - cameraY, primary, secondary, 5, 5);
					break;
				case 6:
					graphics.drawRoundRect(x - cameraX, y - cameraY, primary, secondary, 5, 5);
					break;
				case 5:
					graphics.fillRect(x - cameraX, y - cameraY, primary, secondary);
					break;
				case 4:
					graphics.drawRect(x - cameraX, y - cameraY, primary, secondary);
					break;
				case 3:
					// Arcs are centred on (x, y): the box starts half the width and height before
					// it.
					graphics.fillArc(x - cameraX - (primary >> 1), y - cameraY - (secondary >> 1), primary, secondary, 0, 360);
					break;
				case 2:
					graphics.drawArc(x - cameraX - (primary >> 1), y - cameraY - (secondary >> 1), primary, secondary, 0, 360);
					break;
				case 1:
					graphics.drawLine(x - cameraX, y - cameraY, primary - cameraX, secondary - cameraY);
					break;
				case 0:
					// The colour comes from y, primary and secondary as red, green and blue; x is
					// unused.
					graphics.setColor(y, primary, secondary);
				}
			}
			else if (type != 1)
			{
				if (type != 2)
				{
					if (type != 3)
					{
						if (type == 4)
						{
							if (mode == 0)
							{
								currentChar = (char) primary;
								charW = charWNormal;
								charH = charHNormal;
								charImageBase = charBaseNormal;
							}
							else
							{
								currentChar = (char) primary;
								charW = charWAlt;
								charH = charHAlt;
								charImageBase = charBaseAlt;
							}

							graphics.setClip(x - cameraX, y - cameraY, charW, charH);
							if ((x - cameraX > 0) && (x - cameraX < SCREEN_WIDTH))
							{
								// Glyph sheets hold 13 characters per row starting at space. 'A'
								// (65) is index 33, column 7, row 2, so the sheet is shifted left
								// 7*charW and up 2*charH. A non-zero secondary picks the sheet
								// after charImageBase, and glyphs draw only at screen x from 1 to
								// 175.
								graphics.drawImage(secondary == 0 ? images[charImageBase] : images[charImageBase + 1], x - cameraX - (currentChar - 32) % 13 * charW, y - cameraY - (currentChar - 32) / 13 * charH, Graphics.TOP | Graphics.LEFT);
							}

							graphics.setClip(0, 0, viewW, viewH);
						}
					}
					else
					{
						if ((mode == 0) || (mode == 1))
						{
							if (mode == 0)
							{
								clipState = 1;
							}

							clipX = graphics.getClipX();
							clipY = graphics.getClipY();
							clipW = graphics.getClipWidth();
							clipH = graphics.getClipHeight();
							graphics.setClip(x - cameraX, y - cameraY, primary, secondary);
						}
						else if (mode == 2)
						{
							clipState = 2;
						}
					}
				}
				else
				{
					// Missing images are loaded on first use, and secondary serves as the
					// drawImage anchor.
					if (images[primary] == null)
					{
						loadImage(primary);
					}

					graphics.drawImage(images[primary], x - cameraX, y - cameraY, secondary);
				}
			}
			else
			{
				byte[] spriteInfo = spriteData[primary];

				// Modes above 7 fall back to 0. Mode 4 draws mirrored with the x shift taken from
				// the other side, while modes 1 to 3 and 5 to 7 keep the sprite's previous
				// transform and get no shift.
				if (mode > 7)
				{
					mode = 0;
				}

				switch (mode)
				{
				case 4:
					x += spriteInfo[3] - 1;
					y -= spriteInfo[4];
					sprites[primary].setTransform(Sprite.TRANS_MIRROR);
					break;
				case 0:
					x -= spriteInfo[3];
					y -= spriteInfo[4];
					sprites[primary].setTransform(Sprite.TRANS_NONE);
				}

				// offsetX and offsetY apply here as for the buffer; sprites[primary] must already
				// have been loaded by loadSprites.
				sprites[primary].setRefPixelPosition(offsetX + x - cameraX, offsetY + y - cameraY);
				sprites[primary].paint(graphics);
			}

			if (clipState == 1)
			{
				clipState = 2;
			}
			else if (clipState == 2)
			{
				graphics.setClip(clipX, clipY, clipW, clipH);
				clipState = 0;
			}
		}

		// Leaves the full screen as the clip for whatever draws next.
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}
}
