import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;

/**
 * Embeds the feature chosen in MainForm.inputChoice into the JAR at path. run extracts the JAR
 * into a folder beside it and rewrites the game's classes so that its canvas extends the
 * feature's class; TaskThread2 packs the folder into a new JAR. The static helpers extract,
 * rewrite and pack for GameLoader and ExtractThread too.
 */
public final class ProcessTask extends Thread {
	private static final String CANVAS = "javax/microedition/lcdui/Canvas";

	// One class of this app for each entry of MainForm.inputChoice, in its order.
	private static final String[] FEATURES = {"InputCanvas", "ScreenshotCanvas", "BacklightCanvas"};

	private static Form progress = new Form(null);

	private String path;

	private String folder;

	public ProcessTask(String path) {
		this.path = path;
	}

	/**
	 * The key features also take the name keyPressed from the game, whose method becomes
	 * gameKeyPressed: the feature's keyPressed hands on to it every key that it does not use.
	 */
	public final void run() {
		new TaskThread(this).start();
		try {
			folder = extract(path, progress);
			int choice = MainForm.inputChoice.getSelectedIndex();
			String feature = FEATURES[choice];
			// Only the first string gates a rewrite, so keyPressed is renamed only in classes that
			// name Canvas.
			if (choice == 0) {
				rewriteClasses(folder, new String[] {CANVAS}, new String[] {feature});
			} else {
				rewriteClasses(folder, new String[] {CANVAS, "keyPressed"}, new String[] {feature, "gameKeyPressed"});
			}
			// Copied after the rewrite, which would otherwise make the feature extend itself.
			writeFile(folder + feature + ".class", getClass().getResourceAsStream("/" + feature + ".class"));
		} catch (Exception e) {
			MainMidlet.getDisplay().setCurrent(MainForm.form);
			MainMidlet.showAlert("Tips", "Embedding Failed\n" + e.toString(), AlertType.ERROR);
			return;
		}
		new StartWorkerThread(this).start();
	}

	static void showExtracting() {
		progress.setTitle("Extracting");
		MainMidlet.getDisplay().setCurrent(progress);
	}

	static void showPackaging() {
		progress.setTitle("Packaging");
		MainMidlet.getDisplay().setCurrent(progress);
	}

	/**
	 * TaskThread2's part: the new JAR, then back to the form.
	 */
	final void pack() {
		String jar;
		try {
			jar = pack(path, folder);
		} catch (IOException e) {
			MainMidlet.getDisplay().setCurrent(MainForm.form);
			MainMidlet.showAlert("Tips", "Embedding Failed\n" + e.toString(), AlertType.ERROR);
			return;
		}
		MainMidlet.getDisplay().setCurrent(MainForm.form);
		MainMidlet.showAlert("Tips", "Completed\n" + jar, AlertType.INFO);
	}

	/**
	 * Extracts the archive at path, folders included, into a folder named after it, beside it:
	 * "/E:/games/a.jar" goes into "/E:/games/a/". Each entry's name is shown on progress. Returns
	 * the folder.
	 */
	static String extract(String path, Form progress) throws IOException {
		// Takes everything before the last '.', so "/E:/games/a.jar" gives "/E:/games/a/". A path
		// without '.' throws StringIndexOutOfBoundsException.
		String folder = path.substring(0, path.lastIndexOf('.')) + "/";
		FileConnection archive = (FileConnection) Connector.open("file://" + path, Connector.READ);
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(archive.openInputStream());
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				progress.deleteAll();
				progress.append("Extracting " + entry.getName());
				String target = folder + entry.getName();
				// This is the parent folder of each entry. A folder entry's name ends in "/", so
				// for it this is the folder itself.
				makeFolders(target.substring(0, target.lastIndexOf('/') + 1));
				if (!entry.isDirectory()) {
					// writeFile leaves the stream open, so zip can go on to the next entry.
					writeFile(target, zip);
				}
			}
		} finally {
			if (zip != null) {
				zip.close();
			}
			archive.close();
		}
		return folder;
	}

	/**
	 * Packs folder into a JAR named as the one at path, in the new_ folder that CompressForm
	 * builds beside it, and deletes folder when MainForm.deleteChoice is "Yes". Returns the new
	 * JAR's path, or throws what kept the archive from being written, with folder left in place.
	 */
	static String pack(String path, String folder) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		CompressForm form = new CompressForm(name, folder);
		// The first 4 characters are the root: "/E:/games/a/" splits into "/E:/" and "games/a/".
		form.compress(folder.substring(0, 4), folder.substring(4), name);
		if (form.failure != null) {
			throw form.failure;
		}
		if (MainForm.deleteChoice.getSelectedIndex() == 1) {
			try {
				// A folder that cannot be deleted is only logged, and the new JAR's path is still
				// returned.
				deleteTree(folder);
			} catch (IOException e) {
				System.out.println(e.toString());
			}
		}
		int cut = folder.lastIndexOf('/', folder.length() - 2) + 1;
		// "/E:/games/a/" with "a.jar" gives "/E:/games/new_a/a.jar".
		return folder.substring(0, cut) + "new_" + folder.substring(cut) + name;
	}

	/**
	 * Rewrites every class under folder through rewriteClass.
	 */
	static void rewriteClasses(String folder, String[] from, String[] to) throws IOException {
		// An empty root makes the listed paths full paths, each starting with folder.
		FileScanner.scanDirectory("", folder);
		String[] files = FileScanner.getFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith(".class")) {
				FileConnection file = (FileConnection) Connector.open("file://" + files[i], Connector.READ);
				byte[] data = new byte[(int) file.fileSize()];
				DataInputStream in = file.openDataInputStream();
				in.readFully(data);
				in.close();
				file.close();
				data = rewriteClass(data, from, to);
				if (data != null) {
					writeFile(files[i], new ByteArrayInputStream(data));
				}
			}
		}
	}

	/**
	 * Replaces each UTF-8 entry of the class's constant pool that equals from[i] by to[i], as
	 * StringEditor saves an edited string, and copies the rest of the class as it is. Returns null
	 * when no entry equals from[0]: such a class is left as it is.
	 */
	static byte[] rewriteClass(byte[] data, String[] from, String[] to) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 64);
		DataOutputStream out = new DataOutputStream(bytes);
		// Magic number, version and the constant-pool count.
		byte[] head = new byte[10];
		in.readFully(head);
		out.write(head);
		// The count is one more than the number of entries, and the pool runs from index 1.
		int count = (head[8] & 0xff) << 8 | head[9] & 0xff;
		boolean found = false;
		for (int i = 1; i < count; i++) {
			int tag = in.readUnsignedByte();
			out.writeByte(tag);
			if (tag == 1) {
				// readUTF and writeUTF use the class file's 2-byte length and modified UTF-8.
				// Replacing the 31-byte Canvas name with "InputCanvas" shrinks the class by 20
				// bytes.
				String text = in.readUTF();
				for (int j = 0; j < from.length; j++) {
					if (text.equals(from[j])) {
						// The first equal string wins. Only a match of from[0] marks the class as
						// changed.
						found |= j == 0;
						text = to[j];
						break;
					}
				}
				out.writeUTF(text);
			} else {
				// Class and String entries hold 2 bytes, long and double 8 in two slots, the others 4.
				byte[] body = new byte[tag == 7 || tag == 8 ? 2 : tag == 5 || tag == 6 ? 8 : 4];
				in.readFully(body);
				out.write(body);
				if (tag == 5 || tag == 6) {
					i++;
				}
			}
		}
		if (!found) {
			return null;
		}
		// On a byte array stream, in.available() is exactly the rest of the class.
		byte[] rest = new byte[in.available()];
		in.readFully(rest);
		out.write(rest);
		return bytes.toByteArray();
	}

	/**
	 * Writes everything that in holds into a new file at path, replacing the one there.
	 */
	private static void writeFile(String path, InputStream in) throws IOException {
		FileConnection file = (FileConnection) Connector.open("file://" + path);
		try {
			if (file.exists()) {
				// Any file already there is deleted first, so shorter content leaves no old tail
				// behind.
				file.delete();
			}
			file.create();
			OutputStream out = file.openOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
		} finally {
			file.close();
		}
	}

	/**
	 * Creates each missing folder of path, below its root.
	 */
	private static void makeFolders(String path) throws IOException {
		String[] prefixes = FileScanner.listPathPrefixes(path, "/");
		// Skips "/" and the root, such as "/E:/", which are not created. For
		// "/E:/games/a/META-INF/" this makes the three folders below the root.
		for (int i = 2; i < prefixes.length; i++) {
			FileConnection dir = (FileConnection) Connector.open("file://" + prefixes[i]);
			if (!dir.exists()) {
				dir.mkdir();
			}
			dir.close();
		}
	}

	private static void deleteTree(String path) throws IOException {
		// Entries go first, because a folder must be empty to be deleted.
		if (path.endsWith("/")) {
			String[] names = EntryListUtil.listEntries(path);
			for (int i = 0; i < names.length; i++) {
				deleteTree(path + names[i]);
			}
		}
		FileSource file = FileSystemHelper.open(path);
		try {
			file.delete();
		} finally {
			file.dispose();
		}
	}
}
