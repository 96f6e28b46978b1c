/*
 * Runs tagged tasks through a LimitedExecutor so that at most one task per tag is in the delegate
 * at a time, tracked in runningTags. When a tag is busy, later work either waits in a per-tag FIFO
 * queue or, with cancelDuplicates, takes a single pending slot per tag. Each started task carries
 * a FinishListener that frees the delegate slot and then calls finishTag, which starts the tag's
 * next task. executeTagged and finishTag are synchronized on this executor.
 */
package app.executor;

import android.text.TextUtils;

import app.filemanager.util.Logger;
import app.queue.LinkedNodeQueue;

import java.util.HashMap;
import java.util.concurrent.Future;

public class TagExecutor implements DelayableExecutor {
    public LimitedExecutor delegate;

    public HashMap<String, TaggedTask> pendingTasks;
    public HashMap<String, LinkedNodeQueue<TaggedTask>> queuedTasks;
    public boolean cancelDuplicates;

    public TagExecutor(LimitedExecutor sp) {
        this(sp, false);
    }

    public TagExecutor(LimitedExecutor sp, boolean dup) {
        delegate = sp;
        cancelDuplicates = dup;
        runningTags = new HashMap<String, Runnable>();
        pendingTasks = new HashMap<String, TaggedTask>();
        queuedTasks = new HashMap<String, LinkedNodeQueue<TaggedTask>>();
    }

    @Override
    public int delayTask(Runnable runnable, int targetPriority, int additionalPriority) {
        return delegate.delayTask(runnable, targetPriority, additionalPriority);
    }

    public synchronized void executeTagged(String tag, Runnable work, int prio) {
        if (TextUtils.isEmpty(tag)) {
            // Null or empty tags bypass tag tracking and go straight to the delegate at the given
            // priority.
            delegate.postDelayed(work, prio);
        } else {
            if (!runningTags.containsKey(tag)) {
                startTask(work, tag, prio);
            } else {
                if (cancelDuplicates) { // cancel duplicates
                    // Only one task waits per tag; while one is pending, further work is dropped,
                    // and a Future is also cancelled without interrupting.
                    if (pendingTasks.containsKey(tag)) {
                        if (work instanceof Future<?>) {
                            Logger.error("task canceled，tag : " + tag);
                            ((Future<?>) work).cancel(false);
                        }
                    } else {
                        pendingTasks.put(tag, new TaggedTask(work, prio));
                    }
                } else {
                    // Queue mode keeps every later task for the busy tag in arrival order,
                    // creating the tag's queue on first need.
                    LinkedNodeQueue<TaggedTask> pendingTasks = queuedTasks.get(tag);
                    if (pendingTasks == null) {
                        pendingTasks = new LinkedNodeQueue<TaggedTask>();
                        queuedTasks.put(tag, pendingTasks);
                    }
                    pendingTasks.add(new TaggedTask(work, prio));
                }
            }
        }
    }

    public synchronized void finishTag(String tag) {
        runningTags.remove(tag);
        if (cancelDuplicates) { // cancel duplicates
            TaggedTask pending = pendingTasks.remove(tag);
            if (pending != null) {
                startTask(pending.getTask(), tag, pending.getDelay());
            }
        } else {
            LinkedNodeQueue<TaggedTask> pendingTasks = queuedTasks.get(tag);
            if (pendingTasks != null) {
                TaggedTask task = pendingTasks.poll();
                // The tag's empty queue is removed only here, when a finish finds nothing left in
                // it.
                if (task == null) {
                    queuedTasks.remove(tag);
                } else {
                    startTask(task.getTask(), tag, task.getDelay());
                }
            }
        }
    }

    public HashMap<String, Runnable> runningTags;

    public class FinishListener implements Finishable {
        public String tag;

        public FinishListener(String t) {
            tag = t;
        }

        @Override
        public void next() {
            // Frees the delegate's running slot before starting the tag's next task, so that task
            // competes for a slot like any other enqueue.
            getDelegate(TagExecutor.this).onTaskFinished();
            finishTag(tag);
        }
    }

    public static class TaggedTask {
        public Runnable task;
        public int delay;

        public TaggedTask(Runnable r, int del) {
            task = r;
            delay = del;
        }

        public int getDelay() {
            return delay;
        }

        public Runnable getTask() {
            return task;
        }
    }

    public final void startTask(Runnable task, String tag, int prio) {
        // The tag is marked running before enqueueing, so a call arriving while the task still
        // waits in the delegate queue counts as a duplicate.
        runningTags.put(tag, task);
        delegate.enqueue(new CompletionTask(task, new FinishListener(tag)), prio);
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }

    public static LimitedExecutor getDelegate(TagExecutor tagExecutor) {
        return tagExecutor.delegate;
    }
}
