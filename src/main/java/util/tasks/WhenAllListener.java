/*
 * Tallies the outcomes of a fixed number of tasks and settles one result task once all have
 * reported. Each callback updates its count under one lock and then checks whether successes,
 * failures and cancellations add up to the total.
 */
package util.tasks;

import java.util.concurrent.ExecutionException;

final class WhenAllListener implements OutcomeListener {
    private int successCount = 0;
    private int failureCount;
    private int cancelCount;
    /**
     * Only the most recent failure is kept; earlier ones are overwritten.
     */
    private Exception exception;
    private boolean cancelled;
    private final int totalCount;
    private final TaskImpl taskSource;
    private final Object lock = new Object();

    /**
     * With a total of zero no callback ever arrives, so this listener never settles the task by
     * itself.
     */
    public WhenAllListener(int totalCount, TaskImpl taskSource) {
        this.totalCount = totalCount;
        this.taskSource = taskSource;
    }

    @Override
    public final void onSuccess(Object obj) {
        synchronized (lock) {
            ++successCount;
            checkCompletion();
        }
    }

    @Override
    public final void onCanceled() {
        synchronized (lock) {
            ++cancelCount;
            cancelled = true;
            checkCompletion();
        }
    }

    @Override
    public final void onFailure(Exception e) {
        synchronized (lock) {
            ++failureCount;
            exception = e;
            checkCompletion();
        }
    }

    private final void checkCompletion() {
        // Outcomes are counted, not matched to tasks, so each underlying task must report exactly
        // once; an extra report can push the sum past totalCount, and then the task never settles.
        if (failureCount + successCount + cancelCount == totalCount) {
            Exception e = exception;
            // Failure beats cancellation, which beats success. With 3 tasks where one fails, one
            // is cancelled and one succeeds, the result fails with "1 out of 3 underlying tasks
            // failed" and the last exception as cause. When all succeed, the result is null.
            if (e != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(failureCount);
                sb.append(" out of ");
                sb.append(totalCount);
                sb.append(" underlying tasks failed");
                taskSource.setException(new ExecutionException(sb.toString(), e));
            } else if (cancelled) {
                taskSource.setCanceled();
            } else {
                taskSource.setResult(null);
            }
        }
    }
}
