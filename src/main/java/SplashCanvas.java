/*
 * Full-screen splash that paints a centered logo on white. On its first paint it starts a
 * MenuDelayThread, which switches to the main menu about a second later. The main menu is a static
 * list built when the class loads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class SplashCanvas extends Canvas {
    private static MainMenu mainMenu = new MainMenu("MiniHalo V3.0.2 Translated by J. Doe", List.IMPLICIT, MenuLabels.labels, null);
    private Image logo;
    private boolean delayStarted = false;

    public SplashCanvas() {
        setFullScreenMode(true);

        try {
            this.logo = Image.createImage("/img/logo.png");
        } catch (Exception ex) {
            System.out.println("Exception information: " + ex.toString());
            ex.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        System.out.println("run:paint");
        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(this.logo, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        // Repaints come more than once; the menu follows the first one only.
        if (!delayStarted) {
            delayStarted = true;
            MenuDelayThread delayThread = new MenuDelayThread(this);
            delayThread.start();
        }
    }

    public static void showMenu() {
        MainMidlet.getDisplay().setCurrent(mainMenu);
    }
}
