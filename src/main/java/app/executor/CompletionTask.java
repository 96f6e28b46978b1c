/*
 * Wraps a task so that its Finishable is told when the task ends, even by an exception, through
 * the finally block; equals also matches the wrapped runnable.
 */
package app.executor;

public class CompletionTask implements Runnable {
    public Runnable task;
    public Finishable finishCallback;

    public CompletionTask(Runnable r, Finishable f) {
        task = r;
        finishCallback = f;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || task == obj;
    }

    @Override
    public void run() {
        try {
            task.run();
        } finally {
            finishCallback.next();
        }
    }
}
