/*
 * Adapts the FileBrowser2 list into a picker for the main form's path field. The up command climbs
 * one directory, or at the root returns to the tools menu. Select, or Open on a file, puts the
 * chosen path into MainForm.pathField and shows MainForm.form. Open on an entry ending in '/'
 * descends into that directory.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FileBrowserList extends FileBrowser2 implements CommandListener {
    private Command selectCommand = new Command("Select", Command.OK, 0);

    public FileBrowserList(Display display) {
        super(display);
        super.fileList.addCommand(selectCommand);
    }

    public final void refreshList() {
        try {
            super.show();
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == super.upCommand) {
            if (!currentPath.equals("/")) {
                System.out.println("");
                super.goUp();
            } else if (currentPath.equals("/")) {
                MainMidlet.showToolsMenu();
                return;
            }
        } else {
            onCommand(c, s);
        }
    }

    public final void onCommand(Command c, Displayable s) {
        int selected = super.fileList.getSelectedIndex();
        // With nothing selected the entry name is empty, so Select yields just the current path.
        super.startPath = selected < 0 ? "" : super.fileList.getString(selected);
        if (c == selectCommand) {
            System.out.println("Select");
            if (currentPath.equals("/")) {
                // At the root the chosen entry is appended to the shared static currentPath
                // itself, so later paths start from it.
                FileBrowser2.currentPath += startPath;
            }

            super.display.setCurrent(MainForm.form);
            // Names ending in ':/' show currentPath alone; other names are joined to it.
            if (startPath.endsWith(":/")) {
                MainForm.pathField.setString(currentPath);
            } else {
                MainForm.pathField.setString(currentPath + startPath);
            }
        } else if (c == super.openCommand || c == List.SELECT_COMMAND) {
            System.out.println("Open");
            if (super.startPath.endsWith("/")) {
                super.openDirectory(currentPath + startPath);
            }

            if (!super.startPath.endsWith("/")) {
                super.display.setCurrent(MainForm.form);
                MainForm.pathField.setString(currentPath + startPath);
            }
        }

        // Cancel is checked separately from the branches above and only returns to the form.
        if (c == super.cancelCommand) {
            System.out.println("Cancel");
            super.display.setCurrent(MainForm.form);
        }

    }
}
