package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: shows text and the last key that reached it on a blue ground.
 */
public class TestCanvas extends Canvas {
    /**
     * Public and static for reading by reflection; Expansion Function replaces this string.
     */
    public static String text = "Hello Game";
    public static int lastKey;

    protected void paint(Graphics g) {
        // The blue ground the screenshot test reads.
        g.setColor(0x336699);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(text, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("key " + lastKey, 2, 20, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        repaint();
    }
}
