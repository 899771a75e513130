import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;

/**
 * Expansion Function at work: StartupThread runs prepare, then WorkerThread runs load and finish.
 * After a failed step, the later ones do nothing.
 */
public final class GameLoader {
	private static Form progress = new Form("Expansion Function");

	private static String path;

	private static String folder;

	/**
	 * Extracts the JAR named in MainForm.pathField into a folder beside it.
	 */
	static void prepare() {
		path = MainForm.pathField.getString();
		MainMidlet.getDisplay().setCurrent(progress);
		try {
			// fail clears folder, which makes load and finish return at once.
			folder = ProcessTask.extract(path, progress);
		} catch (Exception e) {
			fail(e);
		}
	}

	/**
	 * Puts ExpansionForm.replaceField's text in place of each constant equal to
	 * ExpansionForm.findField's text, in every class.
	 */
	static void load() {
		if (folder == null) {
			return;
		}
		try {
			// Only constants equal to the find string are replaced. A class without it is left as
			// it is.
			ProcessTask.rewriteClasses(folder, new String[] {ExpansionForm.findField.getString()},
					new String[] {ExpansionForm.replaceField.getString()});
		} catch (IOException e) {
			fail(e);
		}
	}

	final void finish() {
		if (folder == null) {
			return;
		}
		String jar;
		try {
			jar = ProcessTask.pack(path, folder);
		} catch (IOException e) {
			fail(e);
			return;
		}
		// The form is shown again before the alert, on success and on failure alike.
		MainForm.showExpansion();
		MainMidlet.showAlert("Tips", "Completed\n" + jar, AlertType.INFO);
	}

	private static void fail(Exception e) {
		folder = null;
		MainForm.showExpansion();
		MainMidlet.showAlert("Tips", "Expansion Failed\n" + e.toString(), AlertType.ERROR);
	}
}
