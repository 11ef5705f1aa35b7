import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class StartTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// startApp runs at once after the constructor, and these keys come while the engine is
		// being made and during the splash: none of it may throw.
		Phone.start();
		Phone.screen.keyPressed(Phone.LEFT_SOFT);
		Phone.screen.keyReleased(Phone.LEFT_SOFT);
		Phone.waitFor("the splash", () -> !Phone.screen.loaded && (GameScreen.loadCounter > 5));
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the menu", () -> Phone.screen.loaded);
	}

	@Test
	public void startsToTheMenuWithItsLabel()
	{
		GameEngine engine = Phone.screen.engine;
		assertEquals(0, GameEngine.page);
		assertSame(engine.texts[9][0][0], engine.leftSoftKeyText);
		assertEquals("Select", engine.leftSoftKeyText);
		assertNull(engine.rightSoftKeyText);

		for (int i = 6; i < 10; i++)
		{
			assertNotNull("interface sprite " + i, engine.renderer.sprites[i]);
		}
	}

	@Test
	public void heldKeyMovesTheCursorAgainOnceKeyHoldTimeRunsDown() throws Exception
	{
		// Down at the press takes the cursor to Exit, and again after 512 ms back round to Play;
		// one more press is Exit, which opens the question and not the level.
		Phone.hold(Canvas.DOWN, 800);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the question", () -> GameEngine.page == 13);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> GameEngine.page == 0);
	}
}
