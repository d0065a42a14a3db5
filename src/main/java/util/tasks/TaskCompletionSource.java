/*
 * Producer handle for a task: getTask is handed to consumers, and the producer settles the task
 * through the setters. Each setter passes straight to TaskImpl, and the try variants return
 * whatever boolean TaskImpl reports.
 */
package util.tasks;

public class TaskCompletionSource {
    private final TaskImpl taskSource = new TaskImpl();

    public Task getTask() {
        return taskSource;
    }

    public void setException(Exception e) {
        taskSource.setException(e);
    }

    public void setResult(Object obj) {
        taskSource.setResult(obj);
    }

    public boolean trySetException(Exception e) {
        return taskSource.trySetException(e);
    }

    public boolean trySetResult(Object obj) {
        return taskSource.trySetResult(obj);
    }
}
