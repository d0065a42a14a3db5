/*
 * Applies a continuation to a completed task and chains the task it returns into the
 * continuation's result task. Failures and cancellation are mapped onto that result task instead
 * of escaping the executor.
 */
package util.tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class ContinuationRunnable implements Runnable {

    final ContinuationTaskSource continuationSource;
    final Task task;

    ContinuationRunnable(ContinuationTaskSource continuationSource, Task task) {
        this.continuationSource = continuationSource;
        this.task = task;
    }

    @Override
    public final void run() {
        Task nextTask;
        try {
            // Exceptions from reading the antecedent's result or from the continuation itself are
            // sorted below: a wrapped Exception cause is unwrapped, cancellation cancels the
            // result, and anything else fails it.
            nextTask = ContinuationTaskSource.getContinuation(continuationSource).then(task.getResult());
        } catch (RuntimeExecutionException e) {
            if (e.getCause() instanceof Exception) {
                continuationSource.onFailure((Exception) e.getCause());
                return;
            }
            continuationSource.onFailure(e);
            return;
        } catch (CancellationException e) {
            continuationSource.onCanceled();
            return;
        } catch (Exception e) {
            continuationSource.onFailure(e);
            return;
        }

        // A null task cannot be chained, so the result fails with NullPointerException instead.
        if (nextTask == null) {
            continuationSource.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }

        // The returned task's outcome comes back on the main thread to this same source object,
        // which copies success, failure or cancellation into the result task.
        Executor executor = TaskExecutors.MAIN_THREAD;
        nextTask.addOnSuccessListener(executor, continuationSource);
        nextTask.addOnFailureListener(executor, continuationSource);
        nextTask.addOnCanceledListener(executor, continuationSource);
    }
}
