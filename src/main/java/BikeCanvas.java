import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one screen. It makes the session and drives the main menu, the map, the ride and
 * the pause menu: keys and commands go to the current one, and a loop runs its frames.
 */
public final class BikeCanvas extends Canvas implements CommandListener, Runnable
{
	private static final int MENU = 0;
	private static final int MAP = 1;
	private static final int RIDE = 2;
	private static final int PAUSE = 3;

	private final BikeMIDlet midlet;
	/**
	 * Slots are filled and read by Rider. Used here: [4] is an int[] whose [14] is the career's
	 * region, and [9] is a byte[] whose [0] is the last tour reached and whose [19] asks for a
	 * save.
	 */
	final Object[] session = new Object[17];
	Object[] map;
	ItemList menu;
	int screen;
	private long lastFrame;
	/**
	 * stop() writes this from another thread without the lock, and the loop reads it.
	 */
	private volatile boolean running;

	BikeCanvas(BikeMIDlet midlet)
	{
		this.midlet = midlet;
		// Device reaches the screen size, keys and commands through this canvas, so it is set
		// before anything else runs.
		Device.canvas = this;
		setCommandListener(this);
		Object[] font = new Object[3];
		ItemList.setFont(font, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, 0);
		ItemList.alignFontSpec = font;
		ItemList.baseFontSpec = font;
		ItemList.itemFontSpec = font;
		ItemList.scrollArrow = Device.loadImage(65581);
		// Half the arrow's height is kept free above the list and half below it.
		ItemList.upArrowSpace = ItemList.scrollArrow.getHeight() >> 1;
		ItemList.downArrowSpace = ItemList.upArrowSpace;
		Rider.initSession(session, font, font);
		// What was saved overwrites the new session's defaults.
		Rider.loadState(session);
		showMenu();
	}

	/**
	 * The main menu: Career, Single stage, Region, Difficulty, Reset progress and Exit.
	 */
	private void showMenu()
	{
		menu = new ItemList();
		menu.setup(0, 6, 3);
		menu.valueLabels = new String[6][];
		menu.valueCount = new int[6];
		menu.valueIndex = new int[6];
		for(int i = 0; i < 6; i++)
			menu.setItem(i, i == 2 || i == 3 ? 5 : 0, Device.getString(235 + i), 235 + i);
		// The list covers regions up to the last tour reached, so with tour 1 reached there are
		// two.
		menu.valueCount[2] = ((byte[])session[9])[0] + 1;
		menu.valueLabels[2] = new String[menu.valueCount[2]];
		for(int i = 0; i < menu.valueCount[2]; i++)
			menu.valueLabels[2][i] = Device.getString(Device.stageNameIds[i]);
		menu.valueCount[3] = 3;
		menu.valueLabels[3] = new String[] {Device.getString(241), Device.getString(242), Device.getString(243)};
		// The Difficulty item opens on the current setting.
		menu.valueIndex[3] = Rider.difficulty;
		menu.commandKeys[0] = 1;
		menu.layout(getWidth(), getHeight(), false);
		menu.reset();
		screen = MENU;
	}

	/**
	 * Continue, Restart and Quit over the paused ride.
	 */
	private void showPause()
	{
		// The ride is paused before the menu covers it.
		Rider.pause(session);
		menu = new ItemList();
		menu.setup(0, 3, 3);
		menu.setItem(0, 0, Device.getString(1), 1);
		menu.setItem(1, 0, Device.getString(36), 36);
		menu.setItem(2, 0, Device.getString(13), 13);
		menu.commandKeys[0] = 1;
		menu.layout(getWidth(), getHeight(), false);
		menu.reset();
		screen = PAUSE;
	}

	private void openMap(int region)
	{
		map = new Object[18];
		Rider.initObjects(map, session);
		Rider.loadLevelData(map, region);
		showMap();
	}

	private void showMap()
	{
		Device.clearCommands();
		Device.addCommand(1, 0);
		Device.addCommand(13, 1);
		screen = MAP;
	}

	private void startRide()
	{
		// Rider gets phases 0, 25, 50 and 75 in that order within this one call, so no frame runs
		// between them.
		for(int phase = 0; phase <= 75; phase += 25)
			Rider.handleEvent(session, phase);
		screen = RIDE;
	}

	/**
	 * Back to the map. A career's map shows where it now stands.
	 */
	private void leaveRide()
	{
		Rider.releaseResources(session);
		if(Rider.gameMode == 6)
			Rider.loadLevelData(map, ((int[])session[4])[14]);
		showMap();
	}

	private void choose(int command)
	{
		switch(command)
		{
			case 1:
				screen = RIDE;
				break;
			case 36:
				Rider.restart(session);
				screen = RIDE;
				break;
			case 13:
				leaveRide();
				break;
			case 235:
				// The session is synced before its region slot is read.
				Rider.syncState(session);
				openMap(((int[])session[4])[14]);
				break;
			case 236:
				// The ride reads its region from the career's slot.
				Rider.gameMode = 0;
				((int[])session[4])[14] = menu.valueIndex[2];
				openMap(menu.valueIndex[2]);
				break;
			case 238:
				Rider.difficulty = menu.valueIndex[3];
				break;
			case 239:
				Rider.resetProgress(session);
				// The reset is saved at once. The menu is then rebuilt so its region list follows
				// the reset progress.
				Rider.saveState(session);
				showMenu();
				break;
			case 240:
				// Progress is saved before the MIDlet ends.
				Rider.saveState(session);
				midlet.exit();
				break;
			default:
				break;
		}
	}

	/**
	 * One frame of the current screen at time now (ms).
	 */
	synchronized void frame(long now)
	{
		// The first frame counts from when run() started, or from 0 when frames are driven without
		// run().
		int elapsed = (int)(now - lastFrame);
		lastFrame = now;
		if(screen == RIDE)
		{
			Rider.nowMillis = now;
			int result = Rider.tick(session, elapsed);
			// Rider sets [19] to ask for a save. Clearing it after saving gives one save per
			// request.
			if(((byte[])session[9])[19] != 0)
			{
				Rider.saveState(session);
				((byte[])session[9])[19] = 0;
			}
			// Result 1 pauses, and results 3, 4 and 5 end the ride and go back to the map. Any
			// other result keeps riding.
			if(result == 1)
				showPause();
			else if(result == 3 || result == 4 || result == 5)
				leaveRide();
		}
		else if(screen == MAP)
		{
			Rider.tickMap(map, elapsed);
		}
		else
		{
			int[] event = menu.tick(elapsed);
			// Only event kind 1 carries a chosen item, whose id is in event[1].
			if(event != null && event[0] == 1)
				choose(event[1]);
		}
		// This runs every frame, and only commands that changed reach the canvas.
		Device.showCommands();
	}

	protected synchronized void paint(Graphics g)
	{
		if(screen == MAP)
		{
			Rider.paintMap(map, g);
			return;
		}
		if(screen == MENU)
		{
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		else
		{
			Rider.render(session, g);
		}
		// The clip is widened again so the menu is drawn over the whole screen, whatever clip the
		// ride left.
		g.setClip(0, 0, getWidth(), getHeight());
		if(screen != RIDE)
			menu.paint(g);
	}

	protected synchronized void keyPressed(int code)
	{
		handle(code, 0);
	}

	protected synchronized void keyReleased(int code)
	{
		handle(code, 1);
	}

	public synchronized void commandAction(Command c, Displayable d)
	{
		handle(Device.pressCommand(c), 3);
	}

	/**
	 * A key (state 0 press, 1 release) or a command (state 3) for the current screen. On the map,
	 * a select that does not close a popup starts the chosen stage, and command 13 goes back to
	 * the menu.
	 */
	private void handle(int key, int state)
	{
		if(screen == RIDE)
		{
			Rider.onKey(session, key, state);
		}
		else if(screen == MAP)
		{
			// Command 13 leaves the map before the map sees it.
			if(state == 3 && key == 13)
			{
				showMenu();
				return;
			}
			// This is read before the key is handled, so the select that closes a popup does not
			// also start a ride.
			boolean popup = ((boolean[])map[0])[0];
			Rider.handleKey(map, key, state);
			if(!popup && ((boolean[])map[0])[2])
			{
				Rider.resetFocus(map);
				startRide();
			}
		}
		else
		{
			menu.onKey(key, state);
		}
	}

	/**
	 * The host paused the game: a ride pauses as the pause command does.
	 */
	synchronized void pause()
	{
		// Other screens have nothing running to pause.
		if(screen == RIDE)
			showPause();
	}

	void stop()
	{
		// No lock is taken here, so the loop ends after the frame in progress.
		running = false;
	}

	public void run()
	{
		running = true;
		lastFrame = System.currentTimeMillis();
		while(running)
		{
			frame(System.currentTimeMillis());
			repaint();
			serviceRepaints();
			// A ride runs frames back to back, with time taken from the clock. The other screens
			// sleep 50 ms between frames.
			if(screen != RIDE)
			{
				try
				{
					Thread.sleep(50L);
				}
				catch(InterruptedException e) { }
			}
		}
	}
}
