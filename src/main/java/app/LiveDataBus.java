/*
 * Hands out one Channel per key from a shared map, creating it on first request. Each Channel
 * counts its setValue calls and wraps every lifecycle observer so that it sees only values set
 * after it subscribed.
 */
package app;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * One channel of LiveData per key. An observer receives only the values set after it started to
 * observe: an event is not replayed to later observers.
 */
public class LiveDataBus {

    public static final Map<String, Channel<?>> channels = new HashMap<>();

    /**
     * Aliased EventKeys names yield one channel; the type argument is not checked, so one key read
     * with two types returns the same object.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> MutableLiveData<T> get(String key, Class<T> type) {
        Channel<?> channel = channels.get(key);
        if (channel == null) {
            channel = new Channel<T>();
            channels.put(key, channel);
        }
        return (MutableLiveData<T>) channel;
    }

    public static class Channel<T> extends MutableLiveData<T> {
        public int version;

        @Override
        public void setValue(T value) {
            version++;
            super.setValue(value);
        }

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
            final int start = version;
            super.observe(owner, new Observer<T>() {
                @Override
                public void onChanged(T value) {
                    // Example: an observer that subscribes at version 3 drops the current value
                    // that LiveData replays on activation, while the next setValue makes the
                    // version 4 and is passed on.
                    if (version > start) {
                        observer.onChanged(value);
                    }
                }
            });
        }
    }
}
