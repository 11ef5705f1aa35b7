import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class StartTest
{
	@Test
	public void startsToTheMenuThroughLoadingAndSplash() throws Exception
	{
		Phone.start();
		// startApp has run at once after the constructor; keys come before the engine is there.
		Phone.screen.keyPressed(Phone.LEFT_SOFT);
		Phone.screen.keyReleased(Phone.LEFT_SOFT);
		Phone.waitFor("the splash", () -> !Phone.screen.loaded && (GameScreen.loadCounter > 5));
		assertFalse(Phone.screen.loaded);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the menu", () -> Phone.screen.loaded);
		GameEngine engine = Phone.screen.engine;
		assertEquals(0, GameEngine.page);
		assertSame(engine.texts[9][0][0], engine.leftSoftKeyText);
		assertEquals("Select", engine.leftSoftKeyText);
		assertNull(engine.rightSoftKeyText);

		for (int i = 6; i < 10; i++)
		{
			assertNotNull(engine.renderer.sprites[i]);
		}
	}
}
