/*
 * Adds zip extract, directory compression, delete and rename to the inherited list browser.
 * Commands from the list, the delete confirmation alert and the rename box all arrive at
 * onCommand. onCommand first reads the selected entry into startPath, then acts on whichever
 * screen sent the command. In the alert and the rename box the two commands are told apart only by
 * priority: 1 for Yes or OK, 2 for No or Cancel. Entries ending in "/" are directories, and the
 * four file commands do nothing while the current path is the root "/".
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FileBrowser extends FileBrowser2 implements Action {
	private Command zipExtractCommand = (new Command("ZIP Extract",
			Command.OK, 1));

	private Command compressCommand = (new Command("Compression Directory",
			Command.OK, 2));

	private Command deleteCommand = (new Command("Delete", Command.OK, 6));

	private Command renameCommand = (new Command("Rename", Command.OK, 7));

	private Alert confirmAlert;

	private TextBox renameBox;

	public FileBrowser(Display display) {
		super(display);
		MainMidlet.busy = false;
		fileList.addCommand(zipExtractCommand);
		fileList.addCommand(compressCommand);
		fileList.addCommand(deleteCommand);
		fileList.addCommand(renameCommand);

		// The alert and the rename box are built once and reused; this browser listens to both, so
		// their commands come through commandAction as well.
		confirmAlert = new Alert("Confirm", "Delete Files Identified", null,
				AlertType.WARNING);
		confirmAlert.addCommand(new Command("Yes", Command.SCREEN, 1));
		confirmAlert.addCommand(new Command("No", Command.SCREEN, 2));
		confirmAlert.setCommandListener(this);

		renameBox = new TextBox("Rename", "", 50, TextField.ANY);
		renameBox.addCommand(new Command("OK", Command.SCREEN, 1));
		renameBox.addCommand(new Command("Cancel", Command.SCREEN, 2));
		renameBox.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// At the root, Up leaves the browser for the main menu instead of going higher.
		if (c == upCommand) {
			if (!currentPath.equals("/")) {
				System.out.println("Up");
				goUp();
			} else if (currentPath.equals("/"))
				MainMidlet.showMainMenu();
		} else
			onCommand(c, d);
	}

	public final void onCommand(Command c, Displayable d) {
		int selected = fileList.getSelectedIndex();
		// With nothing selected, startPath is empty and matches none of the suffix checks.
		// Commands from the alert and the rename box also rebuild startPath from the list
		// selection, which still names the entry the user chose.
		startPath = selected < 0 ? "" : fileList.getString(selected);
		if (c == openCommand || c == List.SELECT_COMMAND) {
			System.out.println("Open");
			if (startPath.endsWith("/")) {
				openDirectory(currentPath + startPath);
			} else if (!startPath.endsWith("/")) {
				// A .class file opens the string editor and a .lib file only shows a note. The
				// listed archive and text types do nothing, and any other type is reported as
				// unsupported.
				if (startPath.endsWith(".class")) {
					new StringEditor(currentPath + startPath, this.display)
							.loadStrings();
				} else if (startPath.endsWith(".lib"))
					MainMidlet
							.showAlert("Tips",
									"This is the Software Plug-in File That You Can Extract the Zip!",
									AlertType.INFO);
				else if (startPath.endsWith(".txt") || startPath.endsWith(".zip")
						|| startPath.endsWith("jar") || startPath.endsWith(".nth") 
						|| startPath.endsWith(".thm"))
					;
				else {
					MainMidlet.showAlert("Tips", "Can not Open Format!",
							AlertType.INFO);
				}
			}
		} else if (c == cancelCommand) {
			System.out.println("Cancel");
			MainMidlet.showMainMenu();
		}

		if (!currentPath.equals("/")) {
			if (c == zipExtractCommand) {
				/** ZIP解压处理 */
				if (startPath.endsWith("/")) {
					MainMidlet.showAlert("Tips",
							"This is a Folder, Can Not Extract!",
							AlertType.WARNING);
				} else {
					System.out.println(currentPath + startPath);
					ExtractThread extractThread = new ExtractThread(this);
					extractThread.start();
				}
			} else if (c == compressCommand) {
				/** ZIP压缩处理 */
				if (startPath.endsWith("/")) {
					System.out.println(currentPath + startPath);
					// The full directory path ends in "/", which CompressForm trims when it builds
					// its default zip name.
					CompressForm compressForm = new CompressForm("Compression Directory", currentPath + startPath);
					display.setCurrent(compressForm);
				} else {
					MainMidlet.showAlert("Tips",
							"Compression is only used to Compress the Directory!",
							AlertType.WARNING);
				}

			} else if (c == deleteCommand) {
				// 删除文件
				display.setCurrent(confirmAlert);
			} else if (c == renameCommand) {
				// 文件重命名
				if (!startPath.endsWith("/")) {
					renameBox.setString(startPath);
					display.setCurrent(renameBox);
				}
			}
		}
		
		if (d == confirmAlert) {
			// 确认删除文件
			switch (c.getPriority()) {
			// Priority 1 is Yes.
			case 1:
				try {
					FileSource fileSource = null;
					try {
						if ((fileSource = FileSystemHelper.open(currentPath + startPath)).exists()) {
							fileSource.delete();
						}
					} finally {
						try {
							if (fileSource != null) {
								fileSource.dispose();
							}
						} catch (Exception e) {
						}
					}
					// If the deleted entry was the only one listed, the folder is now empty, so
					// the browser moves up first.
					if (fileList.size() == 1) {
						goUp();
					} else {
						this.refreshList();
					}
				} catch (IOException e) {
					// The list is made current before the alert, so the alert returns to the list
					// when dismissed.
					this.refreshList();
					MainMidlet.showAlert("Tips", "Delete Failed\n" + e.toString(), AlertType.ERROR);
					// The refresh below would replace the message at once.
					return;
				}
				this.refreshList();
				break;
			// No returns to the list without deleting anything.
			case 2:
				this.refreshList();
				break;
			}
		}

		if (d == renameBox) {
			switch (c.getPriority()) {
			case 1:
				try {
					// An empty name is refused before any file is opened.
					if (!renameBox.getString().equals("")) {
						FileSource fileSource = null;
						try {
							(fileSource = FileSystemHelper.open(currentPath + startPath))
									.rename(renameBox.getString());
						} finally {
							try {
								if (fileSource != null) {
									fileSource.dispose();
								}
							} catch (Exception e) {
							}
						}
						this.refreshList();
					} else {
						MainMidlet.showAlert("Tips", "Enter New File Name",
								AlertType.WARNING);
						// The refresh below would replace the warning at once.
						return;
					}

				} catch (IOException e) {
					// A failed rename shows no message; the list is simply redrawn with the old
					// name.
					this.refreshList();
				}
				break;

			default:
				break;
			}
			// Reached after OK and after Cancel, apart from the early return above, so the browser
			// always comes back.
			this.refreshList();
		}
	}

	/**
	 * Errors from show() are printed and otherwise ignored, so callers never see them.
	 */
	public final void refreshList() {
		try {
			this.show();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	static String getStartPath(FileBrowser browser) {
		return browser.startPath;
	}
}
