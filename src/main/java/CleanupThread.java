/**
 * Runs GameLoader.load on its own thread once started.
 */
final class CleanupThread extends Thread {
    private GameLoader owner;
    
    CleanupThread(final GameLoader owner) {
        this.owner = owner;
    }
    
    public final void run() {
        GameLoader.load();
    }
}
