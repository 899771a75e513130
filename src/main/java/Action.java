/**
 * Marks the screens that act on a file: MainForm and FileBrowser.
 */
public interface Action {
}
