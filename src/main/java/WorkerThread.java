/**
 * Runs worker.load and then worker.finish on its own thread; finish is skipped if load throws.
 */
final class WorkerThread extends Thread {

	private GameLoader worker;

	WorkerThread(GameLoader worker) {
		this.worker = worker;
	}

	public final void run() {
		worker.load();
		worker.finish();
	}
}
