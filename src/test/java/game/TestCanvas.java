package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: shows text on a blue ground and keeps the last key that reached it.
 */
public class TestCanvas extends Canvas {
    public static String text = "Hello Game";
    public static int lastKey;

    protected void paint(Graphics g) {
        g.setColor(0x336699);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(text, 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        repaint();
    }
}
