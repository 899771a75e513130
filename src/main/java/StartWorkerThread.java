/**
 * Shows the packaging screen, then starts a TaskThread2 for the owner task.
 */
final class StartWorkerThread extends Thread {
    private ProcessTask owner;
    
    StartWorkerThread(final ProcessTask owner) {
        this.owner = owner;
    }
    
    public final void run() {
    	ProcessTask.showPackaging();
        new TaskThread2(owner).start();
    }
}
