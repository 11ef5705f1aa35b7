import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class PauseTest
{
	@Test
	public void hidingPausesAndMenuUnloadsTheLevel() throws Exception
	{
		Phone.play();
		GameEngine engine = Phone.screen.engine;
		SceneRenderer renderer = engine.renderer;

		// The phone hides the game while a key is held: the key is let go and play pauses.
		Phone.screen.keyPressed(Phone.screen.getKeyCode(Canvas.RIGHT));
		Thread.sleep(200);
		GameScreen.midlet.pauseApp();
		assertEquals(19, GameEngine.page);
		assertEquals(0, engine.keyHeld);
		assertFalse(Phone.screen.keyStates[Canvas.RIGHT]);
		int x = renderer.cameraX;
		Thread.sleep(200);
		assertEquals(x, renderer.cameraX);
		GameScreen.midlet.startApp();
		assertEquals(18, GameEngine.page);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause", () -> GameEngine.page == 19);
		assertSame(engine.texts[9][12][0], engine.leftSoftKeyText);
		assertSame(engine.texts[9][13][0], engine.rightSoftKeyText);
		// The marker under "Menu" sits at the screen's right corner, however far the map scrolled.
		// Drawn between frames: the game thread builds a frame just after pageTimer moves.
		int frame = GameEngine.pageTimer;
		Phone.waitFor("a frame", () -> GameEngine.pageTimer != frame);
		Thread.sleep(10);
		Image screen = Image.createImage(176, 220);
		renderer.renderCommands(screen.getGraphics(), 0, 0);
		int[] marker = new int[1];
		screen.getRGB(marker, 0, 1, 160, 218, 1, 1);
		assertEquals(0xFFFF00, marker[0] & 0xFFFFFF);

		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("play", () -> GameEngine.page == 18);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause", () -> GameEngine.page == 19);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> GameEngine.page == 0);
		assertEquals(0, renderer.cameraX);
		assertEquals(0, renderer.cameraY);
		assertNull(renderer.tileset);
		assertNull(renderer.images[1]);

		for (int i = 0; i < 6; i++)
		{
			assertNull("level sprite " + i, renderer.sprites[i]);
		}

		assertNotNull(renderer.sprites[7]);
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the level again", () -> GameEngine.page == 18);
		assertNotNull(renderer.tileset);
		assertNotNull(renderer.sprites[0]);
	}
}
