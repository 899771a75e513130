package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The small game that the tests make a JAR of, for MiniHalo to work on.
 */
public class TestGame extends MIDlet {
    /**
     * The class named in the test manifest's MIDlet-1.
     */
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new TestCanvas());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
