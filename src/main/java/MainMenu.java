/*
 * The top-level list handles its own commands. It sends the selected row to the tools menu, the
 * file browser, the help or software screen of an AboutScreen, or ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The main menu. Rows are matched by position to MenuLabels.labels.
 */
public final class MainMenu extends List implements CommandListener {
    private MenuAction about = new AboutScreen();

    public MainMenu(String title, int listType, String[] labels, Image[] images) {
        super(title, listType, labels, images);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // Any command acts on the highlighted row, so the rows must keep the order of
        // MenuLabels.labels. An index outside 0-4, such as -1 for no selection, does nothing.
        switch (getSelectedIndex()) {
        case 0:
            MainMidlet.showToolsMenu();
            break;
        case 1:
            MainMidlet.showFileBrowser();
            break;
        case 2:
            about.showHelp();
            break;
        case 3:
            about.showSoftwareInfo();
            break;
        case 4:
            MiniHalo.midlet.notifyDestroyed();
            break;
        }
    }
}
