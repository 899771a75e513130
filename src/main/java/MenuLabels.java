/**
 * Entries of the main menu, in the order MainMenu acts on them.
 */
public final class MenuLabels {
    /**
     * Reordering these needs the same change to MainMenu's cases.
     */
    public static final String[] labels = {"Single File Operation", "Multi-file Operations", "Help", "Software", "Exit"};
}
