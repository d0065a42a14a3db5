/*
 * Runs a callable and settles the given task with its return value or its failure. Exceptions are
 * passed through as they are, while other throwables such as errors are wrapped in
 * RuntimeException, so the task always receives an Exception.
 */
package util.tasks;

import java.util.concurrent.Callable;

final class CallableRunnable implements Runnable {
    final Callable callable;
    final TaskImpl taskSource;

    CallableRunnable(TaskImpl taskSource, Callable callable) {
        this.taskSource = taskSource;
        this.callable = callable;
    }

    @Override
    public final void run() {
        try {
            taskSource.setResult(callable.call());
        } catch (Exception e) {
            taskSource.setException(e);
        } catch (Throwable t) {
            taskSource.setException(new RuntimeException(t));
        }
    }
}
