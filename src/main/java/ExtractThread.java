import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;

/**
 * ZIP Extract: extracts the archive selected in the browser into a folder named after it, beside
 * it, showing each entry as it goes, then lists the browser's folder again.
 */
final class ExtractThread extends Thread {
	private FileBrowser browser;

	ExtractThread(FileBrowser browser) {
		this.browser = browser;
	}

	/**
	 * The alert replaces the progress form on success and on failure alike.
	 */
	public final void run() {
		String path = FileBrowser2.currentPath + FileBrowser.getStartPath(browser);
		Form progress = new Form("ZIP Extract");
		MainMidlet.getDisplay().setCurrent(progress);
		String message;
		try {
			message = "Extract Completed\n" + ProcessTask.extract(path, progress);
		} catch (Exception e) {
			message = "Extract Failed\n" + e.toString();
		}
		// The list is refreshed on failure too, so a partly extracted folder shows in it.
		browser.refreshList();
		MainMidlet.showAlert("Tips", message, AlertType.INFO);
	}
}
