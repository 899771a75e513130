/**
 * Two screens that a menu can show: the help text and the software information.
 */
public interface MenuAction {
    public void showHelp();

    public void showSoftwareInfo();
}
