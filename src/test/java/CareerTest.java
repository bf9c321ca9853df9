/*
 * The tests start the game on a phone with nothing saved and drive it the way a player would,
 * through key presses, commands and 100 ms frames. They check where the career stands in the
 * session's slots and read popups as text. The map's popup lives in map[17] and the ride's result
 * in session[15]. A test can write a career position, save it and build a new canvas on that save,
 * so the new start goes on from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The career through the game's start: tours of six stages, saved as they go.
 */
public class CareerTest extends Keypad {
    /**
     * The map's popup flag, map[0][0], must be set before its text is read.
     */
    private String mapPopup() throws Exception {
        assertTrue("the map's popup is up", ((boolean[]) game.map[0])[0]);
        return Phone.popupText((Object[]) game.map[17]);
    }

    /**
     * A new start of the game on what the last one saved: a career at stage of region.
     */
    private void restartAt(int region, int stage) {
        // Any stage of any region can be reached without riding the stages before it, because a
        // save made here is what the next start loads.
        Object[] session = game.session;
        stats()[4] = region;
        stats()[6] = stage;
        ((byte[]) session[9])[0] = (byte) region;
        ((byte[]) session[9])[3] = 1;
        Rider.saveState(session);
        // Unlike Phone.midlet, this keeps the record store, so the constructor's Rider.loadState
        // reads the save made just above.
        game = new BikeMIDlet().canvas;
    }

    /**
     * Career from the menu, past the map's popup, ridden to its result with the throttle held.
     */
    private String rideCareerStage() throws Exception {
        press(Canvas.KEY_NUM5);
        assertEquals("the map", 1, game.screen);
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        // A result that opens with this text needs one more select before the next command is
        // offered.
        if (rideToResult().startsWith("[45]")) {
            press(Canvas.KEY_NUM5);
        }
        // Device.getKeyType gives 0 only for the current command with the lowest order.
        assertEquals("next is the first command", 0, Device.getKeyType(15));
        return Phone.popupText((Object[]) game.session[15]);
    }

    @Test
    public void aFinishedStageGoesOnAtTheNextAfterANewStartUntilReset() throws Exception {
        press(Canvas.KEY_NUM5);
        assertEquals("a new career opens with its intro", "[192]\n", mapPopup());
        // Command 13 on the map always leads back to the main menu, so rideCareerStage opens
        // Career again from there.
        command(13);
        assertTrue(rideCareerStage().startsWith("[102]\n"));
        command(15);
        assertEquals("next goes to the map", 1, game.screen);
        assertEquals("at the next stage", 1, stats()[31]);
        assertTrue(mapPopup().startsWith("[111]\n"));
        assertTrue("the stage is open to single rides", ((boolean[]) game.session[10])[0]);

        command(13);
        // Up and then select picks Exit. Its command saves the session before the MIDlet ends.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        // A new canvas on the same record store loads what Exit saved.
        game = new BikeMIDlet().canvas;
        press(Canvas.KEY_NUM5);
        assertEquals("a new start goes on where the last stopped", 1, stats()[31]);
        assertTrue(mapPopup().startsWith("[111]\n"));
        assertTrue(((int[]) game.session[1])[0] > 0);

        command(13);
        // Two steps up reach Reset progress. It resets, saves and rebuilds the menu.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        assertEquals("reset clears the bests", 0, ((int[]) game.session[1])[0]);
        assertTrue("and the unlocks", !((boolean[]) game.session[10])[0]);
        press(Canvas.KEY_NUM5);
        assertEquals("and the career", 0, stats()[31]);
        assertEquals("[192]\n", mapPopup());
    }

    @Test
    public void theSixthStageOfATourOpensTheNextRegion() throws Exception {
        // Stage index 5 is the last one the row holds in region 0.
        restartAt(0, 5);
        rideCareerStage();
        command(15);
        int[] view = (int[]) game.map[3];
        int[] row = (int[]) game.map[1];
        // The view rectangle at [14], [15], [12], [13] must hold the row's rectangle at [0] to
        // [3].
        assertEquals("the map of region 1", 1, view[6]);
        assertTrue("the view holds the row's stages", view[14] <= row[0] && row[0] + row[2] <= view[14] + view[12]
                && view[15] <= row[1] && row[1] + row[3] <= view[15] + view[13]);
        assertEquals(0, stats()[31]);
        assertEquals("the tours reached", 1, ((byte[]) game.session[9])[0]);
        command(13);
        // The menu sets valueCount[2] to session[9][0] + 1, which is 2 here.
        assertEquals("single stages may ride the tours reached", 2, game.menu.valueCount[2]);
    }

    @Test
    public void theLastTourEndsTheCareerAndItStartsOver() throws Exception {
        restartAt(2, 5);
        rideCareerStage();
        command(15);
        assertTrue("the final result", Phone.popupText((Object[]) game.session[15]).startsWith("[115]\n"));
        assertEquals("a lone quit", 0, Device.getKeyType(13));
        command(13);
        assertEquals("[192]\n", mapPopup());
    }
}
