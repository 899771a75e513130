/*
 * Static navigation and alert helpers shared across screens. All of them use MiniHalo.display, so
 * they work only after the MIDlet has been constructed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class MainMidlet {
  
  private static Alert alert = null;
  public static boolean enabled = true;
  public static boolean busy = false;
  
  public static void showMainMenu() {
		SplashCanvas.showMenu();
  }
  
  public static void showToolsMenu() {
		MainForm main = new MainForm();
		main.show();
	}
  
  public static void showFileBrowser() {
		// A new browser is built on every call, and refreshList then shows it.
		FileBrowser fb = new FileBrowser(MiniHalo.display);
		fb.refreshList();
  }
  
  /**
   * StringEditor's exit: back to the file manager, at the folder it was opened from.
   */
  public static void closeEditor() {
		showFileBrowser();
  }
  
  public static void showAlert(String title, String description, AlertType alertType) {
	  	alert = new Alert(title, description, null, alertType);
		
		// An Alert shown with setCurrent returns to the screen that was current before it, so
		// callers should show their own screen first.
		MiniHalo.display.setCurrent(alert);
	}

  public static Display getDisplay() {
	  return MiniHalo.display;
  }
}
