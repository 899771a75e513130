/*
 * Shows either help text or software information on one shared Form, whose Back command returns to
 * the main menu through MainMidlet. Each page clears the form, sets its own title and text, and
 * makes the form current.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AboutScreen implements MenuAction, CommandListener {
    private Command backCommand;
    private Form form;
    private Font font;
    
    /**
     * The form, font and Back command are built once and reused by both pages.
     */
    public AboutScreen() {
        // Both pages draw their text in this small bold system font.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.form = new Form(null);
        this.backCommand = new Command("Back", Command.BACK, 1);
        this.form.addCommand(this.backCommand);
        // The screen handles its own Back command through commandAction.
        this.form.setCommandListener(this);
    }
    
    public final void showHelp() {
        // Clearing first keeps the previous page's text from staying on the form.
        this.form.deleteAll();
        this.form.setTitle("Help");
        StringItem stringItem = new StringItem("Help", "The software is a, for the mobile terminal to modify the nature of the application of software tools, \"single file operations\" (mainly for a single JAR file one button) in the function of the software can be used to embed \"yet so the fire\" \"NOKIA backlight brightness\", \"Screenshots\" and so important is inside the \"expansion function\" allows you the freedom to play. \"Multi-file operations,\" basically looking at is a simple file manager, mainly for \"ZIP format\" documents some of the operations (such as: Zip decompression, compression), class and other finished documents.");
        stringItem.setFont(this.font);
        this.form.append(stringItem);
        MainMidlet.getDisplay().setCurrent(this.form);
    }
    
    /**
     * Follows the same steps as showHelp with a different title and text, so the form holds only
     * this one item.
     */
    public final void showSoftwareInfo() {
        this.form.deleteAll();
        this.form.setTitle("Software");
        StringItem stringItem = new StringItem(null, "\nOf: Sample Author QQ: 100000000 WEB: tools.example mail: author@mail.example Sample Software Studio: studio.example\nEn Trans: Sample Translator");
        stringItem.setFont(this.font);
        this.form.append(stringItem);
        MainMidlet.getDisplay().setCurrent(this.form);
    }
    
    /**
     * Commands other than Back are ignored.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.backCommand) {
            MainMidlet.showMainMenu();
        }
    }
}
