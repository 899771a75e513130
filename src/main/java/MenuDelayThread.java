/**
 * Waits about a second, ignoring interruption, then shows the main menu.
 */
final class MenuDelayThread extends Thread {
    MenuDelayThread(SplashCanvas splashCanvas) {
    }

    public final void run() {
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
            
        }

        SplashCanvas.showMenu();
    }
}
