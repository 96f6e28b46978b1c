/*
 * Holds listeners through weak references and forwards integer events to each one still alive, so
 * being registered does not keep a listener reachable. register skips a listener already present,
 * dispatch skips cleared references, and unregister also drops any cleared ones it passes.
 * setState gates delivery on the active flag. No method here locks; EventRegistry calls these
 * under its class lock.
 */
package app.event;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 事件分发器
 */
public class EventDispatcher {
    public final LinkedList<WeakReference<EventListener>> listeners = new LinkedList<WeakReference<EventListener>>();
    public boolean active;

    public final void register(EventListener l) {
        boolean found = false;
        for (final WeakReference<EventListener> listener : listeners) {
            // Identity comparison, so a distinct but equal listener is still added.
            if (listener.get() == l) {
                found = true;
                break;
            }
        }
        if (!found) {
            listeners.add(new WeakReference<EventListener>(l));
        }
    }

    public final void dispatch(int event) {
        for (final WeakReference<EventListener> l : listeners) {
            EventListener obj = l.get();
            if (obj != null) {
                obj.onEvent(event);
            }
        }
    }

    // 0：直接分发；1：仅在活动状态下分发并置为非活动；2：置为活动并分发
    public final void setState(int state) {
        if (state == 0) {
            dispatch(state);
        } else if (state == 1) {
            // A state-1 event fires once per activation; later 1s are dropped until a 2 sets
            // active again.
            if (active) {
                active = false;
                dispatch(state);
            }
        } else if (state == 2) {
            active = true;
            dispatch(state);
        }
    }

    public final void unregister(EventListener l) {
        for (final Iterator<WeakReference<EventListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            EventListener listener = iterator.next().get();
            if (listener == null || listener == l) {
                iterator.remove();
            }
        }
    }
}
