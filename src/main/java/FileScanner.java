import java.io.IOException;

/**
 * Path helpers for CompressForm. The files found by the last scanDirectory stay until the next
 * scan.
 */
public final class FileScanner {
	private static String[] files = new String[0];

	/**
	 * Every prefix of path that ends at a separator, shortest first. For "/E:/music/rock/": "/",
	 * "/E:/", "/E:/music/", "/E:/music/rock/". A path without a separator has none.
	 */
	public static String[] listPathPrefixes(String path, String separator) {
		StringList prefixes = new StringList();
		int end = path.indexOf(separator);
		while (end != -1) {
			// The separator may be longer than one character, so the search goes on past its whole
			// length.
			prefixes.addElement(path.substring(0, end + separator.length()));
			end = path.indexOf(separator, end + separator.length());
		}
		return EntryListUtil.toStringArray(prefixes.elements());
	}

	/**
	 * Collects every file under root + folder, sub-folders included, as paths that start with
	 * folder. A folder that cannot be listed is skipped.
	 */
	public static void scanDirectory(String root, String folder) {
		StringList found = new StringList();
		scan(root, folder, found);
		files = EntryListUtil.toStringArray(found.elements());
	}

	private static void scan(String root, String folder, StringList found) {
		try {
			String[] names = EntryListUtil.listEntries(root + folder);
			for (int i = 0; i < names.length; i++) {
				// Names that end in "/" are folders, and they are searched in turn.
				if (names[i].endsWith("/")) {
					scan(root, folder + names[i], found);
				} else {
					found.addElement(folder + names[i]);
				}
			}
		} catch (IOException e) {
			// Only the folder that failed is skipped. Files found elsewhere are kept.
			System.out.println(e.toString());
		}
	}

	public static String[] getFiles() {
		// Returns the stored array itself. The next scan replaces it.
		return files;
	}
}
