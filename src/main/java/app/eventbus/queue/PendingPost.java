/*
 * Pairs an event with the subscription that should receive it, plus a next link for chaining
 * posts. A shared pool of spare instances avoids allocation. obtain reuses the most recently
 * recycled instance, or creates one if the pool is empty. recycle clears the fields and returns
 * the instance to the pool while there is room.
 */
package app.eventbus.queue;

import java.util.ArrayList;
import java.util.List;

public final class PendingPost {
    // Recycled instances, capped at 10000 entries
    public final static List<PendingPost> pool= new ArrayList<PendingPost>();

    public Object event;
    public Subscription subscription;
    public PendingPost next;

    public PendingPost(Object event, Subscription subscription) {
        this.event = event;
        this.subscription = subscription;
    }

    public static PendingPost obtain(Subscription subscription, Object event) {
        synchronized (pool) {
            int size = pool.size();
            if (size > 0) {
                PendingPost pendingPost = pool.remove(size - 1);
                pendingPost.event = event;
                pendingPost.subscription = subscription;
                pendingPost.next = null;
                return pendingPost;
            }
        }
        return new PendingPost(event, subscription);
    }

    public static void recycle(PendingPost pendingPost){
        pendingPost.event = null;
        pendingPost.subscription = null;
        pendingPost.next = null;
        synchronized (pool){
            if(pool.size() < 10000) pool.add(pendingPost);
        }
    }

}
