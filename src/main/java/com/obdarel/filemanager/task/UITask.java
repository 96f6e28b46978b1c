package com.obdarel.filemanager.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.executor.DelayableExecutor;
import app.executor.TagExecutor;
import app.fileops.TaskExecutors;

/**
 * A background task on the app's executors: doInBackground runs on a pool thread; progress, the
 * result and cancellation are delivered on the main thread. A task that is cancelled before it
 * finishes hands its result to onCancelled(Result) instead of onPostExecute.
 */
public class UITask<Params, Progress, Result> {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public String tag = "";
    public int priority;
    public volatile boolean cancelled;

    public void host(Context context) {
        // Nothing reads the host: results reach the screen through the task's own callbacks.
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void priority(int priority) {
        this.priority = priority;
    }

    /**
     * The short executor unless a task chooses another.
     */
    public DelayableExecutor getExecutor() {
        return TaskExecutors.instance.getShortExecutor();
    }

    public Result doInBackground(Params... params) {
        return null;
    }

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled(Result result) {
        onCancelled();
    }

    public void onCancelled() {
    }

    public final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void execute(final Params... params) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            onCancelled(result);
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        };
        DelayableExecutor executor = getExecutor();
        if (executor instanceof TagExecutor) {
            ((TagExecutor) executor).executeTagged(tag, work, priority);
        } else {
            executor.execute(work);
        }
    }
}
