/*
 * Drives the game as the phone does, through Keypad's press, command and frames helpers on its
 * canvas, and follows game.screen. Going by the asserts, screen 1 is the map, 2 is riding and 3 is
 * paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The game driven as the phone drives it: keys, commands and frames on its canvas.
 */
public class StartTest extends Keypad {
    /**
     * From the menu's Single stage to the first stage's start popup.
     */
    private void startSingleStage() {
        // From the menu, KEY_NUM8 then KEY_NUM5 reaches the map. The second KEY_NUM5 picks the
        // first stage and shows its start popup.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertEquals("the map", 1, game.screen);
        press(Canvas.KEY_NUM5);
    }

    @Test
    public void singleStageFromTheMenuToTheResultsAndBackToTheMap() throws Exception {
        startSingleStage();
        assertEquals("no best yet", "[94]\n[98]\n[193]\n", Phone.popupText((Object[]) game.session[15]));
        assertTrue(rideToResult().startsWith("[45]\n"));
        press(Canvas.KEY_NUM5);
        int best = ((int[]) game.session[1])[0];
        assertEquals("[102]", Phone.popupText((Object[]) game.session[15]).split("\n")[0]);
        assertEquals(stats()[16], best);

        command(36);
        assertEquals("retry starts the stage again", 0, stats()[1]);
        assertTrue(Phone.popupText((Object[]) game.session[15]).contains("\n[97] " + best + "\n"));
        String text = rideToResult();
        // A retried run may or may not beat the first, so the result popup headed "[45]" is closed
        // only when it appears.
        if (text.startsWith("[45]")) {
            press(Canvas.KEY_NUM5);
        }
        best = ((int[]) game.session[1])[0];
        command(13);
        frames(1);
        assertEquals("quit returns to the map", 1, game.screen);
        assertEquals("the map shows the stage's best", best, ((int[]) game.map[3])[9]);
    }

    @Test
    public void pauseMenuRestartsAndQuits() {
        startSingleStage();
        command(1);
        game.keyPressed(Canvas.KEY_NUM8);
        // After command 1, KEY_NUM8 is held for 60 frames so the bike moves. x is the pixel
        // position of world[9].
        frames(60);
        int x = Rider.xPixel(((Rider) ((Object[]) game.session[14])[9]).position);
        command(9);
        assertEquals("paused", 3, game.screen);
        // Ten paused frames must leave world[9] where it was.
        frames(10);
        assertEquals("a paused ride stands still", x, Rider.xPixel(((Rider) ((Object[]) game.session[14])[9]).position));

        // In the pause menu, KEY_NUM8 then KEY_NUM5 restarts the ride. After pauseApp, KEY_NUM2
        // then KEY_NUM5 quits to the map.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertEquals("restart rides on", 2, game.screen);
        assertEquals("from the start popup", 1, ((byte[]) game.session[9])[20]);
        assertTrue(Rider.xPixel(((Rider) ((Object[]) game.session[14])[9]).position) < x);

        midlet.pauseApp();
        assertEquals("the phone pauses the ride", 3, game.screen);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        assertEquals("quit goes to the map", 1, game.screen);
    }
}
