/**
 * Thread that packs ProcessTask's folder into the new JAR.
 */
final class TaskThread2 extends Thread {

	private ProcessTask task;

	TaskThread2(ProcessTask task) {
		this.task = task;
	}

	/**
	 * pack runs on this thread, not on the thread that starts it.
	 */
	public final void run() {
		task.pack();
	}
}
