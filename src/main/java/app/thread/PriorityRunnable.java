package app.thread;

public class PriorityRunnable implements Runnable {

    public final Runnable runnable;
    public final PriorityExecutor executor;

    @Override
    public void run() {
        // Lowers the priority of whichever thread runs this wrapper to Android's background level
        // before the wrapped task starts.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The wrapped task runs on that same thread, so it gets the lowered priority.
        runnable.run();
    }

    public PriorityRunnable(PriorityExecutor executor, Runnable runnable){
        this.executor = executor;
        this.runnable = runnable;
    }

}
