/*
 * Turns directory listings into string arrays: toStringArray copies an Enumeration, and
 * listEntries lists a directory with its subdirectories first.
 */
import java.io.IOException;
import java.util.Enumeration;

public final class EntryListUtil {
	/**
	 * Each element goes through StringList.addElement and comes back through getString, in
	 * enumeration order; an empty enumeration gives an empty array.
	 */
	public static String[] toStringArray(final Enumeration e) {
		StringList list = new StringList();
		while (e.hasMoreElements()) {
			Object element = e.nextElement();

			list.addElement(element);
		}

		String[] names = new String[list.size()];
		for (int j = 0; j < list.size(); j++) {
			names[j] = list.getString(j);
		}

		return names;
	}

	public static String[] listEntries(String directoryName) throws IOException {
		FileSource fileConnection = null;
		String[] fileNames = null;
		StringList dirList = new StringList();
		StringList fileList = new StringList();

		try {
			fileConnection = FileSystemHelper.open(directoryName);
			fileNames = fileConnection.listEntries();

			// Sized from the raw listing, so every slot is filled once both groups have been
			// copied.
			String[] names = new String[fileNames.length];

			// Names ending in "/" are directories, and each group keeps its listing order, so
			// ["a.txt", "d/", "b"] becomes ["d/", "a.txt", "b"].
			for (int i = 0; i < names.length; ++i) {
				if (!fileNames[i].endsWith("/")) {
					fileList.addElement(fileNames[i]);
				} else {
					dirList.addElement(fileNames[i]);
				}
			}
			for (int i = 0; i < dirList.size(); i++) {
				names[i] = dirList.getString(i);
			}
			for (int i = 0; i < fileList.size(); i++) {
				names[i + dirList.size()] = fileList.getString(i);
			}

			return names;
		} finally {
			// The source is disposed even when listing throws; a dispose error is printed, not
			// thrown, so it cannot hide the listing's own exception.
			try {
				if (fileConnection != null) {
					fileConnection.dispose();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
