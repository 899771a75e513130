import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Expansion Function: the string to find in the classes of the JAR chosen on MainForm, and the
 * string to put in its place. The fields are static, so MainForm can clear them before showing
 * the form.
 */
public final class ExpansionForm extends Form implements CommandListener {
	static TextField findField;

	static TextField replaceField;

	private Command okCommand = new Command("OK", Command.OK, 0);

	private Command backCommand = new Command("Back", Command.BACK, 1);

	public ExpansionForm(String title) {
		super(title);
		// Each new form replaces the static fields, so GameLoader reads the most recently built
		// form. Each field holds up to 100 characters.
		findField = new TextField("Find String", null, 100, TextField.ANY);
		replaceField = new TextField("Replace With", null, 100, TextField.ANY);
		append(findField);
		append(replaceField);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			MainMidlet.getDisplay().setCurrent(MainForm.form);
		} else if (c == okCommand) {
			// An empty replacement is allowed. Only the find string must be set.
			if (findField.getString().length() == 0) {
				MainMidlet.showAlert("Tips", "Enter the String to Replace", AlertType.WARNING);
			} else {
				// The work runs on its own thread, away from the event thread.
				new StartupThread(new GameLoader()).start();
			}
		}
	}
}
