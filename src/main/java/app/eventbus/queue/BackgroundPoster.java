/*
 * Delivers events one after another on a single executor task. Enqueue adds a pending post and
 * starts a run only when none is active, and that run keeps draining the queue. The running flag
 * is changed under this object's monitor, so at most one draining task exists at a time.
 */
package app.eventbus.queue;

import java.util.logging.Level;

import org.greenrobot.eventbus.EventBus;

public final class BackgroundPoster implements Runnable, Poster {

    public final PendingPostQueue queue;
    public final EventBus eventBus;

    public volatile boolean running;

    public BackgroundPoster(EventBus eventBus) {
        this.eventBus = eventBus;
        queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription subscription, Object event) {
         PendingPost pendingPost ;
            pendingPost = PendingPost.obtain(subscription, event);
            synchronized (this) {
                queue.enqueue(pendingPost);
                if (!running){
                    running = true;
                    eventBus.getExecutorService().execute(this);
                }
            }
    }

    @Override
    public void run() {
        boolean exited = false;
        try {
            try {
                while(true){
                    // Waits up to one second, so a burst of events reuses the same task; null
                    // means the wait timed out.
                    PendingPost pendingPost = queue.poll(1000);
                    if(pendingPost == null){
                        // Re-check under the lock so a concurrent enqueue is not missed
                        synchronized (this) {
                            pendingPost = queue.poll();
                            if (pendingPost == null) {
                                running = false;
                                exited = true;
                                return;
                            }
                        }
                    }
                    eventBus.invokeSubscriber(pendingPost);
                }
            } catch (InterruptedException e) {
                eventBus.getLogger().log(Level.WARNING, Thread.currentThread().getName() + " was interruppted", e);
            }
        } finally{
            // An interrupt leaves the loop without the normal exit, so running is cleared here and
            // the next enqueue starts a new task.
            if (!exited) {
                synchronized (this) {
                    running = false;
                }
            }
        }
    }

}
