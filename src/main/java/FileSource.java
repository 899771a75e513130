import java.io.IOException;

/**
 * A source of named entries, opened by file name.
 */
public abstract interface FileSource {
	public abstract String[] listEntries() throws IOException;
	
	public abstract boolean exists();
	
	public abstract void delete() throws IOException;
	
	public abstract void rename(String filename) throws IOException;
	
	public abstract void dispose() throws IOException;
}
