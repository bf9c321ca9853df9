import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;

/**
 * Drives a new start of the game as the phone does: keys, commands, and frames painted on an
 * image, on a clock of 100 ms a frame.
 */
abstract class Keypad {
    BikeMIDlet midlet;
    BikeCanvas game;
    private Image screen;
    private long now;

    @Before
    public void setUp() {
        midlet = Phone.midlet();
        game = midlet.canvas;
        screen = Image.createImage(game.getWidth(), game.getHeight());
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // run() never starts here, so lastFrame begins at 0 and every frame sees 100 ms.
            game.frame(now += 100);
            game.paint(screen.getGraphics());
        }
    }

    /**
     * One frame runs after the press and another after the release, so the game sees each.
     */
    void press(int key) {
        game.keyPressed(key);
        frames(1);
        game.keyReleased(key);
        frames(1);
    }

    void command(int id) {
        // This delivers the phone's Command for id, as a tap on it would.
        game.commandAction(Device.made[id], game);
        frames(1);
    }

    int[] stats() {
        return (int[]) game.session[4];
    }

    /**
     * Closes the ride's start popup, holds the throttle and rides on to the result popup, whose
     * text it returns.
     */
    String rideToResult() throws Exception {
        assertEquals("the ride", 2, game.screen);
        command(1);
        // Key 8 is held throughout. The loop stops once stats [1] turns non-zero, or after 600
        // frames (60 s).
        game.keyPressed(Canvas.KEY_NUM8);
        for (int i = 0; i < 600 && stats()[1] == 0; i++) {
            frames(1);
        }
        game.keyReleased(Canvas.KEY_NUM8);
        frames(1);
        return Phone.popupText((Object[]) game.session[15]);
    }
}
