/*
 * Completion callback; CompletionTask calls next once its task returns or throws.
 */
package app.executor;

public interface Finishable {
    void next();
}
