/*
 * Shows the game screen on this application's display, passes the platform start and pause
 * callbacks to it, and on exit stops its loop before reporting the application destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private GameScreen canvas;
	public Display display;
	public boolean paused;

	public GameMidlet() {
		this.canvas = new GameScreen(this);
		this.display = Display.getDisplay(this);
		this.display.setCurrent(this.canvas);
	}

	public void startApp() {
		this.canvas.showNotify();
	}

	public void pauseApp() {
		this.canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
	}

	public void exitGame() {
		try {
			System.gc();
			// Ends the screen thread's loop before shutdown.
			this.canvas.exitFlag = 1;
			this.canvas = null;
			Thread.sleep(100L);
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception exception) {
		}
	}
}
