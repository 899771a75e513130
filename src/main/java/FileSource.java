/**
 * A source of named entries, opened by file name.
 */
public abstract interface FileSource {
	public abstract String[] listEntries();
	
	public abstract boolean isReady();
	
	public abstract void close2();
	
	public abstract void open(String filename);
	
	public abstract void dispose();
}
