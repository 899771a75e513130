/**
 * Callback pair for showing the screenshot and backlight help pages.
 */
public interface ActionHandler {
    public void showScreenshotHelp();

    public void showBacklightHelp();
}
