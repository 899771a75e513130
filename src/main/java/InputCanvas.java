import javax.microedition.lcdui.Canvas;

/**
 * Embedded Input. ProcessTask copies this class into a game's JAR and makes the game's canvas
 * extend it in place of Canvas. A touch becomes the key under it on a keypad of 3 columns by 4
 * rows (1 2 3, 4 5 6, 7 8 9, * 0 #), pressed and released.
 */
public abstract class InputCanvas extends Canvas {
    private static final String KEYPAD = "123456789*0#";

    protected void pointerPressed(int x, int y) {
        // The keypad's characters are the key codes: KEY_NUM1 is '1', KEY_STAR '*', KEY_POUND '#'.
        int key = KEYPAD.charAt(y * 4 / getHeight() * 3 + x * 3 / getWidth());
        keyPressed(key);
        keyReleased(key);
    }
}
