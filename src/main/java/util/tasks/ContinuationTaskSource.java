/*
 * Links a finished antecedent task to the result of a continuation that returns a task. When the
 * antecedent completes, onComplete schedules a ContinuationRunnable on the chosen executor. That
 * runnable then registers this same object on the returned task, and the success, failure and
 * cancel callbacks copy that task's outcome into taskSource.
 */
package util.tasks;

import java.util.concurrent.Executor;

final class ContinuationTaskSource implements OnSuccessListener, OnFailureListener, OnCanceledListener, OnCompleteListener {
    private final Executor executor;
    private final Continuation continuation;
    private final TaskImpl taskSource;

    public ContinuationTaskSource(Executor executor, Continuation continuation, TaskImpl taskSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.taskSource = taskSource;
    }

    @Override
    public final void onFailure(Exception e) {
        this.taskSource.setException(e);
    }

    @Override
    public final void onCanceled() {
        this.taskSource.setCanceled();
    }

    @Override
    public final void onComplete(Task task) {
        executor.execute(new ContinuationRunnable(this, task));
    }

    /**
     * Static accessor that lets ContinuationRunnable read the private continuation.
     */
    static Continuation getContinuation(ContinuationTaskSource continuationSource) {
        return continuationSource.continuation;
    }

    @Override
    public final void onSuccess(Object result) {
        this.taskSource.setResult(result);
    }
}
