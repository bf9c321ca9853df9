/*
 * Rides whole stages by calling Rider's static entry points on the session array of the running
 * midlet's canvas, and checks results, health, popups and saved progress. setUp takes that
 * session, makes an off-screen image the size of the device and resets mode and difficulty. ride
 * picks a stage on a fresh map and starts it. frame advances a fake clock, ticks, renders and
 * records messages. Most tests call frame until session[4][1] leaves 0, capped at 600 frames, and
 * then read the session's arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Rides on the shipped stages through Rider's own calls, as the program makes them.
 */
public class RideTest {
    /**
     * Every Rider call in these tests reads and writes this same array, so state left by one ride
     * carries into the next ride of a test.
     */
    private Object[] session;
    private Image screen;
    /**
     * Fake clock handed to Rider.nowMillis. It starts at 0 for each test, because JUnit makes a
     * new instance per test.
     */
    private long now;
    /**
     * A session[6] value is appended, with a trailing space, only when messages doesn't already
     * end with it, so a message shown for many frames is recorded once.
     */
    private String messages = "";

    @Before
    public void setUp() {
        session = Phone.midlet().canvas.session;
        screen = Image.createImage(Device.getWidth(), Device.getHeight());
        Rider.gameMode = 0;
        Rider.difficulty = 1;
    }

    /**
     * Unlocks the stages up to one of region 0, chooses it on the map, loads it, closes the start popup and holds the
     * throttle. Returns the world.
     */
    private Object[] ride(int stage) {
        // The bound is inclusive, so stage itself is unlocked and the map lets the selection reach
        // it.
        for (int i = 0; i <= stage; i++) {
            ((boolean[]) session[10])[i] = true;
        }
        Object[] map = new Object[18];
        Rider.initObjects(map, session);
        Rider.loadLevelData(map, 0);
        // The map starts on the first stage, so stage presses of KEY_NUM6 reach index stage before
        // KEY_NUM5 picks it.
        for (int i = 0; i < stage; i++) {
            Rider.handleKey(map, Canvas.KEY_NUM6, 0);
        }
        Rider.handleKey(map, Canvas.KEY_NUM5, 0);
        // Four handleEvent calls, with phases 0, 25, 50 and 75.
        for (int phase = 0; phase <= 75; phase += 25) {
            Rider.handleEvent(session, phase);
        }
        frame();
        Rider.onKey(session, 1, 3);
        Rider.onKey(session, Canvas.KEY_NUM8, 0);
        return (Object[]) session[14];
    }

    private void frame() {
        // Keeps the clock and the 100 ms passed to tick in step. tick must return 0 on every
        // frame, or the test fails there.
        Rider.nowMillis = now += 100;
        assertEquals(0, Rider.tick(session, 100));
        Rider.render(session, screen.getGraphics());
        if (session[6] != null && !messages.endsWith(session[6] + " ")) {
            messages += session[6] + " ";
        }
    }

    private boolean running() {
        return ((int[]) session[4])[1] == 0;
    }

    /**
     * Frames until the run's result is up with its commands.
     */
    private void rideToResult() {
        // 600 frames of 100 ms give at most 60 s of game time. The extra frame after the loop lets
        // the result popup be built and drawn before it is read.
        for (int i = 0; i < 600 && running(); i++) {
            frame();
        }
        frame();
        assertFalse("the run ended", running());
    }

    @Test
    public void holdingThrottleRidesBothSectionsToTheResults() throws Exception {
        Object[] world = ride(2);
        rideToResult();
        // level[16][8] is the section index, so 1 means the run ended in the second section.
        assertEquals("the run ended in the second section", 1, ((int[]) ((Object[]) session[16])[16])[8]);
        assertEquals("clean landings cost no health", ((int[]) world[2])[9], ((int[]) world[2])[10]);
        assertTrue(messages, messages.contains("[69] 6[64]\\n+60"));
        assertTrue("a new best comes first", Phone.popupText((Object[]) session[15]).startsWith("[45]\n"));

        Rider.onKey(session, Canvas.KEY_NUM5, 0);
        frame();
        int[] stats = (int[]) session[4];
        String text = Phone.popupText((Object[]) session[15]);
        assertTrue(text, text.startsWith("[102]\n[103] " + stats[15] + "\n[104] "));
        assertTrue(text, text.endsWith("[108] " + stats[16] + "\n"));
        // The total in stats[16] must be the sum of stats[15], stats[17] and stats[18].
        assertEquals(stats[15] + stats[17] + stats[18], stats[16]);
        assertEquals("the stage's best", stats[16], ((int[]) session[1])[2]);
        // The third popup line starts with the six characters "[104] ", and the rest is
        // minutes:seconds:hundredths. For example, "1:05:30" gives 60000 + 5000 + 300 = 65300 ms,
        // so the bonus is expected to be (120000 - 65300) / 10 = 5470, within 1.
        String[] time = text.split("\n")[2].substring(6).split(":");
        int ms = Integer.parseInt(time[0]) * 60000 + Integer.parseInt(time[1]) * 1000 + Integer.parseInt(time[2]) * 10;
        assertEquals("the time bonus is paid for the time shown", (120000 - ms) / 10, stats[17], 1);
    }

    @Test
    public void theViewStopsAtTheEndOfTheLastSection() {
        ride(3);
        Object[] level = (Object[]) session[16];
        int[] view = (int[]) level[16];
        for (int i = 0; i < 600 && running(); i++) {
            frame();
            // The check applies only once view[8] reaches view[7] - 1, the last section index.
            // From then on the right edge of the view, view[19] plus the screen width, must stay
            // within view[4] * view[14].
            if (view[8] == view[7] - 1) {
                assertFalse("no section is shown after the last", ((boolean[]) level[8])[0]);
                assertTrue("the view stays inside the last section", view[19] + Device.getWidth() <= view[4] * view[14]);
            }
        }
        assertFalse("the run ended", running());
    }

    @Test
    public void aPortraitScreenIsTiledToItsBottom() {
        // The emulator's paintable area is made 220 tall so the screen becomes portrait. The
        // finally block restores it for the other tests.
        Rectangle paintable = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
        int height = paintable.height;
        paintable.height = 220; // taller than its 176 px width
        try {
            // setUp runs again so that screen is re-created at the new height.
            setUp();
            ride(0);
            frame();
            int[] ground = new int[1];
            int[] bottom = new int[1];
            ((Image) ((Object[]) session[16])[22]).getRGB(ground, 0, 1, 0, 0, 1, 1);
            // One pixel of the level's image level[22] is compared with the bottom-right pixel of
            // the rendered frame.
            screen.getRGB(bottom, 0, 1, Device.getWidth() - 1, Device.getHeight() - 1, 1, 1);
            assertEquals("the track's tiles reach the bottom of the view", ground[0], bottom[0]);
        } finally {
            paintable.height = height;
        }
    }

    @Test
    public void losingAllHealthEndsInTheCrashPopup() throws Exception {
        // At difficulty 2 on stage 3, the ride is expected to lose all health, with world[2][10]
        // reaching 0.
        Rider.difficulty = 2;
        Object[] world = ride(3);
        rideToResult();
        assertEquals(0, ((int[]) world[2])[10]);
        assertEquals("[150]\n[151]\n", Phone.popupText((Object[]) session[15]));
        assertEquals("a crash sets no best", 0, ((int[]) session[1])[3]);
        // Command 36 must have key type 0 and command 13 key type 1.
        assertEquals("retry is the first command", 0, Device.getKeyType(36));
        assertEquals(1, Device.getKeyType(13));
    }

    @Test
    public void leaningForwardThroughTheBigJumpDamages() {
        Object[] world = ride(2);
        int[] health = (int[]) world[2];
        int[] level = (int[]) ((Object[]) session[16])[16];
        // Frames run until world[2][10] drops below world[2][9], for up to 600 frames.
        for (int i = 0; i < 600 && health[10] == health[9]; i++) {
            // KEY_NUM6 is sent with 0 only while the second section is shown and the bike is in
            // the air, and with 1 otherwise.
            Rider.onKey(session, Canvas.KEY_NUM6, level[8] == 1 && Device.isAirborne(world) ? 0 : 1);
            frame();
        }
        assertTrue("a bad landing of a jump over 4 takes health", health[10] < health[9]);
        assertEquals("the health bar blinks", 1, ((byte[]) session[9])[10]);
    }

    @Test
    public void pickupsAndSurfacesPayOrShake() {
        Object[] world = ride(1);
        boolean streak = false;
        boolean shaken = false;
        while (running()) {
            frame();
            // Both flags are ORed over every frame, so a state that lasts one frame still counts.
            // The streak needs session[9][4] nonzero while world[10] still has boost fuel.
            streak |= ((byte[]) session[9])[4] != 0 && ((Rider) world[10]).boostFuel > 0;
            shaken |= ((byte[]) session[9])[22] != 0;
        }
        assertTrue("fuel starts a streak", streak);
        assertTrue("surface 3 shakes", shaken);
        assertTrue(messages, messages.contains("[62]"));
        assertTrue(((int[]) session[4])[15] >= 500);

        // The second ride reuses the same session and builds a fresh map.
        ride(0);
        rideToResult();
        assertEquals("one landing on surface 4", 1, ((int[]) session[4])[29]);
        int[] sprites = (int[]) ((Object[]) session[16])[2];
        assertTrue("the sprites by the landing show their second frame", sprites[0] < 0 && sprites[5] < 0);
    }

    @Test
    public void aBikeInTheAirTurnsAndLandsWithItsAngle() {
        Object[] world = ride(0);
        Object[] level = (Object[]) session[16];
        Rider front = (Rider) world[9];
        Rider back = (Rider) world[10];
        assertFalse(Device.isAirborne(world));
        long[] landings = new long[2];
        int[] turns = new int[2];
        for (int drop = 0; drop < 2; drop++) {
            // Both wheels are lifted by 120 in 16.16 fixed point, once per drop.
            front.position[1] -= 120L << 16;
            back.position[1] -= 120L << 16;
            landings[drop] = Long.MAX_VALUE;
            // stepWorld returns Long.MAX_VALUE until a landing. Each step passes 6553, about 0.1
            // in 16.16, and there are at most 40 steps per drop.
            for (int i = 0; i < 40 && landings[drop] == Long.MAX_VALUE; i++) {
                landings[drop] = Device.stepWorld(world, level, 6553);
                assertTrue(i > 0 || Device.isAirborne(world));
                // The first drop passes 0 to lean, the second passes -1. turns keeps the highest
                // rotation count seen.
                Device.lean(world, 6553, drop == 0 ? 0 : -1);
                turns[drop] = Math.max(turns[drop], Device.getRotation(world));
            }
        }
        // landings[1] is compared with atan2 times 65536, so a landing value is an angle in 16.16
        // radians; 9362 is about 0.14 rad.
        assertTrue("left alone it lands level", Math.abs(landings[0]) < 9362);
        assertEquals(0, turns[0]);
        assertEquals("leaning back it turns over once", 1, turns[1]);
        double tilt = Math.atan2(front.position[1] - back.position[1], front.position[0] - back.position[0]);
        assertEquals("the landing gives the bike's angle to the flat track", tilt * 65536, landings[1], 700);
    }

    @Test
    public void progressRoundTripsThroughTheRecordStore() {
        Object[] fresh = new Object[17];
        Rider.initSession(fresh, Rider.textFont, Rider.popupFont);
        Rider.loadState(fresh);
        assertEquals("nothing saved keeps the defaults", 0, ((int[]) fresh[1])[5]);

        ((int[]) session[1])[5] = 12345;
        ((boolean[]) session[10])[38] = true;
        ((int[]) session[2])[6] = 777;
        ((byte[]) session[9])[0] = 2;
        ((byte[]) session[9])[3] = 1;
        int[] stats = (int[]) session[4];
        stats[4] = 1;
        stats[6] = 3;
        stats[9] = 4000;
        stats[8] = 9000;
        // gameMode is reset to 0 after saving, so the 6 seen after loadState must come from the
        // record.
        Rider.saveState(session);
        Rider.gameMode = 0;

        Object[] loaded = new Object[17];
        Rider.initSession(loaded, Rider.textFont, Rider.popupFont);
        Rider.loadState(loaded);
        assertEquals(12345, ((int[]) loaded[1])[5]);
        assertTrue(((boolean[]) loaded[10])[38]);
        assertEquals(777, ((int[]) loaded[2])[6]);
        assertEquals(2, ((byte[]) loaded[9])[0]);
        assertEquals(1, ((byte[]) loaded[9])[3]);
        assertEquals("a loaded record goes on with the career", 6, Rider.gameMode);
        // The saved stats[4], [6], [9] and [8] are expected back in the loaded stats at [14],
        // [31], [33] and [34].
        int[] live = (int[]) loaded[4];
        assertEquals(1, live[14]);
        assertEquals(3, live[31]);
        assertEquals(4000, live[33]);
        assertEquals(9000, live[34]);
    }
}
