/*
 * Builds the single-file screen: a path field with a Browse item command, an exclusive choice of
 * three embedding modes, a choice for deleting temporary files, and a note text. The form and its
 * input items are static, so other classes such as FileBrowserList can read or set them. Commands
 * go to the main menu, the InfoScreen help pages, the expansion form, or a ProcessTask started
 * with the entered path.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MainForm implements Action, CommandListener, ItemCommandListener {
    /**
     * Created in the constructor; static so that other screens can switch back to it.
     */
    static Form form;
    public static TextField pathField;
    private Command okCommand = new Command("", Command.OK, 0);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command helpCommand = new Command("Screenshots Help", Command.OK, 1);
    private Command backlightCommand = new Command("Background Light", Command.OK, 2);
    private Command expansionCommand = new Command("Expansion Function", Command.OK, 3);//拓展功能
    private Command browseCommand = new Command("Browse", Command.ITEM, 0);

    public static ChoiceGroup inputChoice;
    public static ChoiceGroup deleteChoice;
    private ActionHandler actionHandler;
    private InfoScreen infoScreen;
    private FileBrowserList browser = new FileBrowserList(MainMidlet.getDisplay());
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Built once when the class loads and shared by every instance; showExpansion displays this
     * same screen.
     */
    private static ExpansionForm expansionScreen = new ExpansionForm(null);

    public MainForm() {
        infoScreen = new InfoScreen();
        // InfoScreen serves both help commands through ActionHandler.
        this.actionHandler = infoScreen;

        form = new Form("Single File Operation");

        // Initialize and configure the path input field
        pathField = new TextField("Select JAR or ZIP Files", null, 100, TextField.ANY);
        StringItem tip = new StringItem(null, "\nSample Works: maker.example\nEn Trans: J. Doe\n");
        tip.setFont(font);

        form.append(pathField);
        pathField.addCommand(browseCommand);
        pathField.setItemCommandListener(this);

        // Create choice groups for input and deletion options
        inputChoice = new ChoiceGroup("", Choice.EXCLUSIVE, new String[]{"Embedded Input", "Embedded Screenshot", "Embedded in the Backlight"}, null);

        // Index 0 has an empty label and index 1 is 'Yes'.
        deleteChoice = new ChoiceGroup("Whether Delete Temporary Files", Choice.EXCLUSIVE, new String[]
                {"", "Yes"}, null);

        // Add elements to the form
        form.append(inputChoice);
        form.append(deleteChoice);
        form.append(tip);

        // Add commands to the form
        form.addCommand(backCommand);
        form.addCommand(okCommand);
        form.addCommand(helpCommand);
        form.addCommand(backlightCommand);
        form.addCommand(expansionCommand);//拓展功能
        form.setCommandListener(this);
    }

    public final void show() {
        MainMidlet.getDisplay().setCurrent(form);
    }

    public final void commandAction(Command cmd, Displayable d) {
        // Each command is compared by identity in turn, so at most one branch runs.
        if (cmd == backCommand) {
            MainMidlet.showMainMenu();
        }
        if (cmd == helpCommand) {
            actionHandler.showScreenshotHelp();
        }
        if (cmd == backlightCommand) {
            actionHandler.showBacklightHelp();
        }
        if (cmd == okCommand) {
            // Paths shorter than 9 characters are rejected with an error alert shown for 3000 ms;
            // otherwise the path is passed to a new ProcessTask.
            if (pathField.getString().length() < 9) {
                Alert errorAlert = new Alert("Tips", "Invalid Path, Make Sure And Try Again", null, AlertType.ERROR);
                errorAlert.setTimeout(3000);
                MainMidlet.getDisplay().setCurrent(errorAlert);
            } else {
                new ProcessTask(pathField.getString()).start();
            }
        }
        if (cmd == expansionCommand) {//拓展功能
            // Any exception while resetting the fields is discarded, and the expansion screen is
            // then not shown.
            try {
                ExpansionForm.findField.setConstraints(TextField.ANY);//设置查找字段的限制为ANY
                ExpansionForm.replaceField.setConstraints(TextField.ANY);//设置替换字段的限制为ANY
                ExpansionForm.findField.setString("");//设置查找字段的内容为空
                ExpansionForm.replaceField.setString("");//设置替换字段的内容为空
                MainMidlet.getDisplay().setCurrent(expansionScreen);//设置当前显示内容为拓展功能
            } catch (Exception ignored) {
            }
        }
    }

    public final void commandAction(Command c, Item i) {
        // Browse on the path field opens the file browser list.
        if (c == browseCommand)
            browser.refreshList();
    }

    public static void showExpansion() {//拓展功能
        MainMidlet.getDisplay().setCurrent(expansionScreen);//设置当前显示内容为拓展功能
    }
}
