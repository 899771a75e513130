/**
 * Runs GameLoader.prepare on its own thread, then starts a WorkerThread with the loader.
 */
final class StartupThread extends Thread {
    private GameLoader loader;

    StartupThread(GameLoader loader) {
        this.loader = loader;
    }

    public final void run() {
        GameLoader.prepare();
        new WorkerThread(this.loader).start();
    }
}
