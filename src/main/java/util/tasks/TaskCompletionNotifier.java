/*
 * Executor-side half of ExecutorOnCompleteListener: delivers the completed task's result to the
 * owner's success listener. It holds the owner's lock so the null check and the call see the same
 * listener, and it does nothing when the listener is null.
 */
package util.tasks;

final class TaskCompletionNotifier implements Runnable {
    final Task task;
    final ExecutorOnCompleteListener owner;


    TaskCompletionNotifier(ExecutorOnCompleteListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (ExecutorOnCompleteListener.getLock(this.owner)) {
            if (ExecutorOnCompleteListener.getListener(this.owner) != null) {
                ExecutorOnCompleteListener.getListener(this.owner).onSuccess(this.task.getResult());
            }

        }
    }
}
