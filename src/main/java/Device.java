import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The phone and the bike world behind the game. The platform part gives the screen, keys and
 * commands, resources, strings and save records. The world part is the bike: an Object[14] made by
 * initWorld, with two Rider wheels kept a frame's length apart, the rider on ItemList's spring,
 * health, throttle and boost.
 */
public final class Device
{
	/**
	 * The canvas the game draws on, set by the start.
	 */
	static Canvas canvas;
	static boolean touchMode;
	static int markerSize = 4;

	/**
	 * Top speed on flat track at full throttle, in the 16.16 units of getSpeed.
	 */
	static int maxSpeed = 155648;

	static final int[] trackNameIds = {213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230};
	static final int[] stageNameIds = {231, 232, 233};
	static final int[] introTextIds = {234};
	static final int[] levelDataIds = {65582, 65583, 65584, 65585, 65586, 65587};
	/**
	 * -1 marks a sprite with no art, and loadImage gives null for it.
	 */
	static final int[] spriteIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, 65577, 65578, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	static final int[] tileSetIds = {65576};
	static final int[] frontImageIds = {65579, 65579, 65579};
	static final int[] backImageIds = {65580, 65580, 65580};

	// World time runs TIME_SCALE times the frame time, in substeps of at most SUBSTEP (16.16
	// seconds). A wheel moves UNIT pixels per unit of velocity and world second. The wheels
	// stand FRAME pixels apart. Throttle, boost, fuel and spin are 16.16.
	private static final int TIME_SCALE = 2;
	/**
	 * 6554 is about 0.1 s, so a substep covers at most a tenth of a world second.
	 */
	private static final long SUBSTEP = 6554L;
	private static final long UNIT = 31L;
	private static final int FRAME = 20;
	/**
	 * Full throttle is about 1.4, boost adds 0.5 at level 0, fuel is 3.0 and spin is held to ±4.0.
	 */
	private static final long THROTTLE = 91750L;
	private static final long THROTTLE_RATE = 10L;
	private static final long BOOST = 32768L;
	private static final long FUEL = 196608L;
	private static final long LEAN_RATE = 26L;
	private static final long MAX_SPIN = 262144L;
	/**
	 * 411775 is 2π and 102944 is π/2, both in 16.16.
	 */
	private static final long TWO_PI = 411775L;
	private static final long HALF_PI = 102944L;

	/**
	 * One lcdui Command per command id, made when the id is first added.
	 */
	static final Command[] made = new Command[256];
	private static final boolean[] shown = new boolean[256];
	/**
	 * At most eight commands fit between clearCommands calls. Ids must be below 256 to index made
	 * and shown.
	 */
	private static final int[] commandIds = new int[8];
	private static final int[] commandOrders = new int[8];
	private static int commandCount;
	private static int command = -1;
	private static Hashtable strings;

	static int getWidth()
	{
		return canvas.getWidth();
	}

	static int getHeight()
	{
		return canvas.getHeight();
	}

	static int getScreenWidth()
	{
		return canvas.getWidth();
	}

	static int getScreenHeight()
	{
		return canvas.getHeight();
	}

	/**
	 * The commands stand outside the canvas, so nothing at its bottom is kept free.
	 */
	static int getBottomReserve()
	{
		return 0;
	}

	/**
	 * Game actions UP, LEFT, FIRE, RIGHT and DOWN give 50, 52, 53, 54 and 56, the codes of keys 2,
	 * 4, 5, 6 and 8. Any other key, or a command id, comes back unchanged.
	 */
	static int getGameAction(int code)
	{
		// A code that is no key, such as a command id, makes getGameAction throw. It keeps action
		// 0 and comes back unchanged.
		int action = 0;
		try
		{
			action = canvas.getGameAction(code);
		}
		catch(IllegalArgumentException e) { }
		switch(action)
		{
			case Canvas.UP:
				return 50;
			case Canvas.LEFT:
				return 52;
			case Canvas.FIRE:
				return 53;
			case Canvas.RIGHT:
				return 54;
			case Canvas.DOWN:
				return 56;
			default:
				return code;
		}
	}

	/**
	 * 0 for the command with the lowest order among those added since clearCommands (the first
	 * added on a tie), 1 for the other current commands, -1 for any other id.
	 */
	static int getKeyType(int id)
	{
		// With command 1 at order 0 and 13 at order 1, getKeyType(1) is 0 and getKeyType(13) is 1.
		// With 13 alone it is 0.
		int first = 0;
		int type = -1;
		for(int i = 0; i < commandCount; i++)
		{
			// The test is strictly less, so the first added wins a tie.
			if(commandOrders[i] < commandOrders[first])
				first = i;
			if(commandIds[i] == id)
				type = 1;
		}
		if(type == 1 && commandIds[first] == id)
			return 0;
		return type;
	}

	/**
	 * Adds the command labelled getString(id). The canvas shows it at the next showCommands.
	 */
	static void addCommand(int id, int order)
	{
		// The Command is made once and keeps its first label and order. A later order only counts
		// in getKeyType.
		if(made[id] == null)
			made[id] = new Command(getString(id), Command.SCREEN, order);
		commandIds[commandCount] = id;
		commandOrders[commandCount] = order;
		commandCount++;
	}

	static void clearCommands()
	{
		commandCount = 0;
		// This also forgets the last chosen command.
		command = -1;
	}

	/**
	 * Puts the current commands on the canvas and takes the others off. The game rebuilds its
	 * commands every frame, so only the changes reach the canvas.
	 */
	static void showCommands()
	{
		boolean[] wanted = new boolean[made.length];
		for(int i = 0; i < commandCount; i++)
			wanted[commandIds[i]] = true;
		for(int id = 0; id < made.length; id++)
		{
			// Only differences from the last call touch the canvas.
			if(shown[id] && !wanted[id])
				canvas.removeCommand(made[id]);
			else if(!shown[id] && wanted[id])
				canvas.addCommand(made[id]);
			shown[id] = wanted[id];
		}
	}

	/**
	 * Records a command chosen on the canvas and returns its id, which getCommand then gives.
	 */
	static int pressCommand(Command c)
	{
		// A Command not in made leaves the last recorded id in place.
		for(int id = 0; id < made.length; id++)
		{
			if(made[id] == c)
				command = id;
		}
		return command;
	}

	static int getCommand()
	{
		return command;
	}

	static void resetState()
	{
		command = -1;
	}

	static DataInputStream openResource(int id)
	{
		// Resources sit at the jar's root as "<id>.bin".
		return new DataInputStream(Device.class.getResourceAsStream("/" + id + ".bin"));
	}

	static byte[] loadBytes(int id)
	{
		return readAll(openResource(id));
	}

	/**
	 * -1 stands for art the game does without, and gives null.
	 */
	static Image loadImage(int id)
	{
		if(id == -1)
			return null;
		try
		{
			return Image.createImage(Device.class.getResourceAsStream("/" + id + ".png"));
		}
		catch(IOException e)
		{
			return null;
		}
	}

	private static byte[] readAll(InputStream in)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try
		{
			int n;
			// Reading stops when read gives 0 or -1. On IOException the bytes read so far are
			// returned.
			while((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
		}
		catch(IOException e) { }
		return out.toByteArray();
	}

	/**
	 * The string table is one "id=text" line per string.
	 */
	static String getString(int id)
	{
		if(strings == null)
		{
			strings = new Hashtable();
			String table;
			try
			{
				// The table is parsed on the first call only, as UTF-8.
				table = new String(readAll(Device.class.getResourceAsStream("/strings.txt")), "UTF-8");
			}
			catch(IOException e)
			{
				table = "";
			}
			int start = 0;
			while(start < table.length())
			{
				int end = table.indexOf('\n', start);
				if(end == -1)
					end = table.length();
				// The id before '=' must parse as an int, and the text runs to the line's end. For
				// "12=Hello", id 12 maps to "Hello".
				int split = table.indexOf('=', start);
				strings.put(new Integer(Integer.parseInt(table.substring(start, split))), table.substring(split + 1, end));
				start = end + 1;
			}
		}
		// An unknown id gives null.
		return (String)strings.get(new Integer(id));
	}

	/**
	 * Puts args[i] in place of each {i} in pattern.
	 */
	static String format(String pattern, String[] args)
	{
		// Each index is replaced everywhere before the next one, so text from args[0] that holds
		// "{1}" is replaced too. For example, format("{0} of {1}", {"3", "6"}) gives "3 of 6".
		for(int i = 0; i < args.length; i++)
		{
			String marker = "{" + i + "}";
			int at;
			while((at = pattern.indexOf(marker)) != -1)
				pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + marker.length());
		}
		return pattern;
	}

	/**
	 * Writes data as record index + 1 of the store name, adding it when the store has fewer.
	 */
	static void saveRecord(String name, byte[] data, int index)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Record ids start at 1. With index or fewer records the data is added at the end, so
			// it lands at index + 1 only when the store holds exactly index records.
			if(store.getNumRecords() > index)
				store.setRecord(index + 1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch(RecordStoreException e) { }
	}

	/**
	 * The first record of the store name, or null when there is none.
	 */
	static byte[] loadRecord(String name)
	{
		try
		{
			// Without create, a missing store throws, and so does a missing record 1. Both give
			// null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch(RecordStoreException e)
		{
			return null;
		}
	}

	/**
	 * World slots: [0] boolean[1] boost on; [1] long[4] throttle, spin (16.16 radians per world
	 * second), turn since take-off and take-off x; [2] int[12] flame offset, box width and height,
	 * jump size, bike, boost level [5], air time in ms [6], max health [9] and health [10]; [3] the
	 * box origin; [9] front and [10] back wheel; [12] the rider on a spring over the frame.
	 */
	static void initWorld(Object[] world, int difficulty)
	{
		world[0] = new boolean[1];
		world[1] = new long[4];
		int[] stats = new int[12];
		stats[0] = 4;
		stats[1] = FRAME + 8;
		stats[2] = 24;
		stats[4] = difficulty;
		// Health is 45000, 30000 or 15000 for difficulty 0, 1 or 2.
		stats[9] = (3 - difficulty) * 15000;
		stats[10] = stats[9];
		world[2] = stats;
		world[3] = new long[2];
		world[9] = new Rider(new long[2], world);
		world[10] = new Rider(new long[2], world);
	}

	/**
	 * The bike stands still at pixel x, with full health, no throttle and no boost.
	 */
	static void resetWorld(Object[] world, int x)
	{
		Rider front = (Rider)world[9];
		Rider back = (Rider)world[10];
		// Each wheel starts 10 pixels from x, so the two start FRAME apart. Their y stays 0 until
		// settleWorld puts them on the track.
		Rider.setPointInt(front.position, x + (FRAME >> 1), 0);
		Rider.setPointInt(back.position, x - (FRAME >> 1), 0);
		Rider[] wheels = {front, back};
		for(int i = 0; i < 2; i++)
		{
			Rider.setVector(wheels[i].velocity, 0L, 0L);
			Rider.setVector(wheels[i].acceleration, 0L, 0L);
			wheels[i].boostFuel = 0L;
		}
		long[] vars = (long[])world[1];
		for(int i = 0; i < vars.length; i++)
			vars[i] = 0L;
		int[] stats = (int[])world[2];
		stats[3] = 0;
		stats[6] = 0;
		stats[10] = stats[9];
		setBoost(world, false);
	}

	/**
	 * Puts both wheels on the track, seats the rider and lets the bike run for ms.
	 */
	static void settleWorld(Object[] world, Object[] level, long ms)
	{
		for(int i = 9; i <= 10; i++)
		{
			Rider wheel = (Rider)world[i];
			// A step with no push and no time only finds the track under the wheel. The wheel's y
			// is then set to its trackLength.
			wheel.step(level, 0L, 0L);
			wheel.position[1] = wheel.trackLength;
		}
		long[] seat = middle(world);
		Object[] spring = new Object[3];
		ItemList.initSpring(spring, seat);
		// The bounds are 8.0 and 12.0 and the start is 10.0, all in 16.16.
		ItemList.setMinBound(spring, 524288L);
		ItemList.setMaxBound(spring, 786432L);
		ItemList.setPosition(spring, 655360L);
		world[12] = spring;
		// ms becomes 16.16 seconds, so 500 ms gives 32768. The jump size is cleared afterwards, so
		// settling reports no jump.
		stepWorld(world, level, (int)((ms << 16) / 1000L));
		((int[])world[2])[3] = 0;
	}

	/**
	 * One step of stepScale seconds (16.16). Returns the signed angle (16.16 radians) between
	 * bike and track when a jump of at least 300 ms ends, with its size in world[2][3], and
	 * Long.MAX_VALUE otherwise.
	 */
	static long stepWorld(Object[] world, Object[] level, int stepScale)
	{
		Rider front = (Rider)world[9];
		Rider back = (Rider)world[10];
		long[] vars = (long[])world[1];
		int[] stats = (int[])world[2];
		// This is taken before the step, so take-off and landing can be told apart after it.
		boolean flying = isAirborne(world);
		long push = vars[0];
		if(((boolean[])world[0])[0])
			push = THROTTLE + (BOOST >> stats[5]);
		long time = (long)stepScale * TIME_SCALE;
		// There is always at least one substep, and each is shorter than SUBSTEP. stepScale 6554
		// gives time 13108, split into 3 substeps of 4369.
		int steps = (int)(time / SUBSTEP) + 1;
		long dt = time / steps;
		for(int i = 0; i < steps; i++)
		{
			moveWheel(front, level, push, dt);
			moveWheel(back, level, push, dt);
			long[] frame = frameOf(world);
			long[] unit = Rider.unitVector(frame);
			// The wheels are pulled back to a frame's length apart, and their speeds along the
			// frame are evened out.
			long pull = Rider.vectorLength(frame) - ((long)FRAME << 16) >> 1;
			long slide = (front.velocity[0] - back.velocity[0]) * unit[0] + (front.velocity[1] - back.velocity[1]) * unit[1] >> 17;
			for(int k = 0; k < 2; k++)
			{
				front.position[k] -= unit[k] * pull >> 16;
				back.position[k] += unit[k] * pull >> 16;
				front.velocity[k] -= unit[k] * slide >> 16;
				back.velocity[k] += unit[k] * slide >> 16;
			}
			if(isAirborne(world))
			{
				// In the air the frame turns about its middle by spin.
				long turn = vars[1] * dt >> 16;
				vars[2] += turn;
				long[] seat = middle(world);
				long[] half = new long[2];
				Rider.subtractVector(half, seat, front.position);
				// This is a small-angle turn without sine or cosine. The pull in each substep
				// brings the frame back to its length.
				Rider.setPointLong(front.position, seat[0] + half[0] - (turn * half[1] >> 16), seat[1] + half[1] + (turn * half[0] >> 16));
				// The back wheel is the front one mirrored through the seat, so the middle does
				// not move.
				Rider.setPointLong(back.position, (seat[0] << 1) - front.position[0], (seat[1] << 1) - front.position[1]);
			}
			else
			{
				vars[1] = 0L;
			}
		}

		long landing = Long.MAX_VALUE;
		// At take-off, air time, turn and take-off x start again.
		if(!flying && isAirborne(world))
		{
			stats[6] = 0;
			vars[2] = 0L;
			vars[3] = front.position[0];
		}
		else if(flying && isAirborne(world))
		{
			// 16.16 seconds become ms, so 6554 gives 100.
			stats[6] += stepScale * 1000 >> 16;
		}
		else if(flying && stats[6] >= 300)
		{
			// Shifting 16.16 pixels by 20 counts whole 16-pixel lengths, so 160 pixels from
			// take-off gives 10.
			stats[3] = (int)(Math.abs(front.position[0] - vars[3]) >> 20);
			long[] bike = frameOf(world);
			long[] track = new long[2];
			// The track vector takes the bike's x and the difference of the wheels' trackLength.
			// The angle comes from the dot and cross products with the bike.
			Rider.setVector(track, bike[0], front.trackLength - back.trackLength);
			landing = angle(track[0] * bike[0] + track[1] * bike[1] >> 16, track[0] * bike[1] - track[1] * bike[0] >> 16);
		}

		// The box around the rider and the rider's seat follow the frame.
		long[] seat = middle(world);
		// The box stands half its width left of the seat and 16 pixels above it.
		Rider.setPointLong((long[])world[3], seat[0] - ((long)stats[1] << 15), seat[1] - (16L << 16));
		Object[] spring = (Object[])world[12];
		Rider.copyVector((long[])spring[0], seat);
		long[] unit = Rider.unitVector(frameOf(world));
		long[] down = new long[2];
		// This is the frame's direction turned a quarter turn, for the spring.
		Rider.setVector(down, -unit[1], unit[0]);
		ItemList.stepSpring(spring, stepScale, down);
		return landing;
	}

	/**
	 * Moves a wheel by its velocity after Rider.step. On the track, the part of the velocity that
	 * points into it is taken away.
	 */
	private static void moveWheel(Rider wheel, Object[] level, long push, long dt)
	{
		wheel.step(level, push, dt);
		if(!wheel.isAirborne())
		{
			// lateralForce serves as the sine of the slope and slopeX as its cosine, both in
			// 16.16.
			long slopeX = Rider.integerSqrt(65536L - (wheel.lateralForce * wheel.lateralForce >> 16));
			long into = wheel.velocity[1] * slopeX - wheel.velocity[0] * wheel.lateralForce >> 16;
			// Only speed into the track is removed. Speed away from it stays, so a wheel can leave
			// the track.
			if(into > 0L)
			{
				wheel.velocity[0] += into * wheel.lateralForce >> 16;
				wheel.velocity[1] -= into * slopeX >> 16;
			}
		}
		// Acceleration is cleared so it acts for one substep only.
		Rider.setVector(wheel.acceleration, 0L, 0L);
		// Velocity and dt are both 16.16, so >> 16 leaves 16.16 pixels. Velocity 1.0 for 0.1 s
		// moves 31 × 6554, about 3.1 pixels.
		wheel.position[0] += wheel.velocity[0] * dt * UNIT >> 16;
		wheel.position[1] += wheel.velocity[1] * dt * UNIT >> 16;
	}

	/**
	 * The frame from the back wheel to the front one.
	 */
	private static long[] frameOf(Object[] world)
	{
		long[] frame = new long[2];
		Rider.subtractVector(frame, ((Rider)world[10]).position, ((Rider)world[9]).position);
		return frame;
	}

	private static long[] middle(Object[] world)
	{
		long[] seat = new long[2];
		Rider.copyVector(seat, ((Rider)world[9]).position);
		Rider.addVector(seat, ((Rider)world[10]).position);
		Rider.halveVector(seat);
		return seat;
	}

	/**
	 * The angle of (x, y) in 16.16 radians, from -pi to pi, to within a third of a degree.
	 */
	private static long angle(long x, long y)
	{
		long ax = Math.abs(x);
		long ay = Math.abs(y);
		if(ax == 0L && ay == 0L)
			return 0L;
		// z is the smaller of |x| and |y| over the larger, so it is at most 1.0.
		long z = ay <= ax ? (ay << 16) / ax : (ax << 16) / ay;
		// atan(z) ≈ (π/4)z + 0.273 z(1 − z), with 51472 as π/4 and 17891 as 0.273.
		long a = (z * 51472L >> 16) + ((z * 17891L >> 16) * (65536L - z) >> 16);
		// Above 45° the angle is π/2 less the angle of the swapped ratio. x < 0 then mirrors it
		// into the left half.
		if(ay > ax)
			a = HALF_PI - a;
		if(x < 0L)
			a = (HALF_PI << 1) - a;
		return y < 0L ? -a : a;
	}

	static boolean isAirborne(Object[] world)
	{
		return ((Rider)world[9]).isAirborne() && ((Rider)world[10]).isAirborne();
	}

	/**
	 * Whole turns made since take-off.
	 */
	static int getRotation(Object[] world)
	{
		// For example, 1.5 turns either way gives 1.
		return (int)(Math.abs(((long[])world[1])[2]) / TWO_PI);
	}

	static int getSpeed(Object[] world)
	{
		// This is the back wheel's horizontal velocity in 16.16, negative when rolling back.
		return (int)((Rider)world[10]).velocity[0];
	}

	static void accelerate(Object[] world, long amount)
	{
		long[] vars = (long[])world[1];
		// The throttle rises by amount × 10, held at THROTTLE. decelerate stops at 0.
		vars[0] = Math.min(vars[0] + amount * THROTTLE_RATE, THROTTLE);
	}

	static void decelerate(Object[] world, long amount)
	{
		long[] vars = (long[])world[1];
		vars[0] = Math.max(vars[0] - amount * THROTTLE_RATE, 0L);
	}

	/**
	 * In the air, dir -1 turns the bike back, 1 forward, and 0 turns it back to level. On the
	 * track, -1 brakes.
	 */
	static void lean(Object[] world, long amount, int dir)
	{
		long[] vars = (long[])world[1];
		if(dir == 0)
		{
			long[] frame = frameOf(world);
			// Spin is set to four times the frame's angle, in the opposite direction, so the bike
			// turns back toward level.
			vars[1] = -(angle(frame[0], frame[1]) << 2);
		}
		else if(isAirborne(world))
		{
			vars[1] = Math.max(-MAX_SPIN, Math.min(MAX_SPIN, vars[1] + dir * amount * LEAN_RATE));
		}
		else
		{
			for(int i = 9; i <= 10; i++)
				Rider.scaleVector(((Rider)world[i]).velocity, 65536L - Math.min(amount << 1, 65536L));
		}
	}

	static void setBoost(Object[] world, boolean on)
	{
		((boolean[])world[0])[0] = on;
	}

	/**
	 * A boost drives at full throttle and BOOST >> level more: level 0 is the strongest, each
	 * level after it adds half as much, and 32 adds nothing.
	 */
	static void setBoostLevel(Object[] world, int level)
	{
		((int[])world[2])[5] = level;
	}

	/**
	 * Moves every point of the bike dx pixels.
	 */
	static void shiftWorld(Object[] world, int dx)
	{
		Rider.addPixelX(((Rider)world[9]).position, dx);
		Rider.addPixelX(((Rider)world[10]).position, dx);
		Rider.addPixelX((long[])world[3], dx);
		Rider.addPixelX((long[])((Object[])world[12])[0], dx);
		Rider.addPixelX((long[])((Object[])world[12])[1], dx);
		((long[])world[1])[3] += (long)dx << 16;
	}

	/**
	 * Fills both wheels with fuel and starts a distance streak.
	 */
	static void refillFuel(Object[] world)
	{
		((Rider)world[9]).boostFuel = FUEL;
		((Rider)world[10]).boostFuel = FUEL;
		Rider.addDistance(Rider.state, ((Rider)world[10]).position[0]);
	}

	static void drawWorld(Object[] world, Graphics g, int camX, int camY)
	{
		Rider front = (Rider)world[9];
		Rider back = (Rider)world[10];
		Object[] spring = (Object[])world[12];
		long[] seat = (long[])spring[0];
		long[] body = (long[])spring[1];
		g.setColor(0x404040);
		Rider.drawLineWide(g, Rider.xPixel(back.position) - camX, Rider.yPixel(back.position) - camY,
				Rider.xPixel(front.position) - camX, Rider.yPixel(front.position) - camY);
		g.setColor(0xcc0000);
		Rider.drawLineWide(g, Rider.xPixel(seat) - camX, Rider.yPixel(seat) - camY, Rider.xPixel(body) - camX, Rider.yPixel(body) - camY);
		// This draws a 5 by 5 square on the rider's body point.
		g.fillRect(Rider.xPixel(body) - camX - 2, Rider.yPixel(body) - camY - 4, 5, 5);
		front.draw(g, camX, camY, false);
		back.draw(g, camX, camY, true);
	}
}
