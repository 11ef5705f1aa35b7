/*
 * Walks the game from the menu through its leave question with real key presses, checking that the
 * question locks input and carries the Yes and No labels, that only soft keys answer it, that No
 * returns to the menu without a stale FIRE, and that Yes ends the MIDlet with every sprite and
 * image unloaded.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LeaveTest
{
	@Test
	public void exitAsksFirstAndYesEndsTheMidlet() throws Exception
	{
		Phone.startAtMenu();
		GameEngine engine = Phone.screen.engine;
		// The cursor moves from Play to Exit, since (0 + 1) % 2 is 1.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the question", () -> GameEngine.page == 13);
		assertTrue(engine.inputLocked);
		assertSame(engine.texts[9][9][0], engine.leftSoftKeyText);
		assertSame(engine.texts[9][1][0], engine.rightSoftKeyText);

		// Game keys are ignored here; only the soft keys answer.
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.UP);
		assertEquals(13, GameEngine.page);
		assertEquals(0, engine.exitRequest);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> GameEngine.page == 0);
		// FIRE was let go on page 13, which ignored it: it must not still be down and take Exit.
		Phone.press(Canvas.LEFT);
		assertEquals(0, GameEngine.page);

		// openPage leaves menuItem alone, so the cursor still sits on Exit and the left soft key
		// opens the question again.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the question", () -> GameEngine.page == 13);
		// This key answers Yes, which sets exitRequest to 1.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != GameScreen.midlet);
		assertEquals(1, GameScreen.exitFlag);

		for (int i = 0; i < engine.renderer.sprites.length; i++)
		{
			assertNull("sprite " + i, engine.renderer.sprites[i]);
		}

		for (int i = 0; i < SceneRenderer.imageCount; i++)
		{
			assertNull("image " + i, engine.renderer.images[i]);
		}
	}
}
