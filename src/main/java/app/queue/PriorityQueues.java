/*
 * Four FIFO buckets with a shared count; poll takes from the highest-indexed bucket that has an
 * item.
 */
package app.queue;

public class PriorityQueues {
    public final LinkedNodeQueue[] queues = new LinkedNodeQueue[]{
            new LinkedNodeQueue(), new LinkedNodeQueue(), new LinkedNodeQueue(), new LinkedNodeQueue()
    };

    public int count;

    public final void offer(Object value, int prio) {
        // The bucket is (prio + 2) & 3: -2 gives 0, 0 gives 2, 1 gives 3, and 2 wraps to 0.
        queues[(prio + 2) & 0x3].add(value);
        ++count;
    }

    public final Object poll() {
        if (count == 0) {
            return null;
        }
        --count;
        for (int i = queues.length - 1; i >= 0; --i) {
            Object o = queues[i].poll();
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    public final Object remove(Object value, int prio) {
        // 当前优先级队列
        Object o = queues[(prio + 2) & 0x3].remove(value);
        if (o != null) {
            // count drops only when the object was actually found.
            --count;
        }
        return o;
    }

    public final int getCount() {
        return count;
    }
}
