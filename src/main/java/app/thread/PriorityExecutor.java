/*
 * One shared pool of four threads over an unbounded queue, so tasks beyond four wait rather than
 * being rejected; idle threads, core ones too, stop after 30 seconds.
 */
package app.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs the app's background work, each task inside a {@link PriorityRunnable}. */
public class PriorityExecutor extends ThreadPoolExecutor {

    public static final PriorityExecutor INSTANCE = new PriorityExecutor();

    private PriorityExecutor() {
        super(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
        // submit also goes through execute, so every task is wrapped.
        super.execute(new PriorityRunnable(this, command));
    }
}
