/*
 * MIDlet entry point: the constructor stores its Display and itself in static fields for the rest
 * of the app, and startApp shows a fresh splash screen each time it runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MiniHalo extends MIDlet {
  public static MIDlet midlet = null;
  public static Display display = null;
  
  public MiniHalo() {
    display = Display.getDisplay(this);
    midlet = this;
  }
  
  protected void destroyApp(boolean flag) {}
  
  protected void pauseApp() {}
  
  protected void startApp() {
		SplashCanvas splash = new SplashCanvas();
		display.setCurrent(splash);
  }
 
}
