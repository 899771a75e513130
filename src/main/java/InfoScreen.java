/*
 * Shows one of two help texts on a single reused form and returns to MainForm.form on Back. Each
 * show method clears the form, appends one small bold StringItem and makes the form current, so
 * only the latest text is visible.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class InfoScreen implements ActionHandler, CommandListener,
		ItemCommandListener {

	private Form form;

	private Command backCommand;

	/**
	 * Holds the last text shown; each show method overwrites it.
	 */
	private String text = null;

	/**
	 * Shared by both pages so the two help texts look alike.
	 */
	private Font font = null;

	public InfoScreen() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		form = new Form(null);
		backCommand = new Command("Back", Command.BACK, 1);
		form.addCommand(backCommand);
		form.setCommandListener(this);
	}

	public final void showScreenshotHelp() {
		form.deleteAll();
		text = "\nTo jar software, embedded screenshot function, defaults to \\u0026quot;dial key\\u0026quot; shots, Nokia cell phone shots saved in the \\u0026quot;information\\u0026quot; in the \\u0026quot;image\\u0026quot; folder, the other phone in memory card root directory. Sample Labs: sample.example\nEn Trans: Jordan Lee \n \n";
		StringItem stringItem = new StringItem("Screenshot Button", text);
		stringItem.setFont(font);
		form.append(stringItem);
		MainMidlet.getDisplay().setCurrent(form);
	}

	public final void showBacklightHelp() {
		form.deleteAll();
		text = "\nTo jar software, embedded software background brightness adjustment function, defaults to \"dial key\" regulation, the phone needs to support Nokia Api, other mobile phones may not support this feature. Sample Labs: sample.example\nEn Trans: Jordan Lee \n";
		StringItem stringItem = new StringItem("Key to Call Lights", text);
		stringItem.setFont(font);
		form.append(stringItem);
		MainMidlet.getDisplay().setCurrent(form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Back is the only command added to the form, so any other command is ignored.
		if (command == backCommand)
			MainMidlet.getDisplay().setCurrent(MainForm.form);
	}

	/**
	 * Required by ItemCommandListener; no item commands are added here, so nothing reaches it.
	 */
	public final void commandAction(Command cmd, Item item) {
	}
}
