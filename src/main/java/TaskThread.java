/**
 * Runs the static ProcessTask.showExtracting on its own thread.
 */
final class TaskThread extends Thread {

	private ProcessTask task;

	TaskThread(ProcessTask task) {
		this.task = task;
	}

	public final void run() {
		ProcessTask.showExtracting();
	}
}
