/*
 * Runs the game on its own thread in three stages. A loading stage builds the scene renderer and
 * the engine while drawing a progress bar. A splash stage repaints a logo every 30 ms until loaded
 * is set. A play stage calls engine.update on each pass until the engine requests exit or exitFlag
 * becomes non-zero. Every frame goes through paintFrame, and the static loadCounter is shared: it
 * counts progress steps while loading, then splash frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
	public boolean loaded;
	private Image logoImage;
	public GameEngine engine;
	/**
	 * Indexed directly by getGameAction values below 14, with the left and right soft keys in
	 * slots 13 and 14.
	 */
	public boolean[] keyStates;

	private static int phase = 1;
	public static Thread gameThread;
	public static GameMidlet midlet;
	public static int frameCounter = 0;
	/**
	 * SceneRenderer also increments it on each sprite load and each sprite or image unload, so
	 * those count as progress steps.
	 */
	public static int loadCounter;
	public static int exitFlag = 0;
	private Graphics canvasGraphics;
	private SceneRenderer scene;
	public boolean canPaint = true;
	public static int pendingCount = 0;
	public static byte hideMode = 0;

	public GameScreen(GameMidlet midlet)
	{
		super(false);
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.keyStates = new boolean[15];

		try
		{
			this.logoImage = Image.createImage("/ig.png");
		}
		catch (Exception ex)
		{
		}

		this.canvasGraphics = this.getGraphics();
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	public void run()
	{
		while (exitFlag == 0)
		{
			if (loaded)
			{
				engine.update();

				if (engine.exitRequest == 1)
				{
					engine.prepareExit((byte) 1);
					midlet.exitGame();
					return;
				}
			}
			else if (phase == 1)
			{
				// Each loadCounter++ with refresh is one progress step; 8 is the expected total,
				// and the printed value shows the real count.
				loadCounter++;
				refresh();
				this.scene = new SceneRenderer(this);
				loadCounter++;
				refresh();
				engine = new GameEngine(this, this.scene);
				loadCounter++;
				refresh();
				engine.initialize();
				loadCounter++;
				refresh();
				System.out.println("Set value of TOTAL_LOAD_COUNT to " + loadCounter + "\t\tTOTAL_LOAD_COUNT = " + 8);
				// Resetting to 0 lets the splash stage reuse the counter as its frame count.
				loadCounter = 0;
				phase = 2;
				
				try
				{
					logoImage = Image.createImage("/sarbakan_logo.png");
				}
				catch (Exception exception)
				{
					System.out.println("Exception in creating lumora logo !!" + exception);
				}
			}
			else if (phase == 2)
			{
				try
				{
					Thread.sleep(30);
				}
				catch (Exception ex)
				{
				}

				refresh();
			}
		}
	}

	public void hideNotify()
	{
		midlet.paused = true;
		System.out.println("hide");
		engine.onHide();

		// The timer is zeroed only on pages 18 and 19, the same pages on which showNotify resumes
		// the game.
		if ((engine.page == 18) || (engine.page == 19))
		{
			engine.pageTimer = 0;
		}

		engine.pauseGame();
		refresh();
		Thread.yield();
	}

	public void showNotify()
	{
		// On any other page resumeGame is not called, so the game stays as hideNotify's pauseGame
		// left it.
		if ((engine.page != 18) && (engine.page != 19))
		{
			return;
		}

		engine.resumeGame();
		engine.pageTimer = 0;
	}

	public void paintFrame()
	{
		// Used heap above 740 KiB (bytes divided by 1024) forces a collection before drawing.
		if (((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024) > 740)
		{
			System.gc();
		}

		// hideNotify paints from the system thread while the game thread may be painting too; the
		// lock keeps them out of each other's drawing. flushGraphics stays outside it, as from the
		// game thread it waits for the event thread, which may be waiting here.
		synchronized (this.canvasGraphics)
		{
			this.canvasGraphics.setColor(0xFF0000);

			if (exitFlag == 1)
			{
				return;
			}

			// Returning here also skips the reset below, so once canPaint is false no frame is
			// drawn until other code sets it back to true.
			if (!canPaint)
			{
				return;
			}

			if (loaded)
			{
				// Compares by reference, so the soft-key label must be the very String object
				// taken from engine.texts; an equal copy would not show the icon.
				if ((engine.leftSoftKeyText == engine.texts[9][8][0]) || (engine.leftSoftKeyText == engine.texts[9][0][0]) || (engine.leftSoftKeyText == engine.texts[9][9][0]) || (engine.leftSoftKeyText == engine.texts[9][12][0]) || (engine.leftSoftKeyText == engine.texts[9][15][0]))
				{
					// Queued positions are world coordinates that renderCommands later reduces by
					// the camera, so adding the camera here puts the icon at screen (1, 216),
					// bottom-left; the right-hand icons land at x 146.
					engine.renderer.queueSprite(scene.cameraX + 1, scene.cameraY + 220 - 4, 6, 1, 0);
				}

				if ((engine.rightSoftKeyText == engine.texts[9][1][0]) || (engine.rightSoftKeyText == engine.texts[9][13][0]))
				{
					engine.renderer.queueSprite(scene.cameraX + 176 - 30, scene.cameraY + 220 - 4, 6 + 2, 1, 0);
				}

				if (engine.rightSoftKeyText == engine.texts[9][10][0])
				{
					engine.renderer.queueSprite(scene.cameraX + 176 - 30, scene.cameraY + 220 - 4, 6 + 3, 1, 0);
				}

				// On pages 16 and 23 the queue is rebuilt every frame by drawPage, which also
				// drops the icons queued just above.
				if ((engine.page == 16) || (engine.page == 23))
				{
					engine.renderer.clearCommands();
					engine.drawPage();
				}

				this.scene.renderCommands(this.canvasGraphics, 0, 0);
			}
			else if (this.phase == 2)
			{
				drawSplashScreen(this.canvasGraphics);
			}
			else if (this.phase == 1)
			{
				drawLoadingScreen(this.canvasGraphics);
			}

			this.canvasGraphics.setColor(0xFF0000);
			this.canvasGraphics.setClip(0, 0, 176, 220);
		}

		this.flushGraphics();
		canPaint = true;
	}

	public void refresh()
	{
		paintFrame();
	}

	private void drawLoadingScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(this.logoImage, 88, 80, Graphics.VCENTER | Graphics.HCENTER);
		// progress runs from 0 to 100 pixels, fitting the 101-wide frame, as long as loadCounter
		// stays at or below 8.
		int progress = loadCounter * 100 / 8;
		g.setColor(0xFFFFFF);
		g.drawRect(36, 180, 101, 11);
		g.setColor(0xFF0000);
		g.fillRect(38, 180 + 2, progress, 8);

		try
		{
			Thread.sleep(20);
		}
		catch (Exception exception)
		{
		}
	}

	private void drawSplashScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(this.logoImage, 88, 110, Graphics.VCENTER | Graphics.HCENTER);

		// Post-increment: with the counter reset to 0, the 32nd splash frame sees 31 > 30 and sets
		// loaded.
		if (loadCounter++ > 30)
		{
			this.logoImage = null;
			System.gc();
			this.loaded = true;
		}
	}

	public void keyPressed(int keyCode)
	{
		engine.anyKeyPressed = true;
		System.out.println("page.." + engine.page);

		if (loaded)
		{
			// On pages 16 and 23 a press only sets anyKeyPressed; no key state or hold is
			// recorded.
			if ((engine.page == 16) || (engine.page == 23))
			{
				return;
			}

			setKeyState(keyCode, true);

			// keyHoldTime is set to 512 only on the first press; any release clears both hold
			// fields, whichever key is let go.
			if (engine.keyHeld == 0)
			{
				engine.keyHeld = 1;
				engine.keyHoldTime = 512;
			}
		}
	}

	public void keyReleased(int keyCode)
	{
		engine.keyHeld = 0;
		engine.keyHoldTime = 0;
		setKeyState(keyCode, false);
	}

	private void setKeyState(int keyCode, boolean pressed)
	{
		// Soft keys are stored after the game actions
		if (keyCode == -6)
		{
			this.keyStates[13] = pressed;
			return;
		}

		if (keyCode == -7)
		{
			this.keyStates[14] = pressed;
			return;
		}

		// Soft keys are handled above, so they still register when input is locked on page 13,
		// while all other keys are dropped there.
		if (engine.inputLocked)
		{
			if (engine.page == 13)
			{
				return;
			}
		}

		int action = getGameAction(keyCode);

		// getGameAction returns 0 for a key with no game action, so such keys write slot 0.
		if (action < 14)
		{
			this.keyStates[action] = pressed;
		}
	}
}
