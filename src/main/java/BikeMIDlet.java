import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game as the phone starts it: it shows the game's canvas and runs its loop.
 */
public final class BikeMIDlet extends MIDlet
{
	final BikeCanvas canvas = new BikeCanvas(this);
	private boolean started;

	protected void startApp()
	{
		// startApp runs again after each pause, but the loop thread starts only once.
		if(!started)
		{
			started = true;
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.stop();
	}

	void exit()
	{
		// The loop is stopped before the MIDlet ends.
		destroyApp(true);
		notifyDestroyed();
	}
}
