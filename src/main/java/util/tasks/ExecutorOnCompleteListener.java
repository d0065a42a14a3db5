/*
 * Turns a completion callback into a success callback run on a given executor; failed or cancelled
 * tasks are ignored. The listener field and its lock are shared with TaskCompletionNotifier, which
 * checks the listener again under the same lock when it runs.
 */
package util.tasks;

import java.util.concurrent.Executor;

final class ExecutorOnCompleteListener implements OnCompleteListener {
    private OnSuccessListener listener;
    private final Executor executor;
    private final Object lock = new Object();

    public ExecutorOnCompleteListener(Executor executor, OnSuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            // Checking under the lock here avoids scheduling work when no listener is set; the
            // notifier checks again once the executor runs it.
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }
            executor.execute(new TaskCompletionNotifier(this, task));
        }
    }

    static OnSuccessListener getListener(ExecutorOnCompleteListener owner) {
        return owner.listener;
    }

    static Object getLock(ExecutorOnCompleteListener owner) {
        return owner.lock;
    }

}
