/*
 * An Executor whose queued tasks can be moved to another priority after submission.
 */
package app.executor;

import java.util.concurrent.Executor;

public interface DelayableExecutor extends Executor {
    /**
     * 调整排队中任务的优先级
     *
     * @return 调整后的优先级
     */
    int delayTask(Runnable runnable, int targetPriority, int additionalPriority);
}
