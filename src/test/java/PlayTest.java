import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlayTest
{
	private static SceneRenderer level;

	@BeforeClass
	public static void play() throws Exception
	{
		Phone.play();
		level = Phone.screen.engine.renderer;
	}

	@Test
	public void arrowsWalkThePlayerAndTheCameraFollows() throws Exception
	{
		assertNotNull(level.tileset);
		int x = level.cameraX;
		int y = level.cameraY;
		Phone.hold(Canvas.RIGHT, 500);
		assertTrue(level.cameraX > x);
		Phone.hold(Canvas.DOWN, 500);
		assertTrue(level.cameraY > y);
		x = level.cameraX;
		y = level.cameraY;
		Phone.hold(Canvas.LEFT, 500);
		assertTrue(level.cameraX < x);
		Phone.hold(Canvas.UP, 500);
		assertTrue(level.cameraY < y);
	}

	@Test
	public void scrollingLeavesThePictureThatSetCameraDraws()
	{
		SceneRenderer scrolled = onTheLevel();
		scrolled.setCamera(100, 90);
		// { x, y, times }: steps of every phase, each way on both axes, across the buffer's wrap
		// and into the margins at the map's edges.
		int[][] path = { { 3, 0, 5 }, { 5, 1, 7 }, { 13, 0, 12 }, { 0, 7, 20 }, { -1, 0, 9 }, { -6, -3, 30 }, { 0, -11, 25 }, { -50, -50, 9 }, { 21, 17, 30 }, { -37, -23, 3 } };
		int x = 100;
		int y = 90;

		for (int i = 0; i < path.length; i++)
		{
			for (int step = 0; step < path[i][2]; step++)
			{
				x += path[i][0];
				y += path[i][1];
				scrolled.scrollCamera(x, y);
			}

			SceneRenderer drawn = onTheLevel();
			drawn.setCamera(x, y);
			assertEquals(drawn.cameraX, scrolled.cameraX);
			assertEquals(drawn.cameraY, scrolled.cameraY);
			assertArrayEquals("after step " + i, pixels(drawn.buffer), pixels(scrolled.buffer));
		}
	}

	@Test
	public void loadSpritesCarriesOnIntoTheNextChunk()
	{
		SceneRenderer renderer = new SceneRenderer(Phone.screen);
		renderer.spriteData = level.spriteData;
		renderer.spriteOffsets = level.spriteOffsets;
		renderer.allocateArrays();
		renderer.loadSprites(4, 8);
		assertNull(renderer.sprites[3]);
		assertEquals(16, renderer.sprites[5].getWidth());
		// The first two of sprPng1: a key marker and the menu cursor.
		assertEquals(30, renderer.sprites[6].getWidth());
		assertEquals(6, renderer.sprites[7].getWidth());
		assertNull(renderer.sprites[8]);
	}

	// A renderer of its own with the game's tileset over a map of random tiles, so that a tile
	// is now and then the same as the one a buffer width or height away, which is not redrawn.
	private static SceneRenderer onTheLevel()
	{
		SceneRenderer renderer = new SceneRenderer(Phone.screen);
		renderer.createBuffer(22, 28);
		renderer.tileset = level.tileset;
		renderer.tileMap = new byte[64 * 48];
		Random random = new Random(7);

		for (int i = 0; i < renderer.tileMap.length; i++)
		{
			renderer.tileMap[i] = (byte) random.nextInt(32);
		}

		renderer.mapStride = 64;
		renderer.mapPixelW = 64 * 8;
		renderer.mapPixelH = 48 * 8;
		return renderer;
	}

	private static int[] pixels(Image image)
	{
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
