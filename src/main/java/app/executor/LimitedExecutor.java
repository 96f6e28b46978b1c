/*
 * Caps how many tasks go to the shared pool from TaskExecutors.instance: up to maxThreads run at
 * once and the rest wait in a PriorityQueues. Each task is wrapped in a CompletionTask whose
 * finish callback calls onTaskFinished, which lowers runningCount and starts the highest-priority
 * waiting task. enqueue and onTaskFinished are synchronized and both call startThread, so the
 * counter and the queue change under one lock.
 */
package app.executor;

import app.fileops.TaskExecutors;
import app.queue.PriorityQueues;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class LimitedExecutor implements DelayableExecutor {
    public int maxThreads;
    public int runningCount = 0;
    public PriorityQueues queue;
    public Finishable finishListener;
    public int maxQueued = -1;
    public RejectedExecutionHandler handler;

    public LimitedExecutor(int max, int queuedMax, RejectedExecutionHandler handler) {
        maxQueued = queuedMax;
        this.handler = handler;
        queue = new PriorityQueues();
        // A non-positive limit becomes 1, so at least one task can run.
        maxThreads = max <= 0 ? 1 : max;
        finishListener = new Finishable() {
            @Override
            public void next() {
                onTaskFinished();
            }
        };
    }

    @Override
    public synchronized int delayTask(Runnable runnable, int currentPriority, int additionalPriority) {
        CompletionTask cm = (CompletionTask) queue.remove(runnable, currentPriority);
        // A task not found at currentPriority is left alone and the unchanged priority is
        // returned.
        if (cm != null) {
            currentPriority = additionalPriority + currentPriority;
            queue.offer(cm, currentPriority);
        }
        return currentPriority;
    }

    /**
     * 提交任务
     *
     * @param prio 任务优先级
     */
    public void postDelayed(Runnable r, int prio) {
        enqueue(new CompletionTask(r, finishListener), prio);
    }

    public LimitedExecutor(int max, int queuedMax) {
        this(max, queuedMax, new ThreadPoolExecutor.AbortPolicy());
    }

    public synchronized void enqueue(CompletionTask run, int priority) {
        // A maxQueued of zero or below, such as the default -1, means no limit; the check counts
        // only waiting tasks, even when a thread slot is free.
        if (maxQueued > 0 && queue.getCount() >= maxQueued) {
            handler.rejectedExecution(run, TaskExecutors.instance.getThreadPool());
            return;
        }
        // 线程池中正在运行的数量大于等于最大线程数
        // 且任务不能立即执行(优先级为Integer.MAX_VALUE可以立即执行)
        if (runningCount >= maxThreads && priority != Integer.MAX_VALUE) {
            queue.offer(run, priority);
        } else {
            startThread(run);
        }
    }

    public synchronized void onTaskFinished() {
        --runningCount;
        // poll returns null when nothing waits, and startThread then leaves the count unchanged.
        if (runningCount < maxThreads) {
            // 启动最高优先级的任务
            startThread((Runnable) queue.poll());
        }
    }

    public final void startThread(Runnable run) {
        if (run != null) {
            ++runningCount;
            ThreadPoolExecutor executor = TaskExecutors.instance.getThreadPool();
            executor.execute(run);
        }
    }

    @Override
    public void execute(Runnable command) {
        enqueue(new CompletionTask(command, finishListener), 0);
    }
}
