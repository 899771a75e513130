/*
 * Wraps one JSR-75 FileConnection behind the FileSource calls. open builds the connection from a
 * path, and the instance methods list, test, delete or rename that target. dispose closes the
 * connection, so it comes last. listRoots needs no instance.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The phone's file system through JSR-75. Paths look like "/E:/dir/", and directories end in "/".
 */
public final class FileSystemHelper implements FileSource {
	private FileConnection connection;

	private FileSystemHelper(FileConnection connection) {
		this.connection = connection;
	}

	/**
	 * The roots, such as "C:/" and "E:/".
	 */
	public static String[] listRoots() {
		return EntryListUtil.toStringArray(FileSystemRegistry.listRoots());
	}

	public static FileSource open(String path) throws IOException {
		return new FileSystemHelper((FileConnection) Connector.open("file://" + path));
	}

	public final String[] listEntries() throws IOException {
		return EntryListUtil.toStringArray(connection.list());
	}

	public final boolean exists() {
		return connection.exists();
	}

	public final void delete() throws IOException {
		connection.delete();
	}

	public final void rename(String filename) throws IOException {
		connection.rename(filename);
	}

	public final void dispose() throws IOException {
		connection.close();
	}
}
