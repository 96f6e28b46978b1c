/*
 * Wraps a DataHubClient and an EventStore taken from a DataHubProvider, and runs every write on
 * one dedicated HandlerThread. Writes (durations, events, status updates, clears, key-value saves)
 * are posted as Runnables and return at once, so they run one at a time in posting order. Reads
 * call the client or store directly on the caller's thread. Because writes are queued, a read made
 * just after a write may not see it yet.
 */
package app.datahub;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.datahub2.DataHubClient;
import app.datahub2.DataHubProvider;
import app.datahub2.EventStore;
import app.event.model.UploadRecord;

import java.util.List;
import java.util.Map;

public class DataProcessor {
    public DataHubProvider factory;
    public HandlerThread dataThread;
    public Handler handler;

    public EventStore eventStore = null;
    /**
     * The client behind most writes and reads; eventStore handles raw inserts and lists of pending
     * records.
     */
    public DataHubClient dataProcessor = null;

    /**
     * The thread is started before its looper is taken; client and store come from the same
     * provider.
     */
    public DataProcessor(Context context) {
        dataThread = new HandlerThread("dataprocess_main_thread");
        dataThread.start();
        handler = new Handler(dataThread.getLooper());
        factory = new DataHubProvider();
        dataProcessor = factory.getDataHubClient(context);
        eventStore = factory.getEventStore(context);
    }

    public void recordTimeSpan(final long start, final long end) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dataProcessor.updateEventStatus(start, end);
            }
        });
    }

    public void recordSession(final String activityName, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dataProcessor.recordEvent(activityName, duration);
            }
        });

    }

    /**
     * Unlike recordEventWithParams, this writes straight to the event store, with every column
     * supplied by the caller.
     */
    public void recordEvent(final String type, final long eventTime, final String tag, final int status, final String descriptor, final int needCompress, final int priority, final String params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventStore.insertEvent(type, eventTime, tag, status, descriptor, needCompress, priority, params);
            }
        });

    }

    public void recordEventWithParams(final String type, final String tag, final String descriptor, final Map<String, Object> properties) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dataProcessor.recordEventWithParams(type, tag, descriptor, properties);
            }
        });

    }

    public String getString(String tag) {
        return dataProcessor.getEventsByName(tag);
    }

    /**
     * Runs synchronously on the caller's thread and may miss writes still waiting in the queue.
     */
    public String queryRange(long start, long end) {
        return dataProcessor.getEventsBetween(start, end);
    }

    public long getDataSize() {
        return dataProcessor.getEventCount();
    }

    public String getDataSummary() {
        return dataProcessor.getAllEventsJson();
    }

    public List<UploadRecord> getPendingEvents() {
        return eventStore.getAllEvents();
    }

    public List<UploadRecord> getEventsSince( long cutoff) {
        return eventStore.getEventsSince(cutoff);
    }

    public void clearExpired() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dataProcessor.clearEvents();
            }
        });

    }

    public void saveValue(final String key, final String value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dataProcessor.recordSimpleEvent(key, value);
            }
        });

    }
}
