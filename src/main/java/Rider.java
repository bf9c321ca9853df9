/*
 * Simulates one rider point (a wheel or body) in 16.16 fixed point against a height-sampled track,
 * and drives a whole race session through static methods. These methods share state in static
 * fields and in Object[] arrays whose numbered slots hold typed arrays: a session array, a level
 * array built in handleEvent, a world array filled by Device.initWorld, and a map-screen array
 * from initObjects. A session starts with initSession, then handleEvent must run with phases 0,
 * 25, 50 and 75 in that order, since each phase reads what the one before built. After that, onKey
 * records key changes, tick applies them once per frame along with scoring, damage and finish
 * rules, and render draws tiles, sprites, HUD and popups. Track sections load into back buffers
 * that swapBuffers exchanges with the current ones as the camera crosses a section edge, and
 * progress goes to and from a record through saveState and loadState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Rider
{
	/**
	 * Physics bases in 16.16 fixed point, where 65536 is 1.0; the static block derives the working
	 * values from them.
	 */
	private static int baseStep;
	public static final int initialSpeed;
	private static int frictionBase;
	private static int dragBase;
	private static int limitBase;
	/**
	 * Strength of the ground correction and the airborne downward push: 104857 * 3 / 2 truncates
	 * to 157285.
	 */
	private static int scaledStep;
	public static final int frictionCoeff;
	/**
	 * Ground friction factor: each grounded step subtracts velocity * speed >> 16 from
	 * acceleration. Phase 50 of handleEvent resets it to initialSpeed and adjusts it per stage.
	 */
	public static long speed;
	/**
	 * Factor of the quadratic drag term in step, reset and adjusted per stage together with speed.
	 */
	private static long dragValue;
	public static final int maxLimit;

	/**
	 * Point position in 16.16 pixels with y growing downward, so a larger y is lower on screen.
	 * The public constructor keeps the caller's array as this field.
	 */
	public long[] position;

	/**
	* Current velocity.
	*/
	public long[] velocity;
	/**
	 * Scratch vector: step first fills it with the unit track tangent, and a grounded step with
	 * positive x velocity then turns it into the slope reaction.
	 */
	public long[] force;
	/**
	 * Accumulated acceleration; step adds to it and scales it by dt but never zeroes it.
	 */
	public long[] acceleration;
	/**
	 * x velocity saved at the end of step; the next grounded step scales the correction vector by
	 * this value divided by 12.0.
	 */
	public long prevVelocityX;

	/**
	* Decaying correction force left over from last frame.
	*/
	private long[] correction;

	/**
	* Are the wheels off the ground?
	*/
	private boolean airborne;
	private Image frontImage;
	private Image backImage;
	/**
	* Stores rider's animation frame.
	*/
	private int frameIndex;
	/**
	 * Track height in 16.16 pixels under position[0], sampled at the start of each step.
	 */
	public long trackLength;
	/**
	 * Extra clearance added to position[1] in the contact test. It drains on the ground in
	 * proportion to the slope and is set to zero in the air.
	 */
	public long boostFuel;
	/**
	 * Holds a copy of the unit tangent taken in step before force is reused.
	 */
	private long[] lastPosition;
	/**
	 * y component of the unit tangent at the last ground contact.
	 */
	public long lateralForce;

	/**
	 * Record name shared by saveState and loadState.
	 */
	private static String saveName;
	private static boolean hasInput;
	private static boolean nitroRequested;
	private static boolean noThrottle;
	public static boolean throttleRequested;
	private static boolean brakeRequested;
	public static boolean turnRequested;
	private static boolean leanBackRequested;
	/**
	 * Race clock value in ms when the run ended; it feeds the time bonus and the result popup.
	 */
	private static long finishTime;
	/**
	 * Index into the level bests session[1] and the flags session[10]: stage id plus 33 per
	 * region.
	 */
	private static int levelIndex;
	/**
	 * Index into the track bests session[2]: row plus 6 per region, set when a stage is chosen.
	 */
	private static int trackIndex;
	/**
	 * Play mode. Mode 6 keeps stage, race and points across runs, and loadState switches to it.
	 */
	public static byte gameMode;
	private static int bestStage;
	public static int difficulty;
	/**
	 * Session array kept by initSession so that followRider, which receives only the level array,
	 * can award pickups.
	 */
	public static Object[] state;
	/**
	 * Set once the finish is passed; tick uses it to blink the finish message and to wait 2000 ms
	 * before reporting the result.
	 */
	private static boolean finishing;
	/**
	 * Frame time in ms: tick replaces 0 with 100 and caps it at 200.
	 */
	private static int frameDelta;
	/**
	 * Wall-clock ms that tick compares with System.currentTimeMillis for pacing and with the
	 * finish and blink stamps.
	 */
	public static long nowMillis;
	/**
	 * Race clock in ms shown on the HUD. It runs only after the countdown and stops at 5999999.
	 */
	private static long clockMs;
	/**
	 * frameDelta as seconds in 16.16, passed to Device for throttle, lean and braking.
	 */
	private static int stepScale;
	/**
	 * Height of the pickup strip image, also used as the pickup frame width and hit box size.
	 */
	private static int pickupSize;
	private static int screenHeight;
	/**
	 * Boost meter from 0 to 15000. It is drawn as the top bar, filled by stunts, distance and
	 * pickups, and drained while boosting.
	 */
	private static int score;
	private static int combo;
	private static int jumpCount;
	public static Object[] textFont;
	public static Object[] popupFont;
	private static byte lastResult;
	private static int pendingEvent;
	private static int lastKey;
	/**
	 * Held-key flags set on press by onKey. The released flags below clear them only at the end of
	 * tick, so a press and release inside one frame still act for that frame.
	 */
	private static boolean throttleKeyDown;
	private static boolean turnKeyDown;
	private static boolean brakeKeyDown;
	private static boolean fireKeyDown;
	private static boolean upKeyReleased;
	private static boolean throttleKeyReleased;
	private static boolean turnKeyReleased;
	private static boolean brakeKeyReleased;
	private static boolean fireKeyReleased;
	private static boolean escapeKeyReleased;
	private static boolean escapeKeyDown;
	/**
	 * nowMillis when the finish was passed; the result follows 2000 ms later.
	 */
	private static long finishStartMillis;
	private static int viewWidth;
	private static int viewHeight;
	/**
	 * Sky fill colour for renderWorld; phase 50 replaces it for stages 0 to 2.
	 */
	private static int skyColor = 11919354;
	/**
	 * Pixel x of the last tile column of a section.
	 */
	private static int lastTileX;
	/**
	 * Section width in pixels (tiles across times tile size). The camera, sprite x and pickup x of
	 * the next section are offset by it.
	 */
	private static int sectionWidth;
	/**
	 * Finish line x: half a screen before the last tile column, so the camera can still centre on
	 * it.
	 */
	private static int finishX;

	/**
	 * Copies the bases into the values the physics reads, so per-stage changes to speed and
	 * dragValue always start from the bases.
	 */
	static
	{
		saveName = "ridesave";
		difficulty = 1;
		int[] skyColors = {7486976, 15236864, 15004659};
		baseStep = 104857;
		initialSpeed = 60948;
		frictionBase = 9830;
		dragBase = 7864;
		limitBase = 163840;
		scaledStep = baseStep * 3 / 2;
		frictionCoeff = frictionBase;
		speed = initialSpeed;
		dragValue = dragBase;
		maxLimit = limitBase;
	}

	/**
	 * Builds a rider point at nPosition and loads its two images, indexed by element 4 of the int
	 * array in args[2]. The point starts airborne until the first step tests contact.
	 */
	public Rider(long[] nPosition, Object[] args)
	{
		this(nPosition[0], nPosition[1]);
		airborne = true;
		position = nPosition;
		if(frontImage == null)
			frontImage = Device.loadImage(Device.frontImageIds[((int[])args[2])[4]]);
		if(backImage == null)
			backImage = Device.loadImage(Device.backImageIds[((int[])args[2])[4]]);
	}

	/**
	 * Allocates all vectors; force starts as the unit x vector (1.0, 0).
	 */
	private Rider(long positionX, long positionY)
	{
		lastPosition = new long[2];
		long[] start = new long[2];
		setPointLong(start, positionX, positionY);
		position = start;
		velocity = new long[2];
		long[] unitX = new long[2];
		setPointInt(unitX, 1, 0);
		force = unitX;
		prevVelocityX = 0L;
		trackLength = 0L;
		acceleration = new long[2];
		correction = new long[2];
	}

	/**
	* Returns the airborne flag.
	*/
	public final boolean isAirborne()
	{
		return airborne;
	}

	/**
	* Advances simulation for given time step.
	*/
	public final long[] step(Object[] args, long throttle, long dt)
	{
		// args is the level array. Sampling the track 6.0 pixels behind position[0] gives the
		// slope: force becomes (6.0, h(x) - h(x - 6.0)) and is then scaled to unit length. With h
		// rising 3 pixels over that run, the tangent is about (0.894, 0.447).
		trackLength = sampleTrack(args, position[0]);
		setVector(force, 393216L, trackLength - sampleTrack(args, position[0] - 393216L));
		normalizeVector(force);
		copyVector(lastPosition, force);
		// touching the track
		if(position[1] + 131072L + boostFuel >= trackLength)
		{
			// Contact is tested with 2.0 pixels of slack plus boostFuel; only true penetration
			// below the track snaps the point up onto it.
			if(position[1] + boostFuel > trackLength)
				position[1] = trackLength - boostFuel;
			long x = force[0];
			long y = force[1];
			lateralForce = y;
			// Fuel drains by |tangent y| * dt * 50. A tangent y of 0.5 (32768) with dt 0.05 s
			// (3276) removes 32768 * 163800 >> 16 = 81900, and fuel never goes below zero.
			if(boostFuel > 0L)
			{
				boostFuel -= abs(lateralForce) * (dt * 50L) >> 16;
				if(boostFuel < 0L)
					boostFuel = 0L;
			}

			// Deflect speed back into force
			setVector(correction, y * scaledStep >> 16, (65536L - x) * scaledStep >> 16);
			// The correction (tangent y, 1 - tangent x) * scaledStep pushes along the track normal
			// and then grows with last step's x velocity: at 12.0 it keeps full size, at 6.0 half.
			scaleVector(correction, (prevVelocityX << 16) / 786432L);

			// Only forward motion gets the slope reaction. The negated tangent is projected onto
			// the unit velocity, scaled by the velocity length, reduced by the unit velocity, and
			// added to acceleration.
			if(velocity[0] > 0L)
			{
				long[] direction = new long[2];
				assignVector(direction, velocity);
				long[] unitDirection = direction;
				long mag;
				// A zero length skips the division, which would otherwise throw.
				if((mag = vectorLength(velocity)) > 0L)
					divideVector(unitDirection, mag);

				force[0] = -force[0];
				force[1] = -force[1];
				scaleVector(force, force[0] * unitDirection[0] + force[1] * unitDirection[1] >> 16);
				if(mag > 0L)
					scaleVector(force, mag);
				force[0] -= unitDirection[0];
				force[1] -= unitDirection[1];
				addVector(acceleration, force);
			}

			// Throttle acts along the tangent, then ground friction opposes velocity in proportion
			// to speed.
			acceleration[0] += throttle * x >> 16;
			acceleration[1] += throttle * y >> 16;
			acceleration[0] -= velocity[0] * speed >> 16;
			acceleration[1] -= velocity[1] * speed >> 16;
			// Contact clears the flag and the air branch sets it again.
			airborne = false;
			// The frame index comes from the level's surface bytes (args[14]), one per half-tile
			// segment. It is set only when a segment and the next agree, so boundaries between
			// surfaces read 0. The bound keeps segment + 1 inside the 2 * width + 1 entries.
			int tileX = (int)position[0] >> 16;
			byte frame = 0;
			if(tileX < 0)
				tileX = 0;
			int segment;
			if((segment = tileX / ((int[])args[16])[15]) < (((int[])args[16])[4] << 1) - 1
					&& ((byte[])args[14])[segment] == ((byte[])args[14])[segment + 1])
			{
				frame = ((byte[])args[14])[segment];
			}
			frameIndex = frame;
		}
		else
		{
			// In the air, fuel is cleared and correction becomes a fixed downward push of
			// scaledStep * 0.6 (39321 / 65536).
			boostFuel = 0L;
			setVector(correction, 0L, scaledStep * 39321L >> 16);
			airborne = true;
		}
		// Quadratic drag uses |velocity x| for both components, on the ground and in the air.
		acceleration[0] -= (velocity[0] * abs(velocity[0]) >> 16) * dragValue >> 16;
		acceleration[1] -= (velocity[1] * abs(velocity[0]) >> 16) * dragValue >> 16;
		// Both vectors are scaled by dt before being added, so velocity changes by rate times
		// time. Position is not moved here, only clamped to the track.
		scaleVector(correction, dt);
		scaleVector(acceleration, dt);
		addVector(velocity, acceleration);
		addVector(velocity, correction);
		if(position[1] > trackLength)
			position[1] = trackLength;
		this.prevVelocityX = velocity[0];
		// The result is always null; callers read the fields.
		return null;
	}

	/**
	 * Returns -f for zero and negative input; Long.MIN_VALUE stays negative.
	 */
	private static long abs(long f)
	{
		if(f > 0L)
			return f;
		return -f;
	}

	private static void addSpeed(long f)
	{
		speed += f;
	}

	/**
	 * Draws the back image when reverse is true, centred on the point's pixel position minus the
	 * camera offset. Nothing is drawn if the image is null.
	 */
	public final void draw(Graphics g, int xOffset, int yOffset, boolean reverse)
	{
		Image image = reverse ? backImage : frontImage;
		if(image != null)
			g.drawImage(image, ((int)position[0] >> 16) - xOffset, ((int)position[1] >> 16) - yOffset, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Allocates the session slots: args[4] int counters, args[5] long timers, args[9] byte flags,
	 * args[10] 99 level flags, args[2] 18 track bests, args[3] 7 values and args[11] 21 flags. The
	 * pending key args[4][0] and race args[4][31] start at -1, and the font specs and the array
	 * itself are kept in statics.
	 */
	public static void initSession(Object[] args, Object[] textFontSpec, Object[] popupFontSpec)
	{
		args[4] = new int[42];
		args[5] = new long[6];
		args[9] = new byte[23];
		((int[])args[4])[0] = -1;
		args[10] = new boolean[99];
		args[2] = new int[18];
		((byte[])args[9])[8] = 1;
		((int[])args[4])[31] = -1;
		args[3] = new int[7];
		args[11] = new boolean[21];

		textFont = textFontSpec;
		popupFont = popupFontSpec;
		state = args;

		// Level bests are allocated only when absent, so a second call keeps scores loaded
		// earlier.
		if((int[])args[1] == null)
			args[1] = new int[99];
		for(int i = 0; i < ((boolean[])args[11]).length; i++)
			((boolean[])args[11])[i] = false;
	}

	/**
	 * Copies the live career fields into the saved slots and raises the save flag args[9][19].
	 */
	public final static void restoreStats(Object[] args)
	{
		copyStats(args);
		((byte[])args[9])[19] = 1;
	}

	/**
	 * Live-to-saved mapping: [14] to [4], [32] to [5], [31] to [6], [33] to [9] and [34] to [8],
	 * with [7] cleared. syncState applies the reverse, and saveState writes the saved slots.
	 */
	private static void copyStats(Object[] args)
	{
		((int[])args[4])[6] = ((int[])args[4])[31];
		((int[])args[4])[4] = ((int[])args[4])[14];
		((int[])args[4])[5] = ((int[])args[4])[32];
		((int[])args[4])[7] = 0;
		((int[])args[4])[9] = ((int[])args[4])[33];
		((int[])args[4])[8] = ((int[])args[4])[34];
	}

	/**
	 * Zeroes the saved career slots and the career-active flag args[9][3].
	 */
	public final static void clearStats(Object[] args)
	{
		((int[])args[4])[6] = 0;
		((int[])args[4])[4] = 0;
		((int[])args[4])[5] = 0;
		((int[])args[4])[7] = 0;
		((int[])args[4])[9] = 0;
		((int[])args[4])[8] = 0;
		((byte[])args[9])[3] = 0;
	}

	/**
	* Runs one loading step; phase is 0, 25, 50 or 75.
	*/
	public final static void handleEvent(Object[] args, int phase)
	{
		// Phase 0 clears the level, message and run totals, starts a fresh career in mode 6 when
		// none is active, and reads 99 track lists from a resource.
		if(phase == 0)
		{
			args[16] = null;
			Device.resetState();
			((byte[])args[9])[5] = 0;
			args[6] = null;
			resetRun(args);
			// A new career sets the active flag, zeroes points, stage and saved counters, then
			// raises the save flag.
			if(gameMode == 6 && ((byte[])args[9])[3] == 0)
			{
				((byte[])args[9])[3] = 1;
				((int[])args[4])[34] = 0;
				((int[])args[4])[33] = 0;
				((int[])args[4])[14] = 0;
				((int[])args[4])[23] = 0;
				((int[])args[4])[27] = 0;
				((int[])args[4])[30] = 0;
				((byte[])args[9])[19] = 1;
			}
			// Each list is a count followed by that many section ids, with the count kept at index
			// 0. A read failure is swallowed and leaves the remaining lists null.
			args[8] = new short[99][];
			DataInputStream dinputstream = null;
			try
			{
				dinputstream = Device.openResource(65575);
				for(int i = 0; i < 99; i++)
				{
					short count = dinputstream.readShort();
					short tracks[] = new short[count + 1];
					tracks[0] = count;
					for(int k = 1; k < tracks.length; k++)
						tracks[k] = dinputstream.readShort();
					((short[][])args[8])[i] = tracks;
				}
			}
			catch(Exception exception) { }
			finally
			{
				try
				{
					dinputstream.close();
				}
				catch(IOException e) { }
			}
		}
		else if(phase == 25)
		{
			// Phase 25 creates the world and, for modes 0, 1 and 6, the level array for
			// levelIndex.
			if((Image)args[12] == null)
				args[12] = Device.loadImage(65539);
			Object[] world = new Object[14];
			Device.initWorld(world, difficulty);
			args[14] = world;
			Device.setBoost((Object[])args[14], false);
			// level[9] holds the section ids, level[19] their raw bytes, level[18] 41 sprite
			// images and level[16] the int view state. prepareLevel loads the first sections from
			// level[19].
			if(gameMode == 0 || gameMode == 1 || gameMode == 6)
			{
				Object[] level = new Object[29];
				short[] frames = ((short[][])args[8])[levelIndex];
				level[8] = new boolean[3];
				level[16] = new int[24];
				level[17] = new long[1];
				((int[])level[16])[7] = 2;
				int[] scales = {65536, 2048, 2048, 65536};
				int[] delays = {600, 1500, 2400, 3000};
				((int[])level[16])[22] = 0;
				// Without a list, the section count stays 2 and no section data is loaded.
				if(frames != null)
				{
					((int[])level[16])[7] = frames[0];
					level[9] = new short[((int[])level[16])[7]];
					System.arraycopy(frames, 1, (short[])level[9], 0, ((int[])level[16])[7]);
					level[19] = new byte[((int[])level[16])[7]][];
					for(int i = 0; i < ((byte[][])level[19]).length; i++)
						((byte[][])level[19])[i] = Device.loadBytes(Device.levelDataIds[((short[])level[9])[i]]);
				}
				level[18] = new Image[41];
				for(int i = 0; i < 41; i++)
					((Image[])level[18])[i] = Device.loadImage(Device.spriteIds[i]);
				prepareLevel(level);
				args[16] = level;
			}
		}
		else if(phase == 50)
		{
			// Phase 50 needs the section size that phase 25 loaded. It sets friction, drag and sky
			// per stage args[4][14], then the tile metrics, screen layout and camera.
			speed = initialSpeed;
			dragValue = dragBase;
			switch(((int[])args[4])[14])
			{
				// Stage 0 lowers drag by a sixth: 7864 - 1310 = 6554.
				case 0:
					skyColor = 14933260;
					dragValue += -dragBase / 6;
					break;
				// Stage 1 raises friction by a tenth: 60948 + 6094 = 67042.
				case 1:
					skyColor = 16762912;
					addSpeed(initialSpeed / 10);
					break;
				// Stage 2 shifts a negative value, -60948 >> 3 = -7619, so speed becomes 53329.
				case 2:
					skyColor = 5685175;
					addSpeed(-initialSpeed >> 3);
					break;
				default:
					break;
			}
			Object[] level = (Object[])args[16];
			if((Image)level[23] == null)
				level[23] = Device.loadImage(Device.tileSetIds[0]);
			if((Image)level[21] == null)
				level[21] = Device.loadImage(65564);
			if((Image)level[24] == null)
				level[24] = Device.loadImage(65563);
			if((Image)level[25] == null)
				level[25] = Device.loadImage(65565);
			if((Image)level[26] == null)
				level[26] = Device.loadImage(65566);
			if((Image)level[27] == null)
				level[27] = Device.loadImage(-1);
			if((Image)level[28] == null)
				level[28] = Device.loadImage(65567);
			// Tile size [14] is an eighth of the tile sheet height and [15] half of that, and [16]
			// is the number of tiles per sheet row. A 128-pixel-high sheet gives 16-pixel tiles
			// and 8-pixel half tiles.
			screenHeight = Device.getHeight();
			pickupSize = ((Image)level[21]).getHeight();
			Image tiles = (Image)level[23];
			level[22] = tiles;
			((int[])level[16])[14] = tiles.getHeight() >> 3;
			((int[])level[16])[15] = ((int[])level[16])[14] >> 1;
			((int[])level[16])[16] = tiles.getWidth() / ((int[])level[16])[14];
			// Both section widths come from [4], which loadLevel sets, so every section is assumed
			// to share one width.
			lastTileX = (((int[])level[16])[4] - 1) * ((int[])level[16])[14];
			sectionWidth = ((int[])level[16])[4] * ((int[])level[16])[14];
			viewWidth = Device.getWidth();
			finishX = lastTileX - (viewWidth >> 1);
			// The vertical dead zone runs from 3/8 to 5/8 of the view height ([1] to [1] + [0]);
			// the horizontal anchor [23] is mid-screen.
			viewHeight = Device.getHeight();
			((int[])level[16])[0] = viewHeight >> 2;
			((int[])level[16])[1] = (viewHeight >> 3) * 3;
			((int[])level[16])[23] = viewWidth >> 1;
			((int[])level[16])[2] = viewWidth / ((int[])level[16])[14] + 1;
			// Columns drawn = view width / tile + 1, plus one more when the division is not exact:
			// a 176-pixel view with 16-pixel tiles needs 12 columns, a 180-pixel view needs 13.
			if(viewWidth % ((int[])level[16])[14] != 0)
				((int[])level[16])[2] = ((int[])level[16])[2] + 1;
			((int[])level[16])[3] = viewHeight / ((int[])level[16])[14] + 1;
			if(viewHeight % ((int[])level[16])[14] != 0)
				((int[])level[16])[3] = ((int[])level[16])[3] + 1;
			((int[])level[16])[6] = ((int[])level[16])[5] * ((int[])level[16])[14];
			((int[])level[16])[9] = viewWidth / 3 << 1;
			// The level keeps a reference to the world so the camera and drawing code reach the
			// riders.
			level[20] = args[14];
			clockMs = 0L;
			((int[])level[16])[11] = pickupSize;
			// resetView places the riders and the camera, so all metrics above must be set first.
			resetView(level);
			// args[0] is the 14-digit scratch buffer for drawNumber. The digit strip holds 13
			// glyphs, which gives the digit width args[9][2] and height args[9][1].
			args[0] = new byte[14];
			args[13] = Device.loadImage(65571);
			((byte[])args[9])[2] = (byte)(((Image)args[13]).getWidth() / 13);
			((byte[])args[9])[1] = (byte)((Image)args[13]).getHeight();
			((int[])args[4])[37] = pickupSize >> 2;
			((int[])args[4])[39] = screenHeight + ((int[])args[4])[37];
			((int[])args[4])[38] = ((int[])args[4])[39] + 3;
			((int[])args[4])[38] = ((int[])args[4])[38] + (pickupSize >> 2);
			frameDelta = 0;
		}
		else if(phase == 75)
		{
			// Phase 75 creates the popup once and enters the start phase.
			if((Object[])args[15] == null)
			{
				Object[] popup = new Object[5];
				ItemList.initSizes(popup);
				args[15] = popup;
			}
			dispatchPhase(args, 0);
		}
		// Every phase ends by incrementing counter args[4][36], clearing the finish state and
		// wiping any message.
		initEvent(args);
	}

	private static final void initEvent(Object[] args)
	{
		((int[])args[4])[36] = ((int[])args[4])[36] + 1;
		finishing = false;
		((long[])args[5])[3] = 0L;
		showMessage(args, null, true);
	}

	/**
	 * Records the requested phase in args[4][2] and, at the end, as current phase args[4][1]. On
	 * its next call tick consumes [2] and skips that frame.
	 */
	private static void dispatchPhase(Object[] args, int phase)
	{
		((int[])args[4])[2] = phase;
		switch(((int[])args[4])[2])
		{
			// start of a run
			case 0:
				((byte[])args[9])[11] = 1;
				// Modes other than 0, 1 and 6 show an intro popup and set the lock [9][5]. Modes 0
				// and 6 show the level's best score and rank, or a first-try text when the best is
				// 0. Every mode starts the countdown flag [9][11].
				if(gameMode != 0 && gameMode != 6)
				{
					if(gameMode != 1)
					{
						clearFlags();
						((int[])args[4])[13] = 0;
						String text = Device.getString(Device.introTextIds[0]);
						ItemList.createPopup((Object[])args[15], null, text);
						((byte[])args[9])[5] = 1;
						((byte[])args[9])[20] = 1;
					}
				}
				else
				{
					((int[])args[4])[12] = rankFor(((int[])args[1])[levelIndex]);
					if(((int[])args[1])[levelIndex] > 0)
						ItemList.createPopup((Object[])args[15], Device.getString(94), (new StringBuffer()).append(Device.getString(96)).append(' ').append(((int[])args[4])[12]).append("\\n").append(Device.getString(97)).append(' ').append(((int[])args[1])[levelIndex]).append("\\n").append(Device.getString(193)).toString());
					else
						ItemList.createPopup((Object[])args[15], Device.getString(94), (new StringBuffer()).append(Device.getString(98)).append("\\n").append(Device.getString(193)).toString());
				}
				((byte[])args[9])[20] = 1;
				((int[])args[4])[21] = 3;
				((long[])args[5])[2] = 0L;
				// The countdown starts at 3 with its timer and the race clock at zero.
				clockMs = 0L;
				break;

			// end of a run
			case 1:
				// End of a run. Totals are added only when lastResult is not 0: run total [16] =
				// points [15] + time bonus [17] + jump bonus [18], for example 4000 + 2500 + 300 =
				// 6800, which then adds to [19] and to tour points [33].
				clearFlags();
				Device.resetState();
				if(lastResult != 0)
				{
					((int[])args[4])[16] = ((int[])args[4])[15] + ((int[])args[4])[17] + ((int[])args[4])[18];
					((int[])args[4])[19] = ((int[])args[4])[19] + ((int[])args[4])[16];
				}
				if(lastResult != 0)
					((int[])args[4])[33] = ((int[])args[4])[33] + ((int[])args[4])[16];
				// Results 3 and 4 also fold tour points into career points [34] and may raise the
				// track best in args[2].
				if(lastResult == 3 || lastResult == 4)
					((int[])args[4])[34] = ((int[])args[4])[34] + ((int[])args[4])[33];
				// A new level best is stored and flagged in [9][9], which routes to result state 2
				// instead of 1.
				if(gameMode != 1 && lastResult != 0 && ((int[])args[4])[16] > ((int[])args[1])[levelIndex])
				{
					((byte[])args[9])[9] = 1;
					((int[])args[1])[levelIndex] = ((int[])args[4])[16];
				}
				if((lastResult == 3 || lastResult == 4) && ((int[])args[4])[19] > ((int[])args[2])[trackIndex])
				{
					((int[])args[2])[trackIndex] = ((int[])args[4])[19];
					((byte[])args[9])[19] = 1;
				}
				// Career completions set the level's flag in args[10], the same flags the map
				// reads as unlocked stages.
				if(gameMode == 6 && lastResult != 0)
				{
					((boolean[])args[10])[levelIndex] = true;
					((byte[])args[9])[19] = 1;
				}
				if(((byte[])args[9])[9] != 0)
				{
					setState(args, 2);
					((byte[])args[9])[9] = 0;
					break;
				}
				setState(args, 1);
				break;
			default:
				break;
		}
		((int[])args[4])[1] = ((int[])args[4])[2];
	}

	/**
	 * Runs one frame and returns 0 to continue, or 1, 3, 4 or 5 for a command the caller handles.
	 * A pending phase change uses up the whole call: it becomes current, input is cleared and the
	 * commands are rebuilt.
	 */
	public final static int tick(Object[] args, int elapsed)
	{
		if(((int[])args[4])[2] != -1)
		{
			((int[])args[4])[1] = ((int[])args[4])[2];
			((int[])args[4])[2] = -1;
			clearInput(args);
			updateCommands(args);
			return 0;
		}

		// A raw key from onKey state 3, or the select flag [9][18], is checked against command ids
		// before the frame runs; each match clears the input flags and returns.
		if(((int[])args[4])[0] != -1 || ((byte[])args[9])[18] != 0)
		{
			int key = ((int[])args[4])[0];
			clearInput(args);
			if(key == 9)
			{
				clearFlags();
				return 1;
			}
			if(key == 13)
			{
				clearFlags();
				return 3;
			}
			// Command 15 returns 4 unless the result is already 4, in which case it only sets flag
			// [9][12].
			if(gameMode != 1 && Device.getCommand() == 15)
			{
				if(lastResult != 4)
				{
					clearFlags();
					return 4;
				}
				((byte[])args[9])[12] = 1;
			}
			if(((byte[])args[9])[17] != 0 && Device.getCommand() == 1)
			{
				clearFlags();
				((byte[])args[9])[17] = 0;
				return 5;
			}
		}
		((int[])args[4])[3] += elapsed;
		// frameDelta: 0 becomes 100 and anything from 200 up becomes 200, so a stall cannot make
		// the physics jump. stepScale is that time in seconds as 16.16, so 50 ms gives 3276.
		frameDelta = elapsed;
		if(elapsed == 0)
			frameDelta = 100;
		if(frameDelta >= 200)
			frameDelta = 200;
		stepScale = (frameDelta << 16) / 1000;
		// The race clock runs only outside the result phase and once the countdown is down to 0.
		// 5999999 ms is the largest time whose minutes still fit the two HUD digits.
		if(((int[])args[4])[1] != 1 && ((int[])args[4])[21] <= 0)
		{
			clockMs += frameDelta;
			if(clockMs > 5999999L)
				clockMs = 5999999L;
		}

		if(((byte[])args[9])[20] != 0)
			ItemList.popupTick((Object[])args[15], frameDelta);

		// Each control is on while its key is held or while the last pressed action matches it;
		// lean back and brake read the same keys.
		nitroRequested = fireKeyDown || lastKey == 53;
		noThrottle = !(throttleRequested = throttleKeyDown || lastKey == 56);
		turnRequested = turnKeyDown || lastKey == 54;
		leanBackRequested = brakeKeyDown || lastKey == 52;
		brakeRequested = brakeKeyDown || lastKey == 52;
		// Presses act per phase: in play they dismiss the intro popup or trigger boost, and in
		// results they retry, advance or leave.
		if(lastKey != 0)
		{
			switch(((int[])args[4])[1])
			{
				case 0:
					if(((byte[])args[9])[20] != 0)
					{
						if(hasInput || escapeKeyDown)
						{
							((byte[])args[9])[20] = 0;
							ItemList.clearPopup((Object[])args[15]);
						}
					}
					else
					{
						// Boost starts only with more than 200 meter, no boost running, no intro
						// lock and the countdown over, and it stamps clockMs in args[5][1].
						// Pressing again while boosting refreshes that stamp.
						if(nitroRequested && score > 200 && !((boolean[])((Object[])args[14])[0])[0] && ((byte[])args[9])[5] == 0
								&& ((byte[])args[9])[11] == 0)
						{
							Device.setBoost((Object[])args[14], true);
							setSpeedLevel(args);
							((long[])args[5])[1] = clockMs;
						}
						if(nitroRequested && ((boolean[])((Object[])args[14])[0])[0])
							((long[])args[5])[1] = clockMs;
					}
					lastKey = 0;
					break;
				case 1:
					// Result state [35] is 1 after a normal result and 2 after a new level best.
					switch(((int[])args[4])[35])
					{
						case 1:
							if(hasInput)
							{
								// Mode 0 retries at once. Mode 6 retries after a crash (result 0)
								// and otherwise raises the save flag; a final result 4 with
								// [9][12] set and [9][16] clear moves to result state 1 first.
								if(gameMode == 0)
								{
									retryLevel(args);
								}
								else if(gameMode == 6)
								{
									if(lastResult == 3)
									{
										((byte[])args[9])[19] = 1;
									}
									else if(lastResult == 4)
									{
										if(((byte[])args[9])[12] != 0 && ((byte[])args[9])[16] == 0)
										{
											setState(args, 1);
											((byte[])args[9])[19] = 1;
										}
									}
									else if(lastResult == 0)
									{
										retryLevel(args);
									}
									else
									{
										((byte[])args[9])[19] = 1;
									}
								}
								clearFlags();
								break;
							}
							// Key -7 outside mode 3 raises the save flag and clears the two
							// end-of-career flags.
							if(lastKey == -7 && gameMode != 3)
							{
								((byte[])args[9])[19] = 1;
								lastKey = 0;
								((byte[])args[9])[12] = 0;
								((byte[])args[9])[16] = 0;
							}
							break;
						case 2:
							if(hasInput)
							{
								setState(args, 1);
								clearFlags();
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
		pendingEvent = 0;

		switch(((int[])args[4])[1])
		{
			case 0:
				// Play runs only while no popup is open ([9][20] clear).
				if(((byte[])args[9])[20] == 0)
				{
					Object[] world = (Object[])args[14];
					Object[] level = (Object[])args[16];
					// Controls apply once the countdown flag is clear or the count is down to 0.
					if(((byte[])args[9])[11] == 0 || ((int[])args[4])[21] <= 0)
					{
						if(throttleRequested)
						{
							// Throttle ends a running boost before accelerating.
							if(((boolean[])world[0])[0])
								Device.setBoost(world, false);
							Device.accelerate(world, (long)stepScale);
						}
						// A push armed by scheduleEvent accelerates the world every frame until
						// its remaining time args[5][4] runs out.
						if(((byte[])args[9])[22] != 0)
						{
							((long[])args[5])[4] = ((long[])args[5])[4] - frameDelta;
							Device.accelerate(world, ((long[])args[5])[5]);
							if(((long[])args[5])[4] <= 0L)
								((byte[])args[9])[22] = 0;
						}
						// In the air, lean back takes priority over turn. On the ground, brake
						// leans back. In the air with neither key held, the lean returns to
						// neutral (0).
						if(leanBackRequested && Device.isAirborne(world))
							Device.lean(world, (long)stepScale, -1);
						else if(turnRequested && Device.isAirborne(world))
							Device.lean(world, (long)stepScale, 1);
						if(brakeRequested && !Device.isAirborne(world))
							Device.lean(world, (long)stepScale, -1);
						if(!leanBackRequested && !turnRequested && Device.isAirborne(world))
							Device.lean(world, (long)stepScale, 0);
						// Without throttle the world decelerates, unless a scheduled push is
						// running.
						if(noThrottle && ((byte[])args[9])[22] == 0)
							Device.decelerate(world, (long)stepScale);
					}

					// The labelled block lets the crash-end branch skip camera following and
					// finish checks in the frame that reports the result.
					update:
					{
						if(((byte[])args[9])[20] != 0)
						{
							clockMs -= frameDelta;
							if(clockMs < 0L)
								clockMs = 0L;
						}
						else
						{
							// on-screen message timeout
							if((String)args[6] != null && clockMs > ((long[])args[5])[0] + 2000L)
							{
								// After 2000 ms of race clock, the queued message replaces the
								// current one, or the line clears when none is queued.
								if((String)args[7] != null)
								{
									((byte[])args[9])[7] = 0;
									showMessage(args, (String)args[7], false);
									args[7] = null;
								}
								else
								{
									args[6] = null;
									((byte[])args[9])[7] = 0;
								}
							}

							// After the finish, flag [9][14] toggles every 400 ms of wall time and
							// shows string 65 on alternate halves.
							if(finishing && nowMillis - ((long[])args[5])[3] > 400L)
							{
								((long[])args[5])[3] = nowMillis;
								((byte[])args[9])[14] = (byte)(((byte[])args[9])[14] == 0 ? 1 : 0);
								if(((byte[])args[9])[14] != 0)
									showMessage(args, Device.getString(65), true);
								else
									showMessage(args, null, false);
							}

							// With more than 200 meter and no boost, [9][14] also toggles every
							// 400 ms, here of race clock; both blinks share the stamp args[5][3].
							if(score > 200 && !((boolean[])world[0])[0] && clockMs - ((long[])args[5])[3] > 400L)
							{
								((long[])args[5])[3] = clockMs;
								((byte[])args[9])[14] = (byte)(((byte[])args[9])[14] == 0 ? 1 : 0);
							}

							// Boost ends when the meter goes negative or 10000 ms pass since the
							// last boost press, and a negative meter is clamped to 0.
							if(((boolean[])world[0])[0] && score < 0 || clockMs - ((long[])args[5])[1] > 10000L)
							{
								if(score < 0)
									score = 0;
								Device.setBoost(world, false);
							}

							// While boosting, the meter drains 1 per ms of frame time, and
							// setSpeedLevel picks the boost level from what remains.
							if(((boolean[])world[0])[0] && score >= 0 && ((byte[])args[9])[5] == 0 && ((byte[])args[9])[15] == 0)
							{
								score -= frameDelta;
								setSpeedLevel(args);
							}

							// start countdown
							if(((byte[])args[9])[11] != 0)
							{
								((long[])args[5])[2] = ((long[])args[5])[2] + frameDelta;
								// During the countdown the world is held at lean 0.
								Device.lean(world, clockMs, 0);
								if(((int[])args[4])[21] > 0 && clockMs > 0L)
									clockMs -= frameDelta;
								// Each 1000 ms of frame time takes one off the count, and the
								// countdown ends when the count drops below 0, so starting from 3
								// it lasts about four seconds.
								if(((long[])args[5])[2] > 1000L)
								{
									((int[])args[4])[21] = ((int[])args[4])[21] - 1;
									((long[])args[5])[2] = 0L;
									if(((int[])args[4])[21] < 0)
									{
										((byte[])args[9])[11] = 0;
										showMessage(args, null, true);
									}
								}
							}

							// While the crash flag level[8][1] is clear the world steps. Any
							// result other than Long.MAX_VALUE is handled as a landing, with its
							// magnitude grading it.
							if(!((boolean[])level[8])[1])
							{
								long l = Device.stepWorld(world, level, stepScale);

								// While a distance run is open ([9][4], set by addDistance), every
								// 6 pixels past the last paid point [11] add 40 meter, so 30
								// pixels give 200.
								if(((byte[])args[9])[4] != 0)
								{
									int distance = ((int)((Rider)world[10]).position[0] >> 16) - ((int[])args[4])[11];
									int delta;
									if((delta = distance / 6) > 0)
									{
										((int[])args[4])[11] = (int)((Rider)world[10]).position[0] >> 16;
										score += delta * 40;
									}
									// travelled counts from the start x [10]. A negative value
									// means a section swap moved x back by sectionWidth, so the
									// distance is rebuilt across the edge.
									int travelled;
									if((travelled = ((int)((Rider)world[10]).position[0] >> 16) - ((int[])args[4])[10]) < 0)
										travelled = sectionWidth - ((int[])args[4])[10] + ((int)((Rider)world[10]).position[0] >> 16);
									int steps = travelled / 6;
									// The run closes once both points have zero boostFuel and it
									// is under 200 steps. Runs over 3 steps pay 5 points per step
									// (120 pixels = 20 steps = 100 points) and update the total
									// [26] and best [28].
									if(((Rider)world[9]).boostFuel == 0L && ((Rider)world[10]).boostFuel == 0L && steps < 200)
									{
										((byte[])args[9])[4] = 0;
										if(steps > 3)
										{
											((int[])args[4])[15] = ((int[])args[4])[15] + steps * 5;
											((int[])args[4])[26] = ((int[])args[4])[26] + steps;
											if(steps > ((int[])args[4])[28])
												((int[])args[4])[28] = steps;
										}
									}
								}

								int rotation;
								int gained;
								// Rotation gained in the air beyond the last recorded value pays
								// 25 meter per unit, plus 40 more per unit while boosting.
								if(Device.isAirborne(world)
										&& (gained = (rotation = Device.getRotation(world)) - ((int[])args[4])[24]) > 0)
								{
									((int[])args[4])[24] = rotation;
									score += gained * 25;
									if(((boolean[])world[0])[0])
										score += gained * 40;
								}

								// landing
								if(l != Long.MAX_VALUE && !finishing)
								{
									// Each counted trick in world[2][3] pays 10 points and 10
									// meter, adds to the total [22] and best [25], and resets the
									// rotation base.
									if(((int[])world[2])[3] > 0)
									{
										((int[])args[4])[15] = ((int[])args[4])[15] + ((int[])world[2])[3] * 10;
										score += ((int[])world[2])[3] * 10;
										((int[])args[4])[22] = ((int[])args[4])[22] + ((int[])world[2])[3];
										if(((int[])world[2])[3] > ((int[])args[4])[25])
											((int[])args[4])[25] = ((int[])world[2])[3];
										combo++;
										((int[])args[4])[24] = 0;
									}
									// Grade l2 = 10 - (|l| * 14 >> 16). |l| of 0.1 (6554) gives 9,
									// a clean landing with a message, a deceleration of 3.0 and 20
									// meter per trick; 0.2 gives 8. Only grades 9 and 10 count as
									// clean, meaning |l| below about 0.143.
									long l3 = l > 0L ? l : -l;
									int l2;
									if((l2 = 10 - (int)(l3 * 14L >> 16)) > 8)
									{
										showMessage(args, (new StringBuffer()).append(Device.getString(69)).append(' ').append(((int[])world[2])[3]).append(Device.getString(64)).append("\\n").append("+").append(((int[])world[2])[3] * 10).toString(), true);
										Device.decelerate(world, 196608L);
										score += ((int[])world[2])[3] * 20;
										jumpCount++;
									}
									else if(((int[])world[2])[3] > 4)
									{
										// bad landing damages the bike
										if(l2 > 7)
										{
											// A rough landing after more than 4 tricks arms a push
											// and costs health scaled from |l|: grade 8 loses |l|
											// >> 6, and the loss grows with each lower band until
											// grade 0 or below loses all of |l|. The health bar
											// then blinks.
											scheduleEvent(args, 80L, 800L);
											((int[])world[2])[10] = (int)(((int[])world[2])[10] - (l3 >> 6));
										}
										else if(l2 > 6)
										{
											scheduleEvent(args, 80L, 1200L);
											((int[])world[2])[10] = (int)(((int[])world[2])[10] - (l3 >> 3));
										}
										else if(l2 > 2)
										{
											scheduleEvent(args, 120L, 1700L);
											((int[])world[2])[10] = (int)(((int[])world[2])[10] - (l3 >> 2));
										}
										else if(l2 > 0)
										{
											scheduleEvent(args, 190L, 2000L);
											((int[])world[2])[10] = (int)(((int[])world[2])[10] - (l3 >> 1));
										}
										else
										{
											scheduleEvent(args, 330L, 2000L);
											((int[])world[2])[10] = (int)(((int[])world[2])[10] - l3);
										}
										((byte[])args[9])[10] = 1;
										((int[])args[4])[20] = 0;
										((int[])args[4])[41] = 0;
										((int[])args[4])[40] = 250;
										((byte[])args[9])[21] = 0;
									}
									// Landing on a frame-4 surface pays 1500 points once; flag
									// [9][13] blocks repeats until both points leave that surface.
									if(((byte[])args[9])[13] == 0 && (((Rider)world[9]).frameIndex == 4 || ((Rider)world[10]).frameIndex == 4))
									{
										((byte[])args[9])[13] = 1;
										((int[])args[4])[15] = ((int[])args[4])[15] + 1500;
										((int[])args[4])[29] = ((int[])args[4])[29] + 1;
										// Uses the x of the wheel on the ground.
										int crashX = ((Rider)world[9]).airborne
												? (int)((Rider)world[10]).position[0] >> 16
												: (int)((Rider)world[9]).position[0] >> 16;
										// findCollision switches the type 9 and 10 sprites inside
										// that surface run to their second frame.
										findCollision(level, crashX);
									}
								}

								// Reaching a frame-4 surface outside a landing pays 1000 during a
								// distance run; otherwise it arms a push.
								if((((Rider)world[9]).frameIndex == 4 || ((Rider)world[10]).frameIndex == 4) && ((byte[])args[9])[13] == 0)
								{
									((byte[])args[9])[13] = 1;
									if(((byte[])args[9])[4] != 0)
									{
										((int[])args[4])[15] = ((int[])args[4])[15] + 1000;
										((int[])args[4])[29] = ((int[])args[4])[29] + 1;
										findCollision(level, (int)((Rider)world[9]).position[0] >> 16);
									}
									else
									{
										scheduleEvent(args, 250L, 2200L);
									}
								}

								// The guard flag resets once neither point is on a frame-4
								// surface.
								if(((byte[])args[9])[13] != 0 && ((Rider)world[9]).frameIndex != 4 && ((Rider)world[10]).frameIndex != 4)
									((byte[])args[9])[13] = 0;
								// The meter is capped at the 15000 the HUD bar is scaled to.
								if(score > 15000)
									score = 15000;

								// A frame-1 surface empties health at once, which triggers the
								// crash below.
								if(((Rider)world[9]).frameIndex == 1 || ((Rider)world[10]).frameIndex == 1)
									((int[])world[2])[10] = 0;
								// A frame-3 surface jolts by speed: above a third of max a short
								// push, above a quarter a longer one.
								if(((Rider)world[9]).frameIndex == 3 || ((Rider)world[10]).frameIndex == 3)
								{
									if(Device.getSpeed(world) > Device.maxSpeed / 3)
										scheduleEvent(args, 20L, 20L);
									else if(Device.getSpeed(world) > Device.maxSpeed >> 2)
										scheduleEvent(args, 50L, 100L);
								}
								// A frame-2 surface drains health with speed: damage = frameDelta
								// * 50 * speed / max, so 100 ms at half of max costs 2500.
								if((((Rider)world[9]).frameIndex == 2 || ((Rider)world[10]).frameIndex == 2) && Device.getSpeed(world) > Device.maxSpeed / 3)
								{
									long damage = frameDelta * 50 * Device.getSpeed(world) / Device.maxSpeed;
									((int[])world[2])[10] = (int)(((int[])world[2])[10] - damage);
									((byte[])args[9])[10] = 1;
								}
								// out of health: start the crash animation
								if(((int[])world[2])[10] <= 0)
								{
									((int[])world[2])[10] = 0;
									// Crash start: boost off, crash flag set, animation frame [21]
									// at 0, with its start time in level[17][0].
									long crashTime = clockMs;
									Device.setBoost(world, false);
									((long[])args[5])[3] = 0L;
									((boolean[])level[8])[1] = true;
									((int[])level[16])[21] = 0;
									((long[])level[17])[0] = crashTime;
								}
							}
							else if(((int[])level[16])[21] < 4)
							{
								// The crash animation advances one frame every 100 ms of race
								// clock up to frame 4, then holds 1500 ms before reporting result
								// 0 (except in mode 1).
								if(clockMs > ((long[])level[17])[0] + 100L)
								{
									((int[])level[16])[21] = ((int[])level[16])[21] + 1;
									((long[])level[17])[0] = ((long[])level[17])[0] + 100L;
								}
							}
							else if(((int[])level[16])[21] == 4 && clockMs > ((long[])level[17])[0] + 1500L)
							{
								lastResult = 0;
								if(gameMode != 1)
								{
									finishTime = clockMs;
									dispatchPhase(args, 1);
								}
								break update;
							}

							((byte[])args[9])[15] = (byte)(!followRider(level, ((Rider)world[9]).position) ? 1 : 0);
							// finish line passed
							if(((byte[])args[9])[15] != 0)
							{
								// First frame past the finish: wall and race times are stamped,
								// the distance run closes, boost stops, and the bonuses are fixed.
								// Time bonus = (120000 - finishTime) / 10, floored at 0, so 95000
								// ms gives 2500; jump bonus is 100 per clean landing.
								if(!finishing)
								{
									finishStartMillis = nowMillis;
									finishTime = clockMs;
									finishing = true;
									((byte[])args[9])[4] = 0;
									showMessage(args, null, false);
									Device.setBoost(world, false);
									((int[])args[4])[17] = (int)(120000L - finishTime);
									((int[])args[4])[17] = ((int[])args[4])[17] < 0 ? 0 : ((int[])args[4])[17];
									((int[])args[4])[17] = ((int[])args[4])[17] / 10;
									((int[])args[4])[18] = jumpCount * 100;
								}
								else
								{
									// Later frames hold the clock by undoing the frame; after 2000
									// ms of wall time the result is chosen.
									if(clockMs < 5999999L)
										clockMs -= frameDelta;
									if(nowMillis > finishStartMillis + 2000L)
									{
										finishing = false;
										if(gameMode == 0 || gameMode == 6)
										{
											if(gameMode == 6 && lastResult != 0)
											{
												// In mode 6, race 5 ends the stage: result 3 while
												// stage [14] is below 2, else 4. Any other race, and
												// every mode 0 finish, gives 2. Only modes 0 and 6
												// dispatch here.
												if(((int[])args[4])[31] == 5)
												{
													if(((int[])args[4])[14] < 2)
														lastResult = 3;
													else
														lastResult = 4;
												}
												else
												{
													lastResult = 2;
												}
											}
											else
											{
												lastResult = 2;
											}
											dispatchPhase(args, 1);
										}
									}
								}
								((byte[])args[9])[8] = 0;
							}
						}
					}

					// health bar blinking after damage
					if(((byte[])args[9])[10] != 0)
					{
						((int[])args[4])[20] = ((int[])args[4])[20] + frameDelta;
						((int[])args[4])[41] = ((int[])args[4])[41] + frameDelta;
						// The blink toggles [9][21] every [40] ms (250 after a bad landing),
						// keeping the remainder, and stops after 1000 ms.
						if(((int[])args[4])[41] > ((int[])args[4])[40])
						{
							((int[])args[4])[41] = ((int[])args[4])[41] - ((int[])args[4])[40];
							((byte[])args[9])[21] = (byte)(((byte[])args[9])[21] == 0 ? 1 : 0);
						}
						if(((int[])args[4])[20] > 1000)
							((byte[])args[9])[10] = 0;
					}
				}
				break;
			default:
				break;
		}

		// Releases are applied only here, after this frame has read the held flags.
		upKeyReleased = false;
		if(throttleKeyReleased)
		{
			throttleKeyDown = false;
			throttleKeyReleased = false;
		}
		if(brakeKeyReleased)
		{
			brakeKeyDown = false;
			brakeKeyReleased = false;
		}
		if(turnKeyReleased)
		{
			turnKeyDown = false;
			turnKeyReleased = false;
		}
		if(fireKeyReleased)
		{
			fireKeyDown = false;
			fireKeyReleased = false;
		}
		if(escapeKeyReleased)
		{
			escapeKeyDown = false;
			escapeKeyReleased = false;
		}

		// Commands are rebuilt every frame, since results can change them.
		updateCommands(args);
		// Sleeps for the rest of 100 ms counted from nowMillis, so frames stamped at their start
		// last at least 100 ms.
		long l1 = System.currentTimeMillis() - nowMillis;
		if(l1 < 100L)
		{
			try
			{
				Thread.sleep(100L - l1);
			}
			catch(InterruptedException interruptedexception) { }
		}
		return 0;
	}

	/**
	 * Clears the select and escape flags that onKey raised.
	 */
	private static void clearFlags()
	{
		hasInput = false;
		escapeKeyDown = false;
	}

	/**
	 * Phase 0 draws the world alone. The result phase also tiles the banner and centres the popup
	 * over it.
	 */
	public final static void render(Object[] session, Graphics gfx)
	{
		switch(((int[])session[4])[1])
		{
			case 0:
				renderWorld(session, gfx);
				return;
			case 1:
			{
				int screenWidth = Device.getWidth();
				int screenHeight = Device.getHeight();
				renderWorld(session, gfx);
				renderBanner(session, gfx, screenHeight);
				ItemList.paintPopup((Object[])session[15], gfx, screenWidth >> 1, screenHeight >> 1, 3);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Draws in layers: sky, current section tiles, next section tiles, sprites, pickups, boost
	 * flame, riders or crash animation, flags, HUD and popup. level[16] supplies the camera ([19]
	 * x, [20] y), the first visible column [12] and row [13], and their pixel offsets [17] and
	 * [18].
	 */
	private static void renderWorld(Object[] session, Graphics gfx)
	{
		gfx.setColor(skyColor);
		gfx.setClip(0, 0, viewWidth, viewHeight);
		gfx.fillRect(0, 0, viewWidth, viewHeight);
		Object[] level = (Object[])session[16];

		// tiles of the current section
		int xShift = -((int[])level[16])[17];
		// The tile loops stop at the section's width [4] and height [5], even if the screen
		// extends past them.
		int e = ((int[])level[16])[12] + ((int[])level[16])[2] < ((int[])level[16])[4] ? ((int[])level[16])[12] + ((int[])level[16])[2] : ((int[])level[16])[4];
		int f = ((int[])level[16])[13] + ((int[])level[16])[3] < ((int[])level[16])[5] ? ((int[])level[16])[13] + ((int[])level[16])[3] : ((int[])level[16])[5];
		for(int j = ((int[])level[16])[12]; j < e; j++)
		{
			// Tile bytes are row-major with [4] bytes per row, so the row start steps by [4].
			int phase = ((int[])level[16])[13] * ((int[])level[16])[4];
			int yShift = -((int[])level[16])[18];
			for(int k = ((int[])level[16])[13]; k < f; k++)
			{
				drawTile(level, gfx, ((byte[])level[12])[j + phase], xShift, yShift);
				phase += ((int[])level[16])[4];
				yShift += ((int[])level[16])[14];
			}
			xShift += ((int[])level[16])[14];
		}

		// tiles of the next section
		if(((boolean[])level[8])[0])
		{
			// Columns of the next section now showing: with sectionWidth 1600, camera x 1500, a
			// 176-pixel view and 16-pixel tiles, (176 - 100) / 16 + 1 = 5. xShift carries on from
			// where the current section ended.
			int k = -(sectionWidth - ((int[])level[16])[19] - viewWidth) / ((int[])level[16])[14] + 1;
			for(int l = 0; l < k; l++)
			{
				int phase = ((int[])level[16])[13] * ((int[])level[16])[4];
				int yShift = -((int[])level[16])[18];
				for(int i1 = ((int[])level[16])[13]; i1 < f; i1++)
				{
					drawTile(level, gfx, ((byte[])level[13])[l + phase], xShift, yShift);
					phase += ((int[])level[16])[4];
					yShift += ((int[])level[16])[14];
				}
				xShift += ((int[])level[16])[14];
			}
		}

		// Sprites are 5 ints each (type, x, y, width, height) in ascending x; the loop stops at
		// the first sprite past the right edge.
		int sprites[] = (int[])level[2];
		for(int i1 = 0; i1 < sprites.length; i1 += 5)
		{
			int spriteX = sprites[i1 + 1];
			int spriteWidth = sprites[i1 + 3];
			if(spriteX + spriteWidth > ((int[])level[16])[19] && spriteX < ((int[])level[16])[19] + viewWidth)
			{
				int drawX = spriteX - ((int[])level[16])[19];
				int drawY = sprites[i1 + 2] - ((int[])level[16])[20];
				int type = sprites[i1];
				int imageIndex = type > 0 ? type : -type;
				if(((Image[])level[18])[imageIndex] != null)
				{
					gfx.setClip(0, 0, viewWidth, viewHeight);
					// Only types 9 and 10 are ever negated (by findCollision), so the other branch
					// can index with the raw type. For 9 and 10 the sign selects frame 1 of the
					// two-frame image.
					if(imageIndex != 9 && imageIndex != 10)
					{
						gfx.drawImage(((Image[])level[18])[type], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
					}
					else
					{
						int flipped = type < 0 ? 1 : 0;
						ItemList.drawImageAligned(gfx, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT, ((Image[])level[18])[imageIndex], spriteWidth, flipped);
					}
				}
			}
			else if(spriteX > ((int[])level[16])[19] + viewWidth)
			{
				break;
			}
		}

		renderObjects(level, gfx, (int[])level[0], 0);
		if(((boolean[])level[8])[0])
			renderObjects(level, gfx, (int[])level[1], sectionWidth);

		// The boost flame is drawn only while boosting and not crashed, anchored to the second
		// vector in world[12].
		if(((boolean[])((Object[])level[20])[0])[0] && !((boolean[])level[8])[1])
		{
			gfx.setClip(0, 0, viewWidth, viewHeight);
			gfx.drawImage((Image)level[28],
					((int)((long[])((Object[])((Object[])level[20])[12])[1])[0] >> 16) - ((int[])level[16])[19] - ((int[])level[16])[15],
					((int)((long[])((Object[])((Object[])level[20])[12])[1])[1] >> 16) - ((int[])level[16])[20] - ((int[])((Object[])level[20])[2])[0] + 7,
					Graphics.BOTTOM | Graphics.RIGHT);
		}

		if(!((boolean[])level[8])[1])
		{
			gfx.setClip(0, 0, viewWidth, viewHeight);
			Device.drawWorld((Object[])level[20], gfx, ((int[])level[16])[19], ((int[])level[16])[20]);
		}
		else if(level[24] != null)
		{
			// crash animation
			gfx.setClip(0, 0, viewWidth, viewHeight);
			// The crash strip holds frames a quarter of the image wide; frame [21] is drawn at
			// world[3]'s x and the first rider's y.
			ItemList.drawImageAligned(gfx, ((int)((long[])((Object[])level[20])[3])[0] >> 16) - ((int[])level[16])[19],
					((int)((Rider)((Object[])level[20])[9]).position[1] >> 16) - ((int[])level[16])[20] + (((int[])((Object[])level[20])[2])[2] >> 1),
					Graphics.BOTTOM | Graphics.LEFT, (Image)level[24], ((Image)level[24]).getWidth() / 4, ((int[])level[16])[21]);
		}

		// finish flag
		if(((int[])level[16])[8] == ((int[])level[16])[7] - 1 && ((int[])level[16])[19] + viewWidth > finishX && gameMode != 3)
		{
			gfx.setClip(0, 0, viewWidth, viewHeight);
			// Flags sit on the track: trackY gives the track height in pixels at the x passed.
			// The finish flag shows only in the last section.
			int flagY = trackY(level, finishX << 16) + ((int[])level[16])[15];
			gfx.drawImage((Image)level[26], finishX - ((int[])level[16])[19], flagY - ((int[])level[16])[20], Graphics.BOTTOM | Graphics.RIGHT);
		}
		gfx.setClip(0, 0, viewWidth, viewHeight);
		// start flag
		if(gameMode != 1 && ((int[])level[16])[8] == 0 && ((int[])level[16])[19] < ((int[])level[16])[9] && ((int[])level[16])[19] + viewWidth > ((int[])level[16])[9])
		{
			// The start flag shows in section 0 only while its x [9] is on screen, and never in
			// mode 1.
			gfx.drawImage((Image)level[25], ((int[])level[16])[9] - ((int[])level[16])[19],
					trackY(level, ((int[])level[16])[9] << 16) - ((int[])level[16])[20] + 10, Graphics.BOTTOM | Graphics.RIGHT);
		}
		gfx.setClip(0, 0, viewWidth, viewHeight);

		// HUD
		if(((int[])session[4])[1] == 0 && ((byte[])session[9])[20] == 0)
		{
			int width = Device.getWidth();
			int height = Device.getHeight();
			int xMiddle = width >> 1;
			int yMiddle = height >> 1;
			gfx.setClip(0, 0, width, height);
			// p is three digit heights; the message lines start 3 pixels below it.
			int p = ((byte[])session[9])[1] * 3;
			gfx.setClip(0, 0, width, height);
			// The meter bar is three quarters of the width and centred: on a 176-pixel screen it
			// is 132 wide, and a meter of 3000 fills 26 pixels.
			int barWidth = width - (width >> 2);
			int barHeight = height >> 6;
			int x = width - barWidth >> 1;
			int scorefactor = score * barWidth / 15000;
			gfx.setColor(0);
			gfx.drawRect(x - 1, 1, barWidth + 1, barHeight + 1);
			gfx.setColor(0xFF0000);
			gfx.fillRect(x, 2, scorefactor, barHeight);
			gfx.setClip(0, 0, width, height);
			int timeY = 2 + (barHeight + 2);

			// time as minutes:seconds:hundredths
			long time = clockMs;
			// Digits overlap by a quarter width. The time prints as minutes, glyph 10, seconds,
			// glyph 10, hundredths, each field two digits: 75430 ms shows as 01, 15, 43.
			int overlap = ((byte[])session[9])[2] >> 2;
			int timeX = drawNumber(session, gfx, (int)(time / 60000L), 2, timeY, 2) - overlap;
			timeX = timeX + drawDigit(session, gfx, (byte)10, timeX - 1, timeY, ((byte[])session[9])[2], ((byte[])session[9])[1]) - overlap;
			timeX = drawNumber(session, gfx, (int)(time / 1000L % 60L), timeX - 1, timeY, 2) - overlap;
			timeX = timeX + drawDigit(session, gfx, (byte)10, timeX - 1, timeY, ((byte[])session[9])[2], ((byte[])session[9])[1]) - overlap;
			drawNumber(session, gfx, (int)(time / 10L % 100L), timeX - 1, timeY, 2);

			// The six-digit point total sits at the right edge, in modes other than 1 and 3.
			int scoreX = width - 6 * ((byte[])session[9])[2];
			if(gameMode != 1 && gameMode != 3)
				drawNumber(session, gfx, ((int[])session[4])[15], scoreX, timeY, 6);
			// The health bar is always shown, except while damaged, when it follows the blink flag
			// [9][21].
			byte disp = 1;
			if(((byte[])session[9])[10] != 0)
				disp = ((byte[])session[9])[21];
			if(disp != 0)
			{
				int healthWidth = width - width / 3;
				int healthHeight = height >> 6;
				int healthY = height - barHeight - 2;
				// Fill = health world[2][10] * bar width / maximum world[2][9].
				int healthFill = ((int[])((Object[])session[14])[2])[10] * healthWidth / ((int[])((Object[])session[14])[2])[9];
				gfx.setClip(0, 0, width, height);
				gfx.setColor(0);
				gfx.drawRect(1, healthY - 1, healthWidth + 1, healthHeight + 1);
				gfx.setColor(0xff00);
				gfx.fillRect(2, healthY, healthFill, healthHeight);
			}
			// While the countdown runs, its count is drawn large in the upper middle of the
			// screen.
			if(((byte[])session[9])[11] != 0)
				drawNumber(session, gfx, ((int[])session[4])[21], xMiddle, yMiddle >> 1, 1);

			// text messages
			if(session[6] != null && ((int[])session[4])[1] == 0 && gameMode != 1)
			{
				int textWidth = Device.getWidth();
				gfx.setClip(0, 0, textWidth, Device.getHeight());
				int y = p + 3;
				String words[];
				// Messages wrap to the screen width, and each line is centred and stacked by font
				// height plus 2.
				if((words = ItemList.wrapText((String)session[6], textFont, textWidth)).length == 1)
				{
					ItemList.drawText(textFont, gfx, words[0], textWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					int lineY = y;
					for(int x1 = 0; x1 < words.length; x1++)
					{
						ItemList.drawText(textFont, gfx, words[x1], textWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
						lineY += 2 + ItemList.fontHeight(textFont);
					}
				}
			}
		}

		// popup menu
		if(((byte[])session[9])[20] != 0)
		{
			int width = Device.getWidth();
			int height = Device.getHeight();
			gfx.setClip(0, 0, width, height);
			renderBanner(session, gfx, height);
			ItemList.paintPopup((Object[])session[15], gfx, width >> 1, height >> 1, 3);
		}
	}

	/**
	 * Tiles the banner image down from y 0, with one extra copy so the bottom is covered.
	 */
	private static void renderBanner(Object[] session, Graphics gfx, int screenHeight)
	{
		if(session[12] != null)
		{
			int height = ((Image)session[12]).getHeight();
			int count = screenHeight / height + 1;
			int y = 0;
			for(int i = 0; i < count; i++)
			{
				gfx.drawImage((Image)session[12], 0, y, Graphics.LEFT | Graphics.TOP);
				y += height;
			}
		}
	}

	/**
	 * state 0 is a press, 1 a release and 3 a raw key that tick reads. Select flag [9][18] is set
	 * for a press of action 53, or for a state-3 key whose type is 0.
	 */
	public final static void onKey(Object[] session, int id, int state)
	{
		if(((byte[])session[9])[20] != 0)
			ItemList.popupOnKey((Object[])session[15], id, state);
		int actionCode = Device.getGameAction(id);
		int appState = state == 0 && actionCode == 53 || state == 3 && Device.getKeyType(id) == 0 ? 1 : 0;
		((byte[])session[9])[18] = (byte)appState;

		// State 3 stores the raw id as the pending key and sets the escape and select flags from
		// the select test.
		if(state != 0 && state != 1)
		{
			if(state == 3)
			{
				((int[])session[4])[0] = id;
				lastKey = id;
				escapeKeyDown = ((byte[])session[9])[18] != 0;
				hasInput = ((byte[])session[9])[18] != 0;
			}
		}
		else
		{
			if(state == 0)
			{
				// Every press clears turn and brake first, so those two never stay held together;
				// lastKey keeps the action for tick.
				turnKeyDown = false;
				brakeKeyDown = false;
				lastKey = actionCode;
				switch(actionCode)
				{
					case 50:
						break;
					case 52:
						brakeKeyDown = true;
						break;
					case 53:
						fireKeyDown = true;
						hasInput = true;
						break;
					case 54:
						turnKeyDown = true;
						break;
					case 56:
						throttleKeyDown = true;
						break;
					default:
						break;
				}
				return;
			}
			if(state == 1)
			{
				// A release marks the matching flag for tick to apply. Other actions keep the raw
				// id, and an id of -6 marks escape as released.
				pendingEvent = actionCode;
				switch(actionCode)
				{
					case 50:
						upKeyReleased = true;
						break;
					case 52:
						brakeKeyReleased = true;
						break;
					case 53:
						fireKeyReleased = true;
						break;
					case 54:
						turnKeyReleased = true;
						break;
					case 56:
						throttleKeyReleased = true;
						break;
					default:
						pendingEvent = id;
						break;
				}
				if(pendingEvent == -6)
					escapeKeyReleased = true;
			}
		}
	}

	/**
	 * Drops pending input before pausing the sound player.
	 */
	public final static void pause(Object[] args)
	{
		clearInput(args);
		Sound.player.pause();
	}

	public final static void restart(Object[] args)
	{
		clearInput(args);
		retryLevel(args);
	}

	/**
	 * Clears the run: clock, points, counters, meter at 3000 and lastResult -1.
	 */
	private static void resetRun(Object[] args)
	{
		clockMs = 0L;
		((byte[])args[9])[8] = 1;
		((int[])args[4])[15] = 0;
		((int[])args[4])[29] = 0;
		score = 3000;
		((byte[])args[9])[4] = 0;
		((int[])args[4])[22] = 0;
		((int[])args[4])[25] = 0;
		combo = 0;
		jumpCount = 0;
		((int[])args[4])[26] = 0;
		((int[])args[4])[28] = 0;
		lastResult = -1;
	}

	/**
	 * Restarts the level: sections reload from the first, the camera and riders reset, and the
	 * start phase re-enters with its countdown.
	 */
	private static void retryLevel(Object[] args)
	{
		resetRun(args);
		showMessage(args, null, false);
		finishing = false;
		Device.setBoost((Object[])args[14], false);
		((long[])args[5])[3] = 0L;
		prepareLevel((Object[])args[16]);
		resetView((Object[])args[16]);
		dispatchPhase(args, 0);
		showMessage(args, null, false);
	}

	private static void clearInput(Object[] session)
	{
		((int[])session[4])[0] = -1;
		((byte[])session[9])[18] = 0;
	}

	/**
	 * Rebuilds the soft commands for phase [1] and result state [35]. Play offers one command, or
	 * another while a popup is open. Results vary by mode and lastResult, and mode 3 sets [9][17],
	 * which lets tick return 5.
	 */
	private static void updateCommands(Object[] session)
	{
		Device.clearCommands();
		switch(((int[])session[4])[1])
		{
			case 0:
				if(((byte[])session[9])[20] != 0)
				{
					Device.addCommand(1, 1);
					return;
				}
				Device.addCommand(9, 0);
				return;
			case 1:
				switch(((int[])session[4])[35])
				{
					case 0:
						Device.addCommand(1, 1);
						return;
					case 1:
						if(gameMode != 1 || gameMode != 3)
						{
							if(lastResult == 4 && ((byte[])session[9])[12] == 0)
							{
								Device.addCommand(15, 1);
								Device.addCommand(13, 3);
							}
							else if(lastResult == 4 && ((byte[])session[9])[12] != 0)
							{
								Device.addCommand(13, 3);
							}
						}
						if(lastResult != 4)
						{
							if(gameMode == 6 && lastResult != 0)
							{
								Device.addCommand(15, 1);
								Device.addCommand(13, 3);
								return;
							}
							if(gameMode != 1)
							{
								if(gameMode == 3)
								{
									Device.addCommand(1, 1);
									((byte[])session[9])[17] = 1;
									return;
								}
								Device.addCommand(36, 1);
								Device.addCommand(13, 3);
								return;
							}
						}
						return;
					case 2:
						Device.addCommand(1, 1);
						if(gameMode != 6 && gameMode != 0)
							((byte[])session[9])[17] = 1;
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Maps a best score to a rank from 0 to 5: 18000 gives 2, and 25000 or more gives 5.
	 */
	private static int rankFor(int distance)
	{
		if(distance < 10000) return 0;
		if(distance < 15000) return 1;
		if(distance < 20000) return 2;
		if(distance < 22500) return 3;
		if(distance < 25000) return 4;
		return 5;
	}

	/**
	 * Opens a distance run at o, a 16.16 x, stored in pixels as both the start [10] and the last
	 * paid point [11]. It is ignored after the finish.
	 */
	public final static void addDistance(Object[] args, long o)
	{
		if(!finishing)
		{
			((byte[])args[9])[4] = 1;
			((int[])args[4])[10] = (int)(o >> 16);
			((int[])args[4])[11] = ((int[])args[4])[10];
		}
	}

	/**
	 * Drops image, level and popup references; handleEvent must run again before tick or render
	 * use them.
	 */
	public final static void releaseResources(Object[] args)
	{
		if((Object[])args[16] != null)
		{
			Object[] level = (Object[])args[16];
			level[23] = null;
			level[21] = null;
			level[24] = null;
			level[25] = null;
			level[26] = null;
			level[27] = null;
			level[28] = null;
			level[22] = null;
			args[16] = null;
		}
		args[8] = null;
		args[14] = null;
		args[12] = null;
		if((Object[])args[15] != null)
		{
			ItemList.clearPopup((Object[])args[15]);
			args[15] = null;
		}
		args[13] = null;
	}

	/**
	 * Writes |num| right-aligned into the 14-byte buffer args[0], then draws the last size digits,
	 * or from the first non-zero digit when size is 0 (a single 0 for 0). Higher digits beyond
	 * size are dropped, so 123 with size 2 draws 23. Returns the x after the last digit.
	 */
	private static int drawNumber(Object[] args, Graphics gfx, int num, int posX, int posY, int size)
	{
		int abs = num > 0 ? num : -num;
		int pow = 1;
		for(int index = ((byte[])args[0]).length - 1; index >= 0; index--)
		{
			((byte[])args[0])[index] = (byte)(abs / pow % 10);
			pow *= 10;
		}

		int pos = 0;
		if(size != 0)
		{
			pos = ((byte[])args[0]).length - size;
		}
		else
		{
			// skip leading zeros
			for(; pos < ((byte[])args[0]).length - 1 && ((byte[])args[0])[pos] == 0; pos++);
		}
		for(; pos < ((byte[])args[0]).length; pos++)
			posX += drawDigit(args, gfx, ((byte[])args[0])[pos], posX, posY, ((byte[])args[9])[2], ((byte[])args[9])[1]);
		return posX;
	}

	private static int drawDigit(Object[] args, Graphics gfx, byte digit, int posX, int posY, int digitWidth, int digitHeight)
	{
		// Clips to one cell and shifts the strip left by digit widths, so only that glyph shows.
		gfx.setClip(posX, posY, digitWidth, digitHeight);
		gfx.drawImage((Image)args[13], posX - digit * digitWidth, posY, Graphics.TOP | Graphics.LEFT);
		// The advance is four fifths of the width, so digits overlap: a 10-pixel glyph advances 8.
		return digitWidth - digitWidth / 5;
	}

	/**
	 * Sets the HUD message args[6]; null clears both the current and the queued message. A
	 * non-priority message while a priority one shows waits in args[7], replacing any earlier
	 * queued one; otherwise it shows at once, stamped with the race clock.
	 */
	private static void showMessage(Object[] args, String text, boolean priority)
	{
		if(text == null)
		{
			args[7] = null;
			args[6] = null;
			((byte[])args[9])[7] = 0;
			return;
		}
		// a priority message is showing: queue this one
		if(((byte[])args[9])[7] != 0 && !priority)
		{
			args[7] = text;
			return;
		}
		args[6] = text;
		((byte[])args[9])[7] = priority ? (byte)1 : (byte)0;
		((long[])args[5])[0] = clockMs;
	}

	/**
	 * Arms a timed push for tick: duration in ms, and force turned into a per-second 16.16 rate,
	 * so 80 gives (80 << 16) / 1000 = 5242.
	 */
	private static void scheduleEvent(Object[] args, long duration, long force)
	{
		((byte[])args[9])[22] = 1;
		((long[])args[5])[4] = duration;
		((long[])args[5])[5] = (force << 16) / 1000L;
	}

	/**
	 * Acts only while boosting: meter above 12000 picks level 0, above 10000 level 1, above 7500
	 * level 2, otherwise 32.
	 */
	private static void setSpeedLevel(Object[] args)
	{
		if(((boolean[])((Object[])args[14])[0])[0])
		{
			if(score > 12000)
			{
				Device.setBoostLevel((Object[])args[14], 0);
				return;
			}
			if(score > 10000)
			{
				Device.setBoostLevel((Object[])args[14], 1);
				return;
			}
			if(score > 7500)
			{
				Device.setBoostLevel((Object[])args[14], 2);
				return;
			}
			Device.setBoostLevel((Object[])args[14], 32);
		}
	}

	/**
	 * Enters result state 0, 1 or 2. State 1 shows the crash, end-of-career or score popup and
	 * then advances career progress; state 2 shows the new level best with its rank.
	 */
	private static void setState(Object[] args, int state)
	{
		((int[])args[4])[35] = state;
		switch(((int[])args[4])[35])
		{
			case 0:
				return;
			case 1:
				if(gameMode != 1 && gameMode != 3)
				{
					if(lastResult == 0)
					{
						showPopup(args, Device.getString(150), Device.getString(151), null);
					}
					else if(lastResult == 4 && ((byte[])args[9])[12] != 0)
					{
						showPopup(args, Device.getString(115),
								(new StringBuffer()).append(Device.getString(116)).append(' ').append(((int[])args[4])[34]).toString(),
								Device.loadImage(-1));
						((byte[])args[9])[16] = 1;
					}
					else
					{
						String title = Device.getString(102);
						StringBuffer text = (new StringBuffer()).append(Device.getString(103)).append(' ')
								.append(((int[])args[4])[15]).append("\\n").append(Device.getString(104)).append(' ');
						// Time text is minutes:seconds:hundredths, with two-digit seconds and
						// hundredths and unpadded minutes above one minute: 75430 ms gives
						// 1:15:43, and 5070 ms gives 00:05:07.
						long time = finishTime;
						StringBuffer clock = new StringBuffer();
						if(time > 59999L)
						{
							clock.append(time / 60000L);
							clock.append(":");
							time %= 60000L;
						}
						else
						{
							clock.append("00:");
						}
						long seconds;
						if((seconds = time / 1000L) < 10L)
							clock.append("0");
						clock.append(seconds);
						long hundredths;
						if((hundredths = time % 1000L / 10L) > 9L)
							clock.append(":");
						else if(hundredths > -1L)
							clock.append(":0");
						showPopup(args, title,
								text.append(clock.append(hundredths).toString()).append("\\n").append(Device.getString(105))
								.append(' ').append(((int[])args[4])[17]).append("\\n").append(Device.getString(106)).append(' ')
								.append(((int[])args[4])[18]).append("\\n").append(Device.getString(108)).append(' ')
								.append(((int[])args[4])[16]).toString(), Device.loadImage(-1));
					}
				}
				lastKey = 0;
				pendingEvent = 0;
				// Career progress. Result 3 moves to the next stage [14], resets race and tour
				// points and may raise the best stage byte [9][0]. Result 4 ends the career, keeps
				// the highest career points in bestStage and clears the saved slots. Other
				// non-zero results move to the next race [31]. Every result except 4 then copies
				// into the saved slots.
				if(gameMode == 6)
				{
					if(lastResult == 3)
					{
						((int[])args[4])[14] = ((int[])args[4])[14] + 1;
						((int[])args[4])[31] = 0;
						((int[])args[4])[33] = 0;
						if(((int[])args[4])[14] > ((byte[])args[9])[0])
							((byte[])args[9])[0] = (byte)((int[])args[4])[14];
						((byte[])args[9])[19] = 1;
					}
					else if(lastResult == 4)
					{
						((byte[])args[9])[3] = 0;
						if(bestStage < ((int[])args[4])[34])
							bestStage = ((int[])args[4])[34];
						((byte[])args[9])[19] = 1;
						clearStats(args);
					}
					else if(lastResult != 0)
					{
						((int[])args[4])[31] = ((int[])args[4])[31] + 1;
						((byte[])args[9])[19] = 1;
					}
					if(lastResult != 4)
					{
						copyStats(args);
						((byte[])args[9])[19] = 1;
						return;
					}
				}
				break;
			case 2:
				((int[])args[4])[12] = rankFor(((int[])args[1])[levelIndex]);
				showPopup(args, Device.getString(45),
						(new StringBuffer()).append(Device.getString(211)).append("\\n").append(Device.getString(212)).append(' ')
						.append(((int[])args[1])[levelIndex]).append("\\n").append(Device.getString(96)).append(' ')
						.append(((int[])args[4])[12]).toString(), null);
				((byte[])args[9])[19] = 1;
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the popup at screen size and marks it open, which pauses play in tick.
	 */
	private static void showPopup(Object[] args, String title, String text, Image image)
	{
		ItemList.buildPopup((Object[])args[15], title, text, image, Device.getWidth(), Device.getHeight());
		((byte[])args[9])[20] = 1;
	}

	private static int getCareerPoints(Object[] args)
	{
		return ((int[])args[4])[34];
	}

	private static int getTourPoints(Object[] args)
	{
		return ((int[])args[4])[33];
	}

	/**
	 * Wipes all saved progress: flags false, bests 0, args[3] values -1, and the saved career
	 * slots and best stage cleared.
	 */
	public final static void resetProgress(Object[] args)
	{
		for(int i = 0; i < ((boolean[])args[10]).length; i++)
			((boolean[])args[10])[i] = false;
		for(int i = 0; i < ((int[])args[1]).length; i++)
			((int[])args[1])[i] = 0;
		for(int i = 0; i < ((int[])args[2]).length; i++)
			((int[])args[2])[i] = 0;
		for(int i = 0; i < ((boolean[])args[11]).length; i++)
			((boolean[])args[11])[i] = false;
		for(int i = 0; i < ((int[])args[3]).length; i++)
			((int[])args[3])[i] = -1;
		clearStats(args);
		bestStage = 0;
		((byte[])args[9])[6] = 0;
		((byte[])args[9])[0] = 0;
	}

	/**
	 * Record layout, read back in the same order by loadState: args[10] booleans, args[1] ints,
	 * args[2] ints, args[11] booleans, three flag bytes, the six saved career ints [4] to [9],
	 * counters [23], [27] and [30], bestStage, then args[3] ints. Counts come from the current
	 * array lengths, so changing any size makes older records misread. Write errors are swallowed
	 * and nothing is saved.
	 */
	public final static void saveState(Object[] args)
	{
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(bytearrayoutputstream);
		try
		{
			for(int i = 0; i < ((boolean[])args[10]).length; i++)
				dOut.writeBoolean(((boolean[])args[10])[i]);
			for(int i = 0; i < ((int[])args[1]).length; i++)
				dOut.writeInt(((int[])args[1])[i]);
			for(int i = 0; i < ((int[])args[2]).length; i++)
				dOut.writeInt(((int[])args[2])[i]);
			for(int i = 0; i < ((boolean[])args[11]).length; i++)
				dOut.writeBoolean(((boolean[])args[11])[i]);
			dOut.writeBoolean(((byte[])args[9])[6] != 0);
			dOut.writeByte(((byte[])args[9])[0]);
			dOut.writeBoolean(((byte[])args[9])[3] != 0);
			dOut.writeInt(((int[])args[4])[4]);
			dOut.writeInt(((int[])args[4])[5]);
			dOut.writeInt(((int[])args[4])[6]);
			dOut.writeInt(((int[])args[4])[7]);
			dOut.writeInt(((int[])args[4])[8]);
			dOut.writeInt(((int[])args[4])[9]);
			dOut.writeInt(((int[])args[4])[23]);
			dOut.writeInt(((int[])args[4])[27]);
			dOut.writeInt(((int[])args[4])[30]);
			dOut.writeInt(bestStage);
			for(int i = 0; i < ((int[])args[3]).length; i++)
				dOut.writeInt(((int[])args[3])[i]);
			dOut.close();
			Device.saveRecord(saveName, bytearrayoutputstream.toByteArray(), 0);
		}
		catch(IOException e) { }
	}

	public final static void loadState(Object[] args)
	{
		byte record[];
		// No record leaves the current values. A short record throws EOFException, which is caught
		// below and leaves the fields read so far changed, with syncState not run.
		if((record = Device.loadRecord(saveName)) != null)
		{
			try
			{
				ByteArrayInputStream byteinputstream = new ByteArrayInputStream(record);
				DataInputStream datainputstream = new DataInputStream(byteinputstream);
				for(int i = 0; i < ((boolean[])args[10]).length; i++)
					((boolean[])args[10])[i] = datainputstream.readBoolean();
				for(int i = 0; i < ((int[])args[1]).length; i++)
					((int[])args[1])[i] = datainputstream.readInt();
				for(int i = 0; i < ((int[])args[2]).length; i++)
					((int[])args[2])[i] = datainputstream.readInt();
				for(int i = 0; i < ((boolean[])args[11]).length; i++)
					((boolean[])args[11])[i] = datainputstream.readBoolean();
				((byte[])args[9])[6] = (byte)(datainputstream.readBoolean() ? 1 : 0);
				((byte[])args[9])[0] = datainputstream.readByte();
				((byte[])args[9])[3] = (byte)(datainputstream.readBoolean() ? 1 : 0);
				((int[])args[4])[4] = datainputstream.readInt();
				((int[])args[4])[5] = datainputstream.readInt();
				((int[])args[4])[6] = datainputstream.readInt();
				((int[])args[4])[7] = datainputstream.readInt();
				((int[])args[4])[8] = datainputstream.readInt();
				((int[])args[4])[9] = datainputstream.readInt();
				((int[])args[4])[23] = datainputstream.readInt();
				((int[])args[4])[27] = datainputstream.readInt();
				((int[])args[4])[30] = datainputstream.readInt();
				bestStage = datainputstream.readInt();
				for(int i = 0; i < ((int[])args[3]).length; i++)
					((int[])args[3])[i] = datainputstream.readInt();
				// syncState copies the loaded saved slots into the live career fields.
				syncState(args);
				datainputstream.close();
			}
			catch(IOException ioexception) { }
		}
	}

	/**
	 * Switches to mode 6 and copies the saved slots back into the live career fields; copyStats is
	 * the reverse.
	 */
	public static void syncState(Object[] args)
	{
		gameMode = 6;
		((int[])args[4])[14] = ((int[])args[4])[4];
		((int[])args[4])[32] = ((int[])args[4])[5];
		((int[])args[4])[31] = ((int[])args[4])[6];
		((int[])args[4])[33] = ((int[])args[4])[9];
		((int[])args[4])[34] = ((int[])args[4])[8];
	}

	/**
	 * Works on the level array. Starting at the half-tile cell of baseX, it walks left or right
	 * while the surface byte is 4 and returns the pixel x where it stopped, one cell past the
	 * first non-4 byte. From baseX 40 with half tiles of 8, if cells 5 and 4 are 4 and cell 3 is
	 * not, it returns 2 * 8 = 16.
	 */
	private static int findSurfaceEdge(Object[] args, int nesting, int baseX, int direction)
	{
		int i = baseX / ((int[])args[16])[15];
		byte surface = 4;
		if(direction == -1)
		{
			while(i > 0 && surface == 4)
				surface = ((byte[])args[14])[i--];
		}
		else
		{
			while(i < ((byte[])args[14]).length && surface == 4)
				surface = ((byte[])args[14])[i++];
		}
		return i * ((int[])args[16])[15];
	}

	/**
	 * Parses one section into the level's back buffers: a 32-byte header is skipped, then width
	 * [4] and height [5] in tiles, the tile map into [13], 2 * width + 1 track heights plus 3 into
	 * [11], as many surface bytes into [15], then pickups into [1] and three sprite lists into
	 * [5], [7] and [6]. Tile, height and surface buffers are reused when present, so every section
	 * must match the first one's size. Errors are swallowed.
	 */
	private static void loadLevel(Object[] args, byte rawBytes[])
	{
		DataInputStream levelIn = new DataInputStream(new ByteArrayInputStream(rawBytes));
		try
		{
			levelIn.skipBytes(32);
			((int[])args[16])[4] = levelIn.readInt();
			((int[])args[16])[5] = levelIn.readInt();
			if((byte[])args[13] == null)
				args[13] = new byte[((int[])args[16])[4] * ((int[])args[16])[5]];
			levelIn.readFully((byte[])args[13]);
			if((short[])args[11] == null)
				args[11] = new short[(((int[])args[16])[4] << 1) + 1];
			for(int j = 0; j < ((short[])args[11]).length; j++)
				((short[])args[11])[j] = (short)(levelIn.readShort() + 3);
			if((byte[])args[15] == null)
				args[15] = new byte[((short[])args[11]).length];
			levelIn.readFully((byte[])args[15]);
			// Pickups are 4 ints: type, hidden flag, x, y. In mode 4 all start visible; elsewhere
			// types above 4 start hidden.
			byte objectAmt = levelIn.readByte();
			args[1] = new int[objectAmt << 2];
			for(int j = 0; j < objectAmt << 2; j += 4)
			{
				((int[])args[1])[j] = levelIn.readShort();
				if(gameMode == 4)
					((int[])args[1])[j + 1] = 0;
				else if(((int[])args[1])[j] <= 4)
					((int[])args[1])[j + 1] = 0;
				else
					((int[])args[1])[j + 1] = 1;
				((int[])args[1])[j + 2] = levelIn.readShort();
				((int[])args[1])[j + 3] = levelIn.readShort();
			}

			objectAmt = levelIn.readByte();
			args[5] = new int[objectAmt * 5];
			loadSprites(args, levelIn, objectAmt, (int[])args[5]);
			objectAmt = levelIn.readByte();
			args[7] = new int[objectAmt * 5];
			loadSprites(args, levelIn, objectAmt, (int[])args[7]);
			objectAmt = levelIn.readByte();
			args[6] = new int[objectAmt * 5];
			loadSprites(args, levelIn, objectAmt, (int[])args[6]);
			levelIn.close();
		}
		catch(Exception ex) { }
	}

	/**
	 * Each sprite also gets its image size. Types 9 and 10 hold two frames side by side, so their
	 * width is halved, and a missing image gives 0 by 0.
	 */
	private static void loadSprites(Object[] args, DataInputStream levelIn, int count, int sprites[]) throws IOException
	{
		for(int i2 = 0; i2 < count * 5; i2 += 5)
		{
			sprites[i2] = levelIn.readShort();
			sprites[i2 + 1] = levelIn.readShort();
			sprites[i2 + 2] = levelIn.readShort();
			if(((Image[])args[18])[sprites[i2]] != null)
			{
				sprites[i2 + 3] = ((Image[])args[18])[sprites[i2]].getWidth();
				sprites[i2 + 4] = ((Image[])args[18])[sprites[i2]].getHeight();
				if(sprites[i2] == 9 || sprites[i2] == 10)
					sprites[i2 + 3] /= 2;
			}
			else
			{
				sprites[i2 + 3] = 0;
				sprites[i2 + 4] = 0;
			}
		}
	}

	/**
	 * Finds the run of frame-4 surface around x and negates every type 9 or 10 sprite whose left
	 * or right edge lies strictly inside it, which switches it to its second frame. Returns the
	 * centre x of the last sprite hit, or -1.
	 */
	private static int findCollision(Object[] args, int x)
	{
		int runStart = findSurfaceEdge(args, 4, x, -1);
		int runEnd = findSurfaceEdge(args, 4, x, 1);
		int hitCenter = -1;
		for(int i = 0; i < ((int[])args[2]).length; i += 5)
		{
			int type;
			if((type = ((int[])args[2])[i]) == 9 || type == 10)
			{
				int spriteX = ((int[])args[2])[i + 1];
				int spriteWidth = ((int[])args[2])[i + 3];
				if(spriteX > runStart && spriteX < runEnd || spriteX + spriteWidth > runStart && spriteX + spriteWidth < runEnd)
				{
					((int[])args[2])[i] = -type;
					hitCenter = spriteX + (spriteWidth >> 1);
				}
			}
		}
		return hitCenter;
	}

	/**
	 * Loads section 0 into the back buffers and swaps it to current, then preloads section 1, or
	 * section 0 again on a one-section track. The current section [8] and the counter [10] start
	 * at 0.
	 */
	private static void prepareLevel(Object[] args)
	{
		((int[])args[16])[8] = 0;
		((boolean[])args[8])[0] = false;
		((int[])args[16])[10] = 0;
		loadLevel(args, ((byte[][])args[19])[0]);
		swapBuffers(args);
		if(((int[])args[16])[7] > 1)
		{
			loadLevel(args, ((byte[][])args[19])[1]);
			return;
		}
		loadLevel(args, ((byte[][])args[19])[0]);
	}

	/**
	 * Puts the riders back at start x [9], steps back one section when [10] and [8] differ, and
	 * re-hides pickups (type 6 and above outside mode 4). It then zeroes the camera, settles the
	 * world and lets followRider place the camera.
	 */
	private static void resetView(Object[] args)
	{
		((int[])args[16])[21] = 0;
		((boolean[])args[8])[1] = false;
		((int[])args[16])[12] = 0;
		Device.resetWorld((Object[])args[20], ((int[])args[16])[9]);
		if(((int[])args[16])[10] != ((int[])args[16])[8])
		{
			((int[])args[16])[8] = ((int[])args[16])[8] - 1;
			swapBuffers(args);
		}
		((boolean[])args[8])[0] = false;
		for(int k = 0; k < ((int[])args[0]).length; k += 4)
		{
			if(gameMode == 4)
				((int[])args[0])[k + 1] = 0;
			else if(((int[])args[0])[k] < 6)
				((int[])args[0])[k + 1] = 0;
			else
				((int[])args[0])[k + 1] = 1;
		}
		((int[])args[16])[12] = 0;
		((int[])args[16])[13] = 0;
		((int[])args[16])[19] = 0;
		((int[])args[16])[20] = 0;
		// minY of -viewHeight lets the camera rise up to one screen above the level top.
		scrollView(args, 0, -viewHeight);
		Device.settleWorld((Object[])args[20], args, 100L);
		followRider(args, ((Rider)((Object[])args[20])[9]).position);
	}

	/**
	* Swaps the current section data with the preloaded next section.
	*/
	private static void swapBuffers(Object[] args)
	{
		// Current and next slots pair up: tiles 12/13, heights 10/11, sprite lists 2/5, 4/7 and
		// 3/6, pickups 0/1, surfaces 14/15. loadLevel always writes the second slot of each pair.
		byte bytes[] = (byte[])args[12];
		args[12] = (byte[])args[13];
		args[13] = bytes;
		short shorts[] = (short[])args[10];
		args[10] = (short[])args[11];
		args[11] = shorts;
		int ints[] = (int[])args[2];
		args[2] = (int[])args[5];
		args[5] = ints;
		ints = (int[])args[4];
		args[4] = (int[])args[7];
		args[7] = ints;
		ints = (int[])args[3];
		args[3] = (int[])args[6];
		args[6] = ints;
		ints = (int[])args[0];
		args[0] = (int[])args[1];
		args[1] = ints;
		bytes = (byte[])args[14];
		args[14] = (byte[])args[15];
		args[15] = bytes;
	}

	/**
	 * Draws visible pickups (hidden flag 0) whose box overlaps the view, skipping types 5 and 6
	 * and everything in mode 1. The type is the frame index in the pickup strip, each frame [11]
	 * wide, and offsetX shifts the next section's pickups by sectionWidth.
	 */
	private static void renderObjects(Object[] args, Graphics gfx, int bgObjects[], int offsetX)
	{
		for(int i = 0; i < bgObjects.length; i += 4)
		{
			int posX = bgObjects[i + 2] + offsetX;
			int hidden = bgObjects[i + 1];
			int type;
			if(posX + ((int[])args[16])[14] > ((int[])args[16])[19] && posX < ((int[])args[16])[19] + viewWidth && hidden == 0
					&& (type = bgObjects[i]) != 5 && type != 6 && gameMode != 1)
			{
				int drawX = posX - ((int[])args[16])[19];
				int drawY = bgObjects[i + 3] - ((int[])args[16])[20];
				gfx.setClip(0, 0, viewWidth, viewHeight);
				ItemList.drawImageAligned(gfx, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT, (Image)args[21], ((int[])args[16])[11], type);
			}
		}
	}

	/**
	 * Tile id 0 is empty; id n draws tile n - 1 from a sheet [16] tiles wide, clipped at the right
	 * and bottom screen edges. With 16-pixel tiles and 8 per row, id 13 is column 4, row 1, so the
	 * sheet is drawn at x - 64, y - 16.
	 */
	private static void drawTile(Object[] args, Graphics gfx, byte id, int x, int y)
	{
		if(id == 0)
			return;
		byte tile = (byte)(id - 1);
		int clipWidth = ((int[])args[16])[14];
		int clipHeight = ((int[])args[16])[14];
		if(x + ((int[])args[16])[14] >= viewWidth)
			clipWidth = viewWidth - x;
		if(y + ((int[])args[16])[14] >= viewHeight)
			clipHeight = viewHeight - y;
		gfx.setClip(x, y, clipWidth, clipHeight);
		gfx.drawImage((Image)args[22], x - tile % ((int[])args[16])[16] * ((int[])args[16])[14],
				y - tile / ((int[])args[16])[16] * ((int[])args[16])[14], Graphics.TOP | Graphics.LEFT);
	}

	private static void scrollView(Object[] args, int dy, int minY)
	{
		((int[])args[16])[20] += dy;
		// Camera y is clamped to the level bottom ([6]) and to the lower bound minY. Above the top,
		// the row index stays 0.
		if(((int[])args[16])[20] + viewHeight > ((int[])args[16])[6])
			((int[])args[16])[20] = ((int[])args[16])[6] - viewHeight;
		((int[])args[16])[13] = ((int[])args[16])[20] / ((int[])args[16])[14];
		if(((int[])args[16])[20] < minY)
			((int[])args[16])[20] = minY;
		if(((int[])args[16])[20] < 0)
			((int[])args[16])[13] = 0;
		updateViewport(args);
	}

	/**
	 * [17] is camera x modulo the tile size and [18] the same for y, except that a negative camera
	 * y is kept whole, so rows start that far down: camera y -30 draws row 0 at screen y 30.
	 */
	private static void updateViewport(Object[] args)
	{
		((int[])args[16])[17] = ((int[])args[16])[19] % ((int[])args[16])[14];
		if(((int[])args[16])[20] < 0)
		{
			((int[])args[16])[18] = ((int[])args[16])[20];
			return;
		}
		((int[])args[16])[18] = ((int[])args[16])[20] % ((int[])args[16])[14];
	}

	/**
	* Moves the camera after the rider and picks up items; false once the finish is passed.
	*/
	private static boolean followRider(Object[] args, long pos[])
	{
		// Returns false once the rider passes finishX in the last section; the camera then stops
		// following.
		int x;
		if((x = (int)pos[0] >> 16) > finishX && ((int[])args[16])[8] == ((int[])args[16])[7] - 1)
			return false;
		// The camera x is chosen so the rider sits at [23] minus a speed lead: speed 4.0 gives
		// (4.0 << 3) >> 16 = 32, so a 176-pixel view puts the rider 88 - 32 = 56 pixels from the
		// left.
		int distance = x - ((int[])args[16])[19] - (((int[])args[16])[23] - (Device.getSpeed((Object[])args[20]) << 3 >> 16));
		((int[])args[16])[19] += distance;
		// Near the end of a section the next one is drawn first ([8][0] true). Once the camera x
		// itself passes sectionWidth, the buffers swap, x values drop by sectionWidth and [8][2]
		// asks for the next preload. In the last section the camera stops at the end.
		if(((int[])args[16])[19] + viewWidth > sectionWidth)
		{
			if(((int[])args[16])[8] < ((int[])args[16])[7] - 1)
			{
				if(((int[])args[16])[19] > sectionWidth)
				{
					if(((boolean[])args[8])[0])
					{
						((int[])args[16])[8] = ((int[])args[16])[8] + 1;
						swapBuffers(args);
						((int[])args[16])[19] -= sectionWidth;
						((int[])args[16])[12] = ((int[])args[16])[19] / ((int[])args[16])[14];
						Device.shiftWorld((Object[])args[20], -sectionWidth);
						((boolean[])args[8])[2] = true;
					}
					((boolean[])args[8])[0] = false;
				}
				else
				{
					((boolean[])args[8])[0] = true;
				}
			}
			else
			{
				((int[])args[16])[19] = sectionWidth - viewWidth;
			}
		}
		if(((int[])args[16])[19] < 0)
			((int[])args[16])[19] = 0;
		((int[])args[16])[12] = ((int[])args[16])[19] / ((int[])args[16])[14];
		updateViewport(args);

		// Vertical dead zone: in a 208-pixel view the rider's y is kept between 78 and 130 pixels
		// from the top.
		distance = ((int)pos[1] >> 16) - ((int[])args[16])[20];
		int bottom = ((int[])args[16])[1] + ((int[])args[16])[0];
		if(distance > bottom)
			scrollView(args, distance - bottom, -viewHeight);
		else if(distance < ((int[])args[16])[1])
			scrollView(args, -(((int[])args[16])[1] - distance), -viewHeight);

		// Pickup test: the first visible object that overlaps the rider box from world[3] and
		// world[2] is marked collected. Type 0 adds 1000 meter, types 1 to 3 add 200, 500 or 1000
		// points with a message outside mode 1, type 4 calls Device.refillFuel, and type 5 is only
		// collected.
		Object[] session = state;
		int s = -1;
		int playerX;
		int playerRight = (playerX = (int)((long[])((Object[])args[20])[3])[0] >> 16) + ((int[])((Object[])args[20])[2])[1];
		int playerY;
		int playerBottom = (playerY = (int)((long[])((Object[])args[20])[3])[1] >> 16) + ((int[])((Object[])args[20])[2])[2];
		for(int i = 0; i < ((int[])args[0]).length && s == -1; i += 4)
		{
			int objX = ((int[])args[0])[i + 2];
			int objY = ((int[])args[0])[i + 3];
			if(((int[])args[0])[i + 1] == 0 && playerY <= objY && playerBottom >= objY - ((int[])args[16])[11]
					&& playerX <= objX + ((int[])args[16])[11] && playerRight >= objX)
			{
				s = ((int[])args[0])[i];
				((int[])args[0])[i + 1] = 1;
			}
		}

		if(s > -1 && s != 5)
		{
			switch(s)
			{
				case 0:
					score += 1000;
					break;
				case 1:
					if(gameMode != 1)
					{
						((int[])session[4])[15] = ((int[])session[4])[15] + 200;
						showMessage(session, Device.getString(61), false);
					}
					break;
				case 2:
					if(gameMode != 1)
					{
						((int[])session[4])[15] = ((int[])session[4])[15] + 500;
						showMessage(session, Device.getString(62), false);
					}
					break;
				case 3:
					if(gameMode != 1)
					{
						((int[])session[4])[15] = ((int[])session[4])[15] + 1000;
						showMessage(session, Device.getString(63), false);
					}
					break;
				case 4:
					Device.refillFuel((Object[])session[14]);
					break;
				default:
					break;
			}
		}

		// After a swap, passing start x [9] in the new section counts it in [10] and preloads the
		// next section, in modes 0, 1 and 6 only.
		distance = (int)pos[0] >> 16;
		if(distance > ((int[])args[16])[9] && ((boolean[])args[8])[2])
		{
			((boolean[])args[8])[2] = false;
			if(gameMode == 0 || gameMode == 6 || gameMode == 1)
			{
				((int[])args[16])[10] = ((int[])args[16])[10] + 1;
				if(((int[])args[16])[8] < ((int[])args[16])[7] - 1)
					loadLevel(args, ((byte[][])args[19])[((int[])args[16])[8] + 1]);
			}
		}
		return true;
	}

	private static int trackY(Object[] args, long xPosition)
	{
		return (int)(sampleTrack(args, xPosition) >> 16);
	}

	/**
	* Track height at the given x, interpolated between track points.
	*/
	private static long sampleTrack(Object[] args, long xPosition)
	{
		// Negative x reads as 0. Heights sit every half tile ([15]) in pixels, and past the
		// current section's 2 * width points the next section's heights in [11] are used; the
		// interpolated offset subtracts a quarter tile.
		if(xPosition < 0L)
			xPosition = 0L;
		long i1;
		// For example, x 20.0 with 8-pixel half tiles gives cell 2 at fraction 0.5, and heights
		// 100 and 104 give 100 + 2.0 - 4.0 = 98.0.
		int index = (int)((i1 = xPosition / ((int[])args[16])[15]) >> 16);
		int split = ((int[])args[16])[4] << 1;
		long j1;
		if(index < split)
			j1 = ((short[])args[10])[index + 1] - ((short[])args[10])[index] << 16;
		else if(index == split)
			j1 = ((short[])args[11])[0] - ((short[])args[10])[index] << 16;
		else
			j1 = ((short[])args[11])[index + 1 - split] - ((short[])args[11])[index - split] << 16;
		// [14] multiplies and then divides out, so this is the fraction times the height step.
		long k1 = ((int)(i1 & 0xffffL) * ((int[])args[16])[14] * j1 / ((int[])args[16])[14] >> 16)
				- (((int[])args[16])[15] >> 1 << 16);
		if(index < split + 1)
			return (((short[])args[10])[index] << 16) + k1;
		return (((short[])args[11])[index - split] << 16) + k1;
	}

	/**
	 * Stores whole pixels as 16.16.
	 */
	public static void setPointInt(long point[], int x, int y)
	{
		point[0] = x << 16;
		point[1] = y << 16;
	}

	public static void setPointLong(long point[], long x, long y)
	{
		point[0] = x;
		point[1] = y;
	}

	public static void assignVector(long a[], long b[])
	{
		a[0] = b[0];
		a[1] = b[1];
	}

	public final static void copyVector(long a[], long b[])
	{
		a[0] = b[0];
		a[1] = b[1];
	}

	/**
	 * Computes v2 - v1, note the order.
	 */
	public final static void subtractVector(long diff[], long v1[], long v2[])
	{
		diff[0] = v2[0] - v1[0];
		diff[1] = v2[1] - v1[1];
	}

	public final static void setVector(long a[], long x, long y)
	{
		a[0] = x;
		a[1] = y;
	}

	/**
	 * Casts to int before shifting, like the pixel conversions elsewhere here.
	 */
	public final static int xPixel(long a[])
	{
		return (int)a[0] >> 16;
	}

	public final static int yPixel(long a[])
	{
		return (int)a[1] >> 16;
	}

	public final static void addVector(long a[], long b[])
	{
		a[0] += b[0];
		a[1] += b[1];
	}

	public final static void addPixelX(long a[], int x)
	{
		a[0] += x << 16;
	}

	/**
	 * Multiplies by a 16.16 factor: 2.0 (131072) doubles the vector.
	 */
	public final static void scaleVector(long a[], long scale)
	{
		a[0] *= scale;
		a[1] *= scale;
		a[0] >>= 16;
		a[1] >>= 16;
	}

	public final static void halveVector(long a[])
	{
		a[0] /= 2;
		a[1] /= 2;
	}

	/**
	 * Divides by a 16.16 value; a zero scale throws ArithmeticException.
	 */
	public final static void divideVector(long a[], long scale)
	{
		a[0] = (a[0] << 16) / scale;
		a[1] = (a[1] << 16) / scale;
	}

	/**
	 * Squares are shifted back to 16.16 before summing, and integerSqrt returns the 16.16 root.
	 */
	public final static long vectorLength(long a[])
	{
		return integerSqrt((a[0] * a[0] >> 16) + (a[1] * a[1] >> 16));
	}

	/**
	 * Scales v to unit length and returns its old length. A zero vector throws, unlike in
	 * unitVector; step's tangent always has x 6.0, so it never passes one.
	 */
	public final static long normalizeVector(long v[])
	{
		long vLength = vectorLength(v);
		v[0] <<= 16;
		v[1] <<= 16;
		v[0] /= vLength;
		v[1] /= vLength;
		return vLength;
	}

	/**
	 * Returns a new array; a zero-length v comes back as an unchanged copy.
	 */
	public final static long[] unitVector(long v[])
	{
		long vLength = vectorLength(v);
		long unit[] = new long[2];
		assignVector(unit, v);
		if(vLength != 0L)
		{
			unit[0] = (unit[0] << 16) / vLength;
			unit[1] = (unit[1] << 16) / vLength;
		}
		return unit;
	}

	/**
	* Bitwise square root of a 16.16 value.
	*/
	public static long integerSqrt(long x)
	{
		// Builds the root bit by bit from 32768 down, keeping each bit whose square stays within
		// x. The integer root of a 16.16 value times 256 is its 16.16 root: x = 4.0 (262144) gives
		// 512, returned as 131072 = 2.0.
		int l = 0;
		int i1 = 32768;
		do
		{
			int candidate = l ^ i1;
			l = candidate;
			if(candidate * candidate > x)
				l ^= i1;
		} while((i1 >>= 1) != 0);
		return l << 8;
	}

	/**
	 * Sets up the map array: args[0] flags (popup open, data loaded, select, blink), args[3] 20
	 * view ints with [8] and the icon width cache [17] at -1, args[1] the row box, and args[16]
	 * the session.
	 */
	public static void initObjects(Object[] args, Object[] session)
	{
		args[0] = new boolean[4];
		args[3] = new int[20];
		args[1] = new int[4];
		((int[])args[3])[8] = -1;
		((int[])args[3])[17] = -1;
		args[16] = session;
	}

	/**
	 * Loads the map data once; every call rebuilds images, names, popup and view for region, picks
	 * the stage from the session's row [32] and, in mode 6, may open a progress popup.
	 */
	public final static void loadLevelData(Object[] args, int region)
	{
		((boolean[])args[0])[1] = true;
		DataInputStream lvlIn = null;
		try
		{
			// Map data loads once. Layout: the map's columns and rows (bytes), map width and height
			// (shorts), then per region 4 bytes (cell x, cell y, box size in cells, one more), the
			// points (x, y pairs), the edges (start and end point pairs) and the rows of stage
			// ids.
			if((short[])args[2] == null)
			{
				lvlIn = Device.openResource(65540);
				((int[])args[3])[0] = lvlIn.readByte();
				((int[])args[3])[1] = lvlIn.readByte();
				((int[])args[3])[2] = lvlIn.readShort();
				((int[])args[3])[3] = lvlIn.readShort();
				((int[])args[3])[4] = ((int[])args[3])[2] / ((int[])args[3])[0];
				((int[])args[3])[5] = ((int[])args[3])[3] / ((int[])args[3])[1];
				// args[2] holds 4 bytes per region; args[8] holds points, args[9] edges and
				// args[6] rows of stage ids for each region.
				byte count = lvlIn.readByte();
				args[8] = new short[count][];
				args[9] = new short[count][];
				args[6] = new short[count][][];
				args[2] = new short[count << 2];
				for(int level1 = 0; level1 < count; level1++)
				{
					((short[])args[2])[level1 << 2] = (short)lvlIn.readByte();
					((short[])args[2])[(level1 << 2) + 1] = (short)lvlIn.readByte();
					((short[])args[2])[(level1 << 2) + 2] = (short)lvlIn.readByte();
					((short[])args[2])[(level1 << 2) + 3] = (short)lvlIn.readByte();
					short l1 = lvlIn.readShort();
					((short[][])args[8])[level1] = new short[l1 << 1];
					for(int k1 = 0; k1 < l1; k1++)
					{
						((short[][])args[8])[level1][k1 << 1] = lvlIn.readShort();
						((short[][])args[8])[level1][(k1 << 1) + 1] = lvlIn.readShort();
					}

					l1 = lvlIn.readShort();
					((short[][])args[9])[level1] = new short[l1 << 1];
					for(int l2 = 0; l2 < l1; l2++)
					{
						((short[][])args[9])[level1][l2 << 1] = lvlIn.readShort();
						((short[][])args[9])[level1][(l2 << 1) + 1] = lvlIn.readShort();
					}

					l1 = lvlIn.readShort();
					((short[][][])args[6])[level1] = new short[l1][];
					for(int l3 = 0; l3 < l1; l3++)
					{
						short size = lvlIn.readShort();
						((short[][][])args[6])[level1][l3] = new short[size];
						for(int cur = 0; cur < size; cur++)
							((short[][][])args[6])[level1][l3][cur] = lvlIn.readShort();
						// first stage of every row is unlocked
						int unlocked = getStageId(args, level1, l3, 0) + level1 * 33;
						((boolean[])((Object[])args[16])[10])[unlocked] = true;
					}
				}
			}
		}
		catch(Exception exception) { }
		finally
		{
			try
			{
				if(lvlIn != null)
					lvlIn.close();
			}
			catch(Exception exception1) { }
		}

		if((Image)args[10] == null)
			args[10] = Device.loadImage(65541);
		if((Image)args[11] == null)
			args[11] = Device.loadImage(65542);
		if((Image)args[12] == null)
			args[12] = Device.loadImage(-1);
		if((Image)args[13] == null)
			args[13] = Device.loadImage(-1);
		if(gameMode != 6)
		{
			if((Image)args[15] == null)
				args[15] = Device.loadImage(-1);
			if((Image)args[14] == null)
				args[14] = Device.loadImage(-1);
		}
		// Track names, indexed later as row + region * 6.
		args[5] = new String[Device.trackNameIds.length];
		for(int i = 0; i < Device.trackNameIds.length; i++)
			((String[])args[5])[i] = Device.getString(Device.trackNameIds[i]);

		Object[] popup = new Object[5];
		ItemList.initSizes(popup);
		args[17] = popup;

		((int[])args[3])[6] = region;
		((int[])args[3])[10] = getRegionEntry(args, region, 0) * ((int[])args[3])[4];
		((int[])args[3])[11] = getRegionEntry(args, region, 1) * ((int[])args[3])[5];
		((int[])args[3])[12] = Device.getWidth();
		((int[])args[3])[13] = Device.getHeight();
		// centerOnRow with reset snaps the camera onto the row, so the first frame does not ease
		// in.
		centerOnRow(args, true);
		levelIndex = getStageId(args, ((int[])args[3])[6], ((int[])((Object[])args[16])[4])[32], 0) + 33 * ((int[])args[3])[6];
		((int[])((Object[])args[16])[4])[12] = rankFor(((int[])((Object[])args[16])[1])[levelIndex]);

		// Outside mode 0 the current stage blinks every 250 ms and the title is the region name.
		if(gameMode != 0)
		{
			((int[])args[3])[19] = 0;
			((int[])args[3])[18] = 250;
			((boolean[])args[0])[3] = false;
			args[7] = Device.getString(Device.stageNameIds[((int[])args[3])[6]]);
		}
		if(gameMode != 2)
		{
			// A new career (flag [9][3] clear) starts at race and row 0 with an intro popup.
			// Otherwise, except at region 0 race 0, a popup shows the race and points or the races
			// remaining, with an extra line at race 0 of regions 1 and 2.
			if(gameMode == 6)
			{
				if(((byte[])((Object[])args[16])[9])[3] == 0)
				{
					((int[])((Object[])args[16])[4])[31] = 0;
					((int[])((Object[])args[16])[4])[32] = 0;
					ItemList.buildPopup((Object[])args[17], null, Device.getString(192), null, Device.getWidth(), Device.getHeight());
					((boolean[])args[0])[0] = true;
				}
				else if(!isFirstLevel(args))
				{
					String s;
					if(((int[])((Object[])args[16])[4])[31] == 0)
					{
						s = (new StringBuffer()).append(Device.getString(112)).append(' ')
								.append(((int[])((Object[])args[16])[4])[31] + ((int[])args[3])[6] * 6).append("\\n")
								.append(Device.getString(113)).append(' ')
								.append(getCareerPoints((Object[])args[16]) + getTourPoints((Object[])args[16])).toString();
					}
					else
					{
						String remaining = Device.format(Device.getString(114),
								new String[]{(new StringBuffer()).append(Integer.toString(6 - ((int[])((Object[])args[16])[4])[31])).append(' ').toString()});
						s = (new StringBuffer()).append(Device.getString(112)).append(' ')
								.append(((int[])((Object[])args[16])[4])[31]).append("\\n").append(remaining).toString();
					}
					if(((int[])((Object[])args[16])[4])[31] == 0)
					{
						if(((int[])args[3])[6] == 1)
							s = (new StringBuffer()).append(s).append("\\n").append(Device.getString(190)).toString();
						else if(((int[])args[3])[6] == 2)
							s = (new StringBuffer()).append(s).append("\\n").append(Device.getString(191)).toString();
					}
					else
					{
						s = (new StringBuffer()).append(s).append("\\n").append(Device.getString(113)).append(' ')
								.append(getCareerPoints((Object[])args[16]) + getTourPoints((Object[])args[16])).toString();
					}
					ItemList.buildPopup((Object[])args[17], Device.getString(111), s, null, Device.getWidth(), Device.getHeight());
					((boolean[])args[0])[0] = true;
				}
			}
			else
			{
				((int[])((Object[])args[16])[4])[31] = 0;
				((int[])((Object[])args[16])[4])[32] = 0;
				if(gameMode == 0)
				{
					levelIndex = getStageId(args, ((int[])args[3])[6], ((int[])((Object[])args[16])[4])[32], 0) + 33 * ((int[])args[3])[6];
					((int[])((Object[])args[16])[4])[12] = rankFor(((int[])((Object[])args[16])[1])[levelIndex]);
					args[7] = ((String[])args[5])[((int[])((Object[])args[16])[4])[32] + ((int[])args[3])[6] * 6];
				}
			}
		}
		// The title list is rebuilt at screen size with the chosen title.
		args[4] = new ItemList();
		((ItemList)args[4]).setup(1, 0, 3);
		((ItemList)args[4]).setTitle((String)args[7], (Image)null, 3);
		((ItemList)args[4]).layout(Device.getWidth(), Device.getHeight(), false);
		centerOnRow(args, false);
	}

	/**
	 * True only at region 0 with race [31] at 0.
	 */
	public static boolean isFirstLevel(Object[] args)
	{
		if(((int[])args[3])[6] == 0 && ((int[])((Object[])args[16])[4])[31] == 0)
			return true;
		return false;
	}

	private static short getRegionEntry(Object[] args, int region, int index)
	{
		return ((short[])args[2])[(region << 2) + index];
	}

	public static short[] getTrackRow(Object[] args, int region, int row)
	{
		return ((short[][][])args[6])[region][row];
	}

	/**
	 * Stage ids index session[10] and session[1] once 33 per region is added.
	 */
	private static int getStageId(Object[] args, int region, int row, int stage)
	{
		return getTrackRow(args, region, row)[stage];
	}

	/**
	* Computes the bounds of the selected row and centres the map camera on it.
	*/
	private static void centerOnRow(Object[] args, boolean reset)
	{
		// Bounds cover each edge's start point plus the last edge's end point, so a row needs at
		// least one stage. The target [14]/[15] centres that box on screen (box x 300, width 100,
		// 176-pixel screen gives 300 - 38 = 262) and is then clamped inside the region's square of
		// [2] cells.
		short curRow[] = getTrackRow(args, ((int[])args[3])[6], ((int[])((Object[])args[16])[4])[32]);
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = 0;
		int maxY = 0;
		short trackRows[] = ((short[][])args[9])[((int[])args[3])[6]];
		short amtRows[] = ((short[][])args[8])[((int[])args[3])[6]];
		int k1;
		for(k1 = 0; k1 < curRow.length; k1++)
		{
			short px = amtRows[trackRows[curRow[k1] << 1] << 1];
			short py = amtRows[(trackRows[curRow[k1] << 1] << 1) + 1];
			minX = Math.min(minX, px);
			maxX = Math.max(maxX, px);
			minY = Math.min(minY, py);
			maxY = Math.max(maxY, py);
		}
		short endX = amtRows[trackRows[(curRow[k1 - 1] << 1) + 1] << 1];
		short endY = amtRows[(trackRows[(curRow[k1 - 1] << 1) + 1] << 1) + 1];
		minX = Math.min(minX, endX);
		maxX = Math.max(maxX, endX);
		minY = Math.min(minY, endY);
		maxY = Math.max(maxY, endY);
		((int[])args[1])[0] = minX;
		((int[])args[1])[1] = minY;
		((int[])args[1])[2] = maxX - minX;
		((int[])args[1])[3] = maxY - minY;

		((int[])args[3])[14] = ((int[])args[1])[0] - (((int[])args[3])[12] - ((int[])args[1])[2] >> 1);
		((int[])args[3])[15] = ((int[])args[1])[1] - (((int[])args[3])[13] - ((int[])args[1])[3] >> 1);

		int width = getRegionEntry(args, ((int[])args[3])[6], 2) * ((int[])args[3])[4];
		int height = getRegionEntry(args, ((int[])args[3])[6], 2) * ((int[])args[3])[5];
		int k2 = getRegionEntry(args, ((int[])args[3])[6], 0) * ((int[])args[3])[4];
		int l2 = getRegionEntry(args, ((int[])args[3])[6], 1) * ((int[])args[3])[5];
		if(((int[])args[3])[14] + ((int[])args[3])[12] > k2 + width)
			((int[])args[3])[14] = k2 + width - ((int[])args[3])[12];
		if(((int[])args[3])[15] + ((int[])args[3])[13] > l2 + height)
			((int[])args[3])[15] = l2 + height - ((int[])args[3])[13];
		if(((int[])args[3])[14] < k2)
			((int[])args[3])[14] = k2;
		if(((int[])args[3])[15] < l2)
			((int[])args[3])[15] = l2;
		((int[])args[3])[16] = 0;
		// reset snaps the camera to the target; otherwise tickMap eases toward it, starting again
		// from [16] at 0.
		if(reset)
		{
			((int[])args[3])[10] = ((int[])args[3])[14];
			((int[])args[3])[11] = ((int[])args[3])[15];
		}
	}

	/**
	 * Directions: 0 next row and 1 previous row, both wrapping; 2 next stage and 3 previous stage,
	 * wrapping but left unchanged when the stage is locked; 4 commits levelIndex and trackIndex
	 * from the selection.
	 */
	private static void moveSelection(Object[] args, int direction, boolean dontWrap)
	{
		switch(direction)
		{
			case 0:
			{
				((int[])((Object[])args[16])[4])[32] = ((int[])((Object[])args[16])[4])[32] + 1;
				int row = ((int[])((Object[])args[16])[4])[32];
				((int[])((Object[])args[16])[4])[32] = row % ((short[][][])args[6])[((int[])args[3])[6]].length;
				centerOnRow(args, false);
				return;
			}
			case 1:
			{
				((int[])((Object[])args[16])[4])[32] = ((int[])((Object[])args[16])[4])[32] - 1;
				if(((int[])((Object[])args[16])[4])[32] < 0)
					((int[])((Object[])args[16])[4])[32] = ((short[][][])args[6])[((int[])args[3])[6]].length - 1;
				centerOnRow(args, false);
				return;
			}
			case 2:
			{
				int l = ((int[])((Object[])args[16])[4])[31];
				l++;
				if(l >= getTrackRow(args, ((int[])args[3])[6], ((int[])((Object[])args[16])[4])[32]).length)
					l %= getTrackRow(args, ((int[])args[3])[6], ((int[])((Object[])args[16])[4])[32]).length;
				if(l != -1 && !isStageUnlocked(args, ((int[])args[3])[6], ((int[])((Object[])args[16])[4])[32], l))
					break;
				((int[])((Object[])args[16])[4])[31] = l;
				return;
			}
			case 3:
			{
				int l = ((int[])((Object[])args[16])[4])[31];
				if(--l < 0)
					l = getTrackRow(args, ((int[])args[3])[6], ((int[])((Object[])args[16])[4])[32]).length - 1;
				if(l != -1 && !isStageUnlocked(args, ((int[])args[3])[6], ((int[])((Object[])args[16])[4])[32], l))
					break;
				((int[])((Object[])args[16])[4])[31] = l;
				return;
			}
			case 4:
				levelIndex = getStageId(args, ((int[])args[3])[6], ((int[])((Object[])args[16])[4])[32],
						((int[])((Object[])args[16])[4])[31]) + 33 * ((int[])args[3])[6];
				trackIndex = ((int[])((Object[])args[16])[4])[32] + ((int[])args[3])[6] * 6;
				break;
			default:
				break;
		}
	}

	/**
	 * Always true outside mode 6. In mode 6 row changes are allowed only at race 0, and in region
	 * 0 only while no career is active.
	 */
	public static boolean canAdvance(Object[] args)
	{
		boolean flag = gameMode == 6 && (((byte[])((Object[])args[16])[9])[3] == 0 && ((int[])((Object[])args[16])[4])[31] == 0
				&& ((int[])args[3])[6] == 0 || ((int[])((Object[])args[16])[4])[31] == 0 && ((int[])args[3])[6] != 0);
		if(gameMode == 6 && !flag)
			return false;
		return true;
	}

	/**
	 * Reads the same session[10] flags that career completions set.
	 */
	public static boolean isStageUnlocked(Object[] args, int region, int row, int stage)
	{
		int index = getStageId(args, region, row, stage) + region * 33;
		return ((boolean[])((Object[])args[16])[10])[index];
	}

	/**
	 * Icon frames are a third of the image width, cached in [17] on first use.
	 */
	public static void drawIcon(Object[] args, Graphics graphics, int x, int y, int frame)
	{
		if(((int[])args[3])[17] <= 0)
			((int[])args[3])[17] = ((Image)args[10]).getWidth() / 3;
		ItemList.drawImageAligned(graphics, x, y, Graphics.HCENTER | Graphics.VCENTER, (Image)args[10], ((int[])args[3])[17], frame);
	}

	/**
	 * Thickens a line to about two pixels with three offset copies, one of them dotted.
	 */
	public static void drawLineWide(Graphics graphics, int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		ItemList.drawDottedLine(graphics, x1 + 1, y1 + 1, x2 + 1, y2 + 1);
		graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
	}

	/**
	 * Puts the selected stage's best in [3][9] and its rank in the session; nothing happens while
	 * no stage is selected (-1).
	 */
	private static void showBest(Object[] args)
	{
		if(((int[])((Object[])args[16])[4])[31] != -1)
		{
			int j1 = getStageId(args, ((int[])args[3])[6], ((int[])((Object[])args[16])[4])[32],
					((int[])((Object[])args[16])[4])[31]) + 33 * ((int[])args[3])[6];
			((int[])args[3])[9] = ((int[])((Object[])args[16])[1])[j1];
			((int[])((Object[])args[16])[4])[12] = rankFor(((int[])args[3])[9]);
		}
	}

	/**
	 * One frame of the map: the camera eases to the target centerOnRow set, faster as [16] counts
	 * up to 500 ms; the current career stage blinks every [18] ms; the best score follows the
	 * selection; the title and popup animate.
	 */
	public static void tickMap(Object[] args, int dt)
	{
		int[] v = (int[])args[3];
		v[16] = Math.min(v[16] + dt, 500);
		v[10] += ItemList.scaleValue(100, 0, v[16], v[14] - v[10]);
		v[11] += ItemList.scaleValue(100, 0, v[16], v[15] - v[11]);
		// The blink flag [0][3] flips whenever [19] passes [18], keeping the overflow, so the
		// timing does not drift.
		if(v[18] > 0)
		{
			v[19] += dt;
			if(v[19] > v[18])
			{
				v[19] -= v[18];
				((boolean[])args[0])[3] = !((boolean[])args[0])[3];
			}
		}
		showBest(args);
		((ItemList)args[4]).tick(dt);
		if(((boolean[])args[0])[0])
			ItemList.popupTick((Object[])args[17], dt);
	}

	/**
	 * Draws the region's paths, the row's stage icons (locked 0, open 1, selected 2) with a marker
	 * over the selected one, its best score and rank, the title and the popup.
	 */
	public static void paintMap(Object[] args, Graphics g)
	{
		int[] v = (int[])args[3];
		int[] progress = (int[])((Object[])args[16])[4];
		g.setClip(0, 0, v[12], v[13]);
		g.setColor(0);
		g.fillRect(0, 0, v[12], v[13]);
		g.drawImage((Image)args[11], -v[10], -v[11], Graphics.TOP | Graphics.LEFT);
		short[] points = ((short[][])args[8])[v[6]];
		short[] edges = ((short[][])args[9])[v[6]];
		g.setColor(0xffffff);
		for(int i = 0; i < edges.length; i += 2)
			drawLineWide(g, points[edges[i] << 1] - v[10], points[(edges[i] << 1) + 1] - v[11],
					points[edges[i + 1] << 1] - v[10], points[(edges[i + 1] << 1) + 1] - v[11]);
		short[] row = getTrackRow(args, v[6], progress[32]);
		for(int k = 0; k < row.length; k++)
		{
			// Each icon sits at the midpoint of its edge's two points, minus the camera.
			int x = (points[edges[row[k] << 1] << 1] + points[edges[(row[k] << 1) + 1] << 1] >> 1) - v[10];
			int y = (points[(edges[row[k] << 1] << 1) + 1] + points[(edges[(row[k] << 1) + 1] << 1) + 1] >> 1) - v[11];
			int frame = isStageUnlocked(args, v[6], progress[32], k) ? 1 : 0;
			// In mode 6 the selected frame follows the blink, so the icon alternates with its
			// normal frame.
			if(k == progress[31] && (gameMode != 6 || ((boolean[])args[0])[3]))
				frame = 2;
			drawIcon(args, g, x, y, frame);
			if(k == progress[31])
				ItemList.drawMarker(g, x + Device.markerSize, y - ((Image)args[10]).getHeight() - Device.markerSize, 2, null, 0);
		}
		g.setClip(0, 0, v[12], v[13]);
		ItemList.drawText(textFont, g, (new StringBuffer()).append(Device.getString(97)).append(' ').append(v[9]).append("  ")
				.append(Device.getString(96)).append(' ').append(progress[12]).toString(), v[12] >> 1, v[13] - ItemList.fontHeight(textFont) - 2,
				Graphics.TOP | Graphics.HCENTER);
		((ItemList)args[4]).paint(g);
		if(((boolean[])args[0])[0])
			ItemList.paintPopup((Object[])args[17], g, v[12] >> 1, v[13] >> 1, 3);
	}

	/**
	 * Clears the stored key [7] and the select flag.
	 */
	public static void resetFocus(Object[] args)
	{
		((int[])args[3])[7] = -1;
		((boolean[])args[0])[2] = false;
	}

	public final static void handleKey(Object[] args, int key, int state)
	{
		// An open popup takes every key: select closes it, and anything else goes to the popup.
		int action = Device.getGameAction(key);
		boolean select = state == 0 && action == 53 || state == 3 && Device.getKeyType(key) == 0;
		((boolean[])args[0])[2] = select;
		if(((boolean[])args[0])[0])
		{
			if(((boolean[])args[0])[2])
			{
				ItemList.clearPopup((Object[])args[17]);
				((boolean[])args[0])[0] = false;
				return;
			}
			ItemList.popupOnKey((Object[])args[17], key, state);
			return;
		}
		// Up and down (50, 56) change row and reset the stage, retitling in mode 0; left and right
		// (52, 54) change stage outside mode 6.
		if(state == 0 && gameMode != 2)
		{
			if((action == 50 || key == 50) && canAdvance(args))
			{
				moveSelection(args, 1, true);
				((int[])((Object[])args[16])[4])[31] = 0;
				if(gameMode == 0)
				{
					args[7] = ((String[])args[5])[((int[])((Object[])args[16])[4])[32] + ((int[])args[3])[6] * 6];
					((ItemList)args[4]).setup(1, 0, 3);
					((ItemList)args[4]).setTitle((String)args[7], (Image)null, 3);
					((ItemList)args[4]).layout(Device.getWidth(), Device.getHeight(), false);
				}
			}
			if((action == 56 || key == 56) && canAdvance(args))
			{
				moveSelection(args, 0, true);
				((int[])((Object[])args[16])[4])[31] = 0;
				if(gameMode == 0)
				{
					args[7] = ((String[])args[5])[((int[])((Object[])args[16])[4])[32] + ((int[])args[3])[6] * 6];
					((ItemList)args[4]).setup(1, 0, 3);
					((ItemList)args[4]).setTitle((String)args[7], (Image)null, 3);
					((ItemList)args[4]).layout(Device.getWidth(), Device.getHeight(), false);
				}
			}
			if(action == 52 && gameMode != 6)
				moveSelection(args, 3, true);
			if(action == 54 && gameMode != 6)
				moveSelection(args, 2, true);
			showBest(args);
		}
		if(state == 3)
			((int[])args[3])[7] = key;
		// Select commits the selection; in mode 6 at race 0 it also zeroes the session's running
		// total [19].
		if(((boolean[])args[0])[2])
		{
			if(gameMode == 6 && ((int[])((Object[])args[16])[4])[31] == 0)
				((int[])((Object[])args[16])[4])[19] = 0;
			moveSelection(args, 4, true);
		}
	}
}
