/*
 * Lets the user pick a zip name for a directory, then archives that directory's files and reports
 * the outcome on the same form. The constructor proposes the name. The OK command swaps the form
 * to a progress line and starts a RecordLoaderThread with this form. compress does the work,
 * reading the list that FileScanner.scanDirectory leaves in FileScanner.getFiles(). The
 * compressing and cancelled fields link the two sides: Back during a run only sets cancelled,
 * which the file loop checks before each file, and Back returns to the browser only when no run is
 * active.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class CompressForm extends Form implements CommandListener {
	
	private Command okCommand = new Command("OK", Command.OK, 0);

	private Command backCommand = new Command("Back", Command.BACK, 1);

	private TextField fileNameField;

	private String sourcePath;
	
	/**
	 * True only while compress runs; it decides whether Back leaves the form or cancels the run.
	 */
	private boolean compressing = false;
	
	/**
	 * Set by Back during a run; checked before each file and again when choosing the final
	 * message.
	 */
	private boolean cancelled = false;

	/**
	 * The IOException that ended the run, or null; package-visible so other code can read it.
	 */
	IOException failure = null;

	public CompressForm(String title, String sourcePath) {
		super(title);
		this.sourcePath = sourcePath;
		// The default name is the last path part, cut off after the second-to-last prefix, minus
		// its trailing slash, plus ".zip": if that prefix is "a/", then "a/b/" gives "b.zip".
		String[] prefixes = FileScanner.listPathPrefixes(sourcePath, "/");
		try {
			String parent =  prefixes[prefixes.length - 2];
			String name = sourcePath.substring(parent.length(),sourcePath.length()-1) +".zip" ;
			fileNameField = new TextField("Create File Name", name, 50, TextField.ANY);
		} catch (Exception e) {
			// With fewer than two prefixes the index throws, and the whole path minus its last
			// character is used instead.
			String name = sourcePath.substring(0,sourcePath.length()-1)+".zip" ;
			fileNameField = new TextField("Create File Name", name, 50, TextField.ANY);
		}
		
		this.append(fileNameField);
		this.addCommand(okCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// Removed so OK cannot start a second run on the same form.
			this.removeCommand(okCommand);
			System.out.println(sourcePath.substring(0,4)+"--------"+sourcePath.substring(4,sourcePath.length())+"--------"+fileNameField.getString());
			this.deleteAll();		
			this.append("Compressed");
			MainMidlet.getDisplay().setCurrent(this);
			// Doing the work on a separate thread keeps commandAction from blocking the UI thread,
			// so Back can still arrive.
			RecordLoaderThread compressThread = new RecordLoaderThread(this);
			compressThread.start();
		} else if (c == backCommand){
			if (!compressing) MainMidlet.showFileBrowser();
			if (compressing) cancelled = true;
		}
	}

	/**
	 * Zips every file from FileScanner.getFiles() into zipName, inside a directory whose path has
	 * "new_" inserted after the first prefix. Cancelling skips the remaining files, but the
	 * archive is still finished and closed.
	 */
	public final void compress(String root, String folder, String zipName) {
		MainMidlet.busy = false;
		compressing = true;
		
		// The loop below cuts folder off the front of each FileScanner.getFiles() entry, so those
		// paths must begin with folder.
		FileScanner.scanDirectory(root, folder);
		FileConnection zipFile = null;
		OutputStream fos = null;
		FileConnection fc = null;
		InputStream is = null;
		try {
			String[] prefixes = FileScanner.listPathPrefixes(folder, "/");
			FileConnection dir;

			try {
				String parent = prefixes[prefixes.length - 2];

				// The output directory is root + parent + "new_" + the rest of folder: with parent
				// "a/" and folder "a/b/" that is root + "a/new_b/", and the zip goes inside it.
				dir = (FileConnection) Connector.open("file://" + root
						+ parent + "new_"
						+ folder.substring(parent.length(), folder.length()));
				zipFile = (FileConnection) Connector.open("file://" + root
						+ parent + "new_"
						+ folder.substring(parent.length(), folder.length())
						+ zipName);
				System.out.println("file://" + root
						+ parent + "new_"
						+ folder.substring(parent.length(), folder.length()));
			} catch (Exception e) {
				// Without two prefixes, "new_" goes straight after root and the whole of folder
				// follows it.
				String parent = "";

				dir = (FileConnection) Connector.open("file://" + root
						+ parent + "new_"
						+ folder.substring(0, folder.length()));
				zipFile = (FileConnection) Connector.open("file://" + root
						+ parent + "new_"
						+ folder.substring(0, folder.length())
						+ zipName);
				System.out.println("file://" + root
						+ parent + "new_"
						+ folder.substring(0, folder.length()));
			}

			if (!dir.exists()) {
				dir.mkdir();
			}
			dir.close();
			// An existing archive of the same name is deleted so create() starts from an empty
			// file.
			if (zipFile.exists()) {
				zipFile.delete();
			}
			zipFile.create();

			fos = zipFile.openOutputStream();

			ZipOutputStream zip = new ZipOutputStream(fos);
			
			for (int i = 0; i < FileScanner.getFiles().length; i++) {
				if (!cancelled){		
					System.out.println("Writing file " + FileScanner.getFiles()[i].substring(folder.length(), FileScanner.getFiles()[i].length()));
					fc = (FileConnection) Connector.open("file:///"
							+ root + FileScanner.getFiles()[i]);

					is = fc.openInputStream();
					zip.setLevel(5);
					// Entry names are relative to folder, so the archive does not contain the source
					// directory's own path.
					zip.putNextEntry(new ZipEntry(FileScanner.getFiles()[i].substring(folder.length(),
							FileScanner.getFiles()[i].length())));
					try {
						System.out.println("cingform..........");
						// Replaces the form's first item with the name of the file being added; a
						// UI error here is only printed and does not stop the archive.
						this.delete(0);
						this.append("Compressed" +FileScanner.getFiles()[i].substring(folder.length(),
									FileScanner.getFiles()[i].length())+"\n");
					}catch(Exception e){
						System.out.println(e.toString());
					}

					int k = 0;
					// Copies in 50 KB chunks until read returns 0 or -1.
					int buffsize = 1024 * 50;
					byte[] b = new byte[buffsize];
					while ((k = is.read(b)) > 0) {
						zip.write(b, 0, k);
					}
					is.close();
					fc.close();
				}
			}
			// Runs after a cancel too, so the archive written so far is still finished and closed.
			zip.finish();
			zip.close();
			fos.close();
			zipFile.close();
		} catch (IOException e) {
			e.printStackTrace();
			failure = e;
			// Releases what the failed run still holds; closing a closed handle does nothing.
			try {
				if (is != null) is.close();
				if (fc != null) fc.close();
				if (fos != null) fos.close();
				if (zipFile != null) zipFile.close();
			} catch (IOException closeError) {
			}
		}
		this.deleteAll();
		// Failure is checked before cancel, so a run that failed after Back still reports failure.
		if (failure != null) {
			this.append("Compression Failed");
			MainMidlet.showAlert("Tips", "Compression Failed\n" + failure.toString(), AlertType.ERROR);
		} else if (!cancelled){
			this.append("Compression Completed");
			MainMidlet
					.showAlert("Tips", "Compression Completed", AlertType.INFO);
		} else {
			this.append("Compression Canceled");
			MainMidlet
					.showAlert("Tips", "Compression Canceled", AlertType.INFO);
		}
		// Cleared last so that Back goes to the browser again.
		compressing = false;
	}

	/**
	 * These static accessors give package code read access to the private path and name field.
	 */
	static String getSourcePath(CompressForm form) {
		return form.sourcePath;
	}

	static TextField getFileNameField(CompressForm form) {
		return form.fileNameField;
	}
}
