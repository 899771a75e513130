import javax.microedition.lcdui.Canvas;

import com.nokia.mid.ui.DeviceControl;

/**
 * Embedded in the Backlight. ProcessTask copies this class into a game's JAR, makes the game's
 * canvas extend it in place of Canvas, and renames the game's keyPressed to gameKeyPressed. The
 * dial key steps the backlight through LEVELS with Nokia's UI API; every other key goes on to the
 * game.
 */
public abstract class BacklightCanvas extends Canvas {
    /**
     * Brightness percentages in the order the dial key steps through them.
     */
    private static final int[] LEVELS = {100, 75, 50, 25};

    private static int level = 0;

    protected void keyPressed(int keyCode) {
        if (keyCode == -10) {
            // Starts at index 0, so the first press sets 75, and the press after 25 wraps back to
            // 100.
            level = (level + 1) % LEVELS.length;
            DeviceControl.setLights(0, LEVELS[level]);
        } else {
            // Every other code goes to the game's own handler, which ProcessTask renamed.
            gameKeyPressed(keyCode);
        }
    }

    /**
     * Stands for the game's own keyPressed when the game has none.
     */
    protected void gameKeyPressed(int keyCode) {
    }
}
