import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts the game in the headless emulator as a phone starts it, and works its keys as a player
// does. The game's state is static: one start a JVM, so a test class each.
public class Phone
{
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public static GameScreen screen;

	public interface Condition
	{
		boolean holds();
	}

	public static void start() throws InterruptedException
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		// The display shows the screen on its event thread.
		waitFor("the screen", () -> GameScreen.midlet.display.getCurrent() != null);
		screen = (GameScreen) GameScreen.midlet.display.getCurrent();
	}

	public static void waitFor(String what, Condition condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(10))
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	public static void startAtMenu() throws InterruptedException
	{
		start();
		waitFor("the menu", () -> screen.loaded && (GameEngine.page == 0));
	}

	// Holds a key for the given time; game actions (Canvas.UP...) are turned into key codes.
	public static void hold(int key, long millis) throws InterruptedException
	{
		int keyCode = (key < 0) ? key : screen.getKeyCode(key);
		screen.keyPressed(keyCode);
		Thread.sleep(millis);
		screen.keyReleased(keyCode);
		Thread.sleep(60);
	}

	public static void press(int key) throws InterruptedException
	{
		hold(key, 120);
	}

	public static void play() throws InterruptedException
	{
		startAtMenu();
		press(Canvas.FIRE);
		waitFor("the level", () -> GameEngine.page == 18);
	}
}
