/*
 * Keeps one EventDispatcher per integer key in a static SparseArray, with every method
 * synchronized on the class so registration and notification never interleave. register creates
 * the dispatcher on first use and ignores key 0 and null listeners, while unregister leaves an
 * emptied dispatcher in place. notifyEvent looks the dispatcher up by the identity hash of the
 * object passed.
 */
package app.event;

import android.util.SparseArray;

public class EventRegistry {
    public static final SparseArray dispatchers = new SparseArray();

    public static synchronized void notifyEvent(Object type, int state) {
        if (type != null) {
            int t = System.identityHashCode(type);
            int index = dispatchers.indexOfKey(t);
            if (index >= 0) {
                // 事件分发器
                EventDispatcher e = (EventDispatcher) dispatchers.valueAt(index);
                if (state == 0) {
                    // Removed before dispatching, so its listeners still get the final state-0
                    // event but later registrations under this key start a new dispatcher.
                    dispatchers.removeAt(index);
                }
                e.setState(state);
            }
        }
    }

    public static synchronized void register(int type, EventListener listener) {
        if (type != 0 && listener != null) {
            EventDispatcher dispatcher = (EventDispatcher) dispatchers.get(type);
            if (dispatcher == null) {
                dispatcher = new EventDispatcher();
                dispatchers.put(type, dispatcher);
            }
            dispatcher.register(listener);
        }
    }

    public static synchronized void unregister(int type, EventListener listener) {
        if (type != 0 && listener != null) {
            EventDispatcher dispatcher = (EventDispatcher) dispatchers.get(type);
            if (dispatcher != null) {
                dispatcher.unregister(listener);
            }
        }
    }
}
