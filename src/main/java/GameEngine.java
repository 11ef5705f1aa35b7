import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameEngine
{
	// update sleeps this long after each frame.
	private static final int FRAME_TIME = 40;
	// A held key repeats in menus each time this many milliseconds have run down, as GameScreen
	// sets at the press.
	private static final int KEY_HOLD_TIME = 512;
	// Sprites 0 to 5 are the level's, loaded only while it plays; 6 to 9 are the interface's.
	private static final int LEVEL_SPRITES = 6;
	private static final int SPRITE_COUNT = 10;
	private static final int TITLE_IMAGE = 0;
	private static final int TILESET_IMAGE = 1;
	private static final int FONT_IMAGE = 2;
	// Pixels the player walks in one frame.
	private static final int PLAYER_SPEED = 4;
	// keyStates holds the soft keys after the game actions.
	private static final int LEFT_SOFT_KEY = 13;
	private static final int RIGHT_SOFT_KEY = 14;

	// GameScreen reaches these through its engine before the game thread has made it.
	public static int page;
	public static int pageTimer;
	public static boolean anyKeyPressed;
	public static int keyHeld;
	public static int keyHoldTime;
	public static boolean inputLocked;
	public static int exitRequest;
	public static String leftSoftKeyText;
	public static String rightSoftKeyText;

	// [section][entry][line]: section 0 the menu items, 1 what pages say, 9 the soft-key labels.
	// paintFrame tells the labels apart by reference, so each page takes its label from here.
	public static final String[][][] texts =
	{
		{ { "Play" }, { "Exit" } },
		{ { "Leave the game?" }, { "Paused" } },
		{},
		{},
		{},
		{},
		{},
		{},
		{},
		{ { "Select" }, { "No" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "" }, { "Yes" }, { "Pause" }, { "" }, { "Continue" }, { "Menu" }, { "" }, { "" } }
	};

	// A row a sprite; renderCommands reads only [3] and [4], the origin.
	private static final byte[][] SPRITE_DATA =
	{
		{ 0, 0, 0, 8, 16 },
		{ 0, 0, 0, 8, 16 },
		{ 0, 0, 0, 8, 16 },
		{ 0, 0, 0, 8, 16 },
		{ 0, 0, 0, 8, 16 },
		{ 0, 0, 0, 8, 16 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 }
	};

	// The first sprite of each chunk file sprPng0, sprPng1.
	private static final short[] SPRITE_OFFSETS = { 0, LEVEL_SPRITES };

	// Static, as the static onHide and page changes reach the key states through it; null until
	// the engine exists.
	private static GameScreen screen;
	public SceneRenderer renderer;

	private static int menuItem;
	// What GameScreen.loadCounter runs up to on pages 16 and 23.
	private static int loadSteps;
	private static int playerX;
	private static int playerY;
	private static boolean facingLeft;

	public GameEngine(GameScreen screen, SceneRenderer renderer)
	{
		GameEngine.screen = screen;
		this.renderer = renderer;
	}

	public void initialize()
	{
		renderer.spriteData = SPRITE_DATA;
		renderer.spriteOffsets = SPRITE_OFFSETS;
		SceneRenderer.imageCount = 3;
		renderer.allocateArrays();
		// A ring of 24 by 30 tiles: the 176 by 220 screen and its scroll margins.
		renderer.createBuffer(22, 28);
		renderer.charBaseNormal = FONT_IMAGE;
		renderer.charWNormal = 6;
		renderer.charHNormal = 8;
		// Glyphs are not loaded on first use as other images are.
		renderer.loadImage(FONT_IMAGE);
		renderer.loadSprites(LEVEL_SPRITES, SPRITE_COUNT);
		openPage(0);
	}

	public void update()
	{
		pageTimer++;

		if ((keyHeld != 0) && ((keyHoldTime -= FRAME_TIME) <= 0))
		{
			keyHoldTime = KEY_HOLD_TIME;
			anyKeyPressed = true;
		}

		// keyPressed raises anyKeyPressed before it stores the key state, so a press is used up
		// only once a key is seen down.
		boolean[] keys = screen.keyStates;
		boolean pressed = false;

		for (int i = 0; anyKeyPressed && (i < keys.length); i++)
		{
			if (keys[i])
			{
				pressed = true;
				anyKeyPressed = false;
			}
		}

		switch (page)
		{
		case 0:
			if (pressed && (keys[Canvas.UP] || keys[Canvas.DOWN]))
			{
				menuItem = (menuItem + (keys[Canvas.UP] ? texts[0].length - 1 : 1)) % texts[0].length;
			}
			else if (pressed && (keys[Canvas.FIRE] || keys[LEFT_SOFT_KEY]))
			{
				if (menuItem == 0)
				{
					// The level's sprites, then the tileset and the map.
					openBar(16, LEVEL_SPRITES + 2);
				}
				else
				{
					openPage(13);
				}
			}

			break;
		case 13:
			if (pressed && keys[LEFT_SOFT_KEY])
			{
				exitRequest = 1;
			}
			else if (pressed && keys[RIGHT_SOFT_KEY])
			{
				openPage(0);
			}

			break;
		case 16:
			loadLevel();
			break;
		case 18:
			int dx = (keys[Canvas.RIGHT] ? PLAYER_SPEED : 0) - (keys[Canvas.LEFT] ? PLAYER_SPEED : 0);
			int dy = (keys[Canvas.DOWN] ? PLAYER_SPEED : 0) - (keys[Canvas.UP] ? PLAYER_SPEED : 0);

			if ((dx != 0) || (dy != 0))
			{
				if (dx != 0)
				{
					facingLeft = dx < 0;
				}

				// The sprite's origin is at the middle of its bottom edge.
				playerX = renderer.clamp(playerX + dx, 8, renderer.mapPixelW - 8);
				playerY = renderer.clamp(playerY + dy, 16, renderer.mapPixelH);
				renderer.animFrame = (renderer.animFrame + 1) % LEVEL_SPRITES;
				renderer.scrollCamera(playerX - 88, playerY - 110);
			}

			if (pressed && keys[RIGHT_SOFT_KEY])
			{
				pauseGame();
			}

			break;
		case 19:
			if (pressed && keys[LEFT_SOFT_KEY])
			{
				resumeGame();
			}
			else if (pressed && keys[RIGHT_SOFT_KEY])
			{
				prepareExit((byte) 0);
			}

			break;
		}

		if ((page != 16) && (page != 23))
		{
			renderer.clearCommands();
			drawPage();
		}

		screen.refresh();

		try
		{
			Thread.sleep(FRAME_TIME);
		}
		catch (Exception exception)
		{
		}
	}

	private void loadLevel()
	{
		renderer.loadSprites(0, LEVEL_SPRITES);
		renderer.loadImage(TILESET_IMAGE);
		renderer.tileset = renderer.images[TILESET_IMAGE];
		GameScreen.loadCounter++;
		screen.refresh();

		try
		{
			// The map resource: its width and height in tiles, then a tile byte each, row by row.
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/map"));
			renderer.mapStride = input.readUnsignedByte();
			renderer.tileMap = new byte[renderer.mapStride * input.readUnsignedByte()];
			input.readFully(renderer.tileMap);
			input.close();
			renderer.mapPixelW = renderer.mapStride << 3;
			renderer.mapPixelH = (renderer.tileMap.length / renderer.mapStride) << 3;
		}
		catch (Exception exception)
		{
		}

		GameScreen.loadCounter++;
		screen.refresh();
		playerX = renderer.mapPixelW >> 1;
		playerY = renderer.mapPixelH >> 1;
		facingLeft = false;
		renderer.animFrame = 0;
		renderer.setCamera(playerX - 88, playerY - 110);
		openPage(18);
	}

	public void drawPage()
	{
		switch (page)
		{
		case 0:
		case 13:
			renderer.queueImage(renderer.cameraX, renderer.cameraY, TITLE_IMAGE, Graphics.TOP | Graphics.LEFT, 0);

			if (page == 13)
			{
				drawCentered(texts[1][0][0], 100);
				break;
			}

			for (int i = 0; i < texts[0].length; i++)
			{
				drawCentered(texts[0][i][0], 130 + (i * 14));
			}

			renderer.queueSprite(renderer.cameraX + 60, renderer.cameraY + 130 + (menuItem * 14), 7, 0, 0);
			break;
		case 16:
		case 23:
			// The bar of GameScreen's loading screen, at loadCounter of loadSteps.
			queueColor(0, 0, 0);
			renderer.queuePrimitive(renderer.cameraX, renderer.cameraY, 176, 220, 5);
			queueColor(255, 255, 255);
			renderer.queuePrimitive(renderer.cameraX + 36, renderer.cameraY + 180, 101, 11, 4);
			queueColor(255, 0, 0);
			renderer.queuePrimitive(renderer.cameraX + 38, renderer.cameraY + 182, GameScreen.loadCounter * 100 / loadSteps, 8, 5);
			break;
		case 18:
		case 19:
			renderer.queueSprite(playerX, playerY, renderer.animFrame, 0, facingLeft ? 4 : 0);

			if (page == 19)
			{
				drawCentered(texts[1][1][0], 100);
			}

			break;
		}

		if (leftSoftKeyText != null)
		{
			drawText(leftSoftKeyText, 2, 207);
		}

		if (rightSoftKeyText != null)
		{
			drawText(rightSoftKeyText, 174 - (rightSoftKeyText.length() * renderer.charWNormal), 207);
		}
	}

	private void queueColor(int red, int green, int blue)
	{
		renderer.queuePrimitive(0, red, green, blue, 0);
	}

	private void drawCentered(String text, int y)
	{
		drawText(text, 88 - ((text.length() * renderer.charWNormal) >> 1), y);
	}

	// x and y are on the screen; each character is one glyph command.
	private void drawText(String text, int x, int y)
	{
		for (int i = 0; i < text.length(); i++)
		{
			// A space leaves its cell empty.
			if (text.charAt(i) != ' ')
			{
				renderer.queueGlyph(renderer.cameraX + x + (i * renderer.charWNormal), renderer.cameraY + y, text.charAt(i), 0, 0);
			}
		}
	}

	private static void openPage(int newPage)
	{
		page = newPage;
		pageTimer = 0;
		inputLocked = newPage == 13;
		// A key held into the new page counts there once it is pressed again; keys released on
		// page 13, which ignores them, would stay down otherwise.
		onHide();
		leftSoftKeyText = null;
		rightSoftKeyText = null;

		switch (newPage)
		{
		case 0:
			leftSoftKeyText = texts[9][0][0];
			break;
		case 13:
			leftSoftKeyText = texts[9][9][0];
			rightSoftKeyText = texts[9][1][0];
			break;
		case 18:
			rightSoftKeyText = texts[9][10][0];
			break;
		case 19:
			leftSoftKeyText = texts[9][12][0];
			rightSoftKeyText = texts[9][13][0];
			break;
		}
	}

	// Pages 16 and 23 show a bar that steps of GameScreen.loadCounter fill.
	private static void openBar(int newPage, int steps)
	{
		loadSteps = steps;
		GameScreen.loadCounter = 0;
		openPage(newPage);
	}

	public static void onHide()
	{
		keyHeld = 0;
		keyHoldTime = 0;
		anyKeyPressed = false;

		if (screen != null)
		{
			for (int i = 0; i < screen.keyStates.length; i++)
			{
				screen.keyStates[i] = false;
			}
		}
	}

	public static void pauseGame()
	{
		if (page == 18)
		{
			openPage(19);
		}
	}

	public static void resumeGame()
	{
		if (page == 19)
		{
			openPage(18);
		}
	}

	// Mode 0 unloads the level and returns to the menu; mode 1 unloads the interface too, before
	// the game ends.
	public void prepareExit(byte mode)
	{
		openBar(23, unload(mode, false));
		unload(mode, true);
		renderer.tileset = null;

		if (mode == 0)
		{
			renderer.cameraX = 0;
			renderer.cameraY = 0;
			openPage(0);
		}
	}

	// Counts what prepareExit unloads in mode, and unloads it too when unload is true: each a step
	// of page 23's bar.
	private int unload(byte mode, boolean unload)
	{
		int steps = 0;

		for (int i = 0; i < ((mode == 0) ? LEVEL_SPRITES : SPRITE_COUNT); i++)
		{
			if (renderer.sprites[i] != null)
			{
				steps++;

				if (unload)
				{
					renderer.unloadSprite(i);
				}
			}
		}

		for (int i = 0; i < SceneRenderer.imageCount; i++)
		{
			if ((renderer.images[i] != null) && ((mode == 1) || (i == TILESET_IMAGE)))
			{
				steps++;

				if (unload)
				{
					renderer.unloadImage(i);
				}
			}
		}

		return steps;
	}
}
