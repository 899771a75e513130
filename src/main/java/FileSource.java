/*
 * Abstracts one file-system entry that can be listed, checked, deleted, renamed and released.
 */
import java.io.IOException;

public interface FileSource {
	public String[] listEntries() throws IOException;
	
	public boolean exists();
	
	public void delete() throws IOException;
	
	public void rename(String filename) throws IOException;
	
	public void dispose() throws IOException;
}
