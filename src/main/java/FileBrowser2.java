/*
 * Browses the device file system in a List. The root view shows drives from FileSystemHelper, and
 * opening a directory lists it through EntryListUtil, with an icon chosen by each name's suffix.
 * currentPath is static, so every browser shares the last visited directory, and show reopens it.
 * "/" stands for the drive list, and names ending in "/" are treated as directories. The Up
 * command is handled here; every other command goes to the subclass's onCommand.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public abstract class FileBrowser2 extends Thread implements CommandListener {
	protected Command openCommand;
	protected Command upCommand;
	protected Command cancelCommand;
	protected List fileList;
	protected Display display;

	/**
	 * Stays empty if listing the roots fails, so the root view then shows nothing.
	 */
	private String[] rootEntries = new String[0];
	private String[] currentEntries = null;

	/**
	 * Shared by all instances and visible to other classes; "/" means the drive list.
	 */
	public static String currentPath = "/";

	protected static EntryListUtil fileSystem = new EntryListUtil();
	protected String startPath;

	public FileBrowser2(Display display) {
		this.display = display;

		openCommand = new Command("Open", Command.OK, 0);
		cancelCommand = new Command("Cancel", Command.BACK, 2);
		upCommand = new Command("Up", Command.CANCEL, 0);

		fileList = new List("", List.IMPLICIT);
		fileList.addCommand(openCommand);
		fileList.addCommand(cancelCommand);
		fileList.addCommand(upCommand);
		fileList.setCommandListener(this);
		try {
			rootEntries = FileSystemHelper.listRoots();
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		currentEntries = rootEntries;
		refreshList();
	}

	public final void show() {
		display.setCurrent(fileList);

		// show reopens the last visited directory.
		if (!currentPath.equals("/")) {
			openDirectory(currentPath);
		}
	}

	/**
	 * On an empty directory or a read error, an Alert is shown, and currentPath and the displayed
	 * list stay as they were.
	 */
	protected final void openDirectory(String filename) {
		try {
			currentEntries = EntryListUtil.listEntries(filename);
			if (currentEntries.length == 0) {
				display.setCurrent(new Alert("Tips", filename
						+ "\nEmpty Directory", null, null));
				return;
			}
			currentPath = filename;
			fileList.setTitle(currentPath);
			refreshList();
		} catch (IOException ioe) {
			display.setCurrent(new Alert("Tips", "Open Error!\n"
					+ ioe.toString(), null, null));
			return;
		}
	}

	/**
	 * Example: for "E:/Music/", the text between the first and last characters contains a "/", so
	 * the path is cut after its last "/" to "E:/" and reopened. For "E:/", that text has no "/",
	 * so the drive list returns.
	 */
	protected final void goUp() {
		if (currentPath.substring(1, currentPath.length() - 1).indexOf("/") == -1) {
			currentEntries = rootEntries;
			currentPath = "/";
			refreshList();
			return;
		}

		String input = currentPath.substring(0, currentPath.length() - 1);

		int index = -1;
		String pattern = "/";

		// position just after the last separator
		if (input.indexOf(pattern) != -1) {
			int pos = 0, tempPos = -1;
			while ((tempPos = input.indexOf(pattern, pos)) != -1) {
				pos = tempPos + pattern.length();
			}
			index = pos;
		}

		// index is -1 only when input has no "/"; in that case the path without its final
		// character is opened.
		currentPath = index == -1 ? input : input.substring(0, index);

		openDirectory(currentPath);
	}

	/**
	 * Rebuilds the list from currentEntries. At the root, names ending in "/" get the drive icon
	 * instead of the folder icon.
	 */
	private void refreshList() {
		fileList.deleteAll();
		fileList.setTitle(currentPath.equals("/") ? "Select Drive:" : currentPath);

		for (int i = 0; i < currentEntries.length; i++) {
			if (currentEntries[i].endsWith("/")) {
				if (currentPath.equals("/")) {
					fileList.append(currentEntries[i], IconSet.driveIcon);
				} else {
					fileList.append(currentEntries[i], IconSet.folderIcon);
				}
			} else {
				if (currentEntries[i].toLowerCase().endsWith(".zip")
						|| currentEntries[i].toLowerCase().endsWith("jar")) {
					fileList.append(currentEntries[i], IconSet.archiveIcon);
				} else if (currentEntries[i].toLowerCase().endsWith(".class")) {
					fileList.append(currentEntries[i], IconSet.classIcon);
				} else if (currentEntries[i].toLowerCase().endsWith(".java")) {
					fileList.append(currentEntries[i], IconSet.javaIcon);
				} else if (currentEntries[i].toLowerCase().endsWith(".jpg")
						|| currentEntries[i].toLowerCase().endsWith(".png")
						|| currentEntries[i].toLowerCase().endsWith(".gif")
						|| currentEntries[i].toLowerCase().endsWith(".bmp")) {
					fileList.append(currentEntries[i], IconSet.imageIcon);
				} else if (currentEntries[i].toLowerCase().endsWith(".html")
						|| currentEntries[i].toLowerCase().endsWith(".htm")
						|| currentEntries[i].toLowerCase().endsWith(".php")
						|| currentEntries[i].toLowerCase().endsWith(".net")
						|| currentEntries[i].toLowerCase().endsWith(".jsp")
						|| currentEntries[i].toLowerCase().endsWith(".asp")
						|| currentEntries[i].toLowerCase().endsWith(".js")) {
					fileList.append(currentEntries[i], IconSet.netIcon);
				} else if (currentEntries[i].toLowerCase().endsWith(".mp4")
						|| currentEntries[i].toLowerCase().endsWith(".3gp")) {
					fileList.append(currentEntries[i], IconSet.movieIcon);
				} else if (currentEntries[i].toLowerCase().endsWith(".mp3")
						|| currentEntries[i].toLowerCase().endsWith(".wav")
						|| currentEntries[i].toLowerCase().endsWith(".mid")) {
					fileList.append(currentEntries[i], IconSet.musicIcon);
				} else if (currentEntries[i].toLowerCase().endsWith(".nth")
						|| currentEntries[i].toLowerCase().endsWith(".thm")) {
					fileList.append(currentEntries[i], IconSet.themeIcon);
				} else if (currentEntries[i].toLowerCase().endsWith(".txt")
						|| currentEntries[i].toLowerCase().endsWith(".text")) {
					fileList.append(currentEntries[i], IconSet.textIcon);
				} else if (currentEntries[i].toLowerCase().endsWith(".lib")) {
					fileList.append(currentEntries[i], IconSet.libIcon);
				} else {
					fileList.append(currentEntries[i], IconSet.fileIcon);
				}
			}
		}
	}

	/**
	 * Up does nothing at the root.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == upCommand) {
			if (!currentPath.equals("/")) {
				System.out.println("UP");
				goUp();
			}
		} else {
			onCommand(command, displayable);
		}
	}

	/**
	 * Receives every command except Up.
	 */
	public abstract void onCommand(Command command, Displayable displayable);
}
