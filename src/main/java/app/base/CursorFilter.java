/*
 * Adapts android.widget.Filter to a client that owns a cursor: performFiltering runs the client's
 * query on the filter's worker thread, and publishResults hands the new cursor back on the UI
 * thread.
 */
package app.base;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filters a cursor-backed adapter: the query runs on the filter's thread, and the resulting cursor
 * replaces the client's cursor.
 */
public class CursorFilter extends Filter {

    public interface CursorFilterClient {
        CharSequence convertToString(Cursor cursor);

        Cursor runQueryOnBackgroundThread(CharSequence constraint);

        Cursor getCursor();

        void changeCursor(Cursor cursor);
    }

    public CursorFilterClient client;

    public CursorFilter(CursorFilterClient client) {
        this.client = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return client.convertToString((Cursor) resultValue);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = client.runQueryOnBackgroundThread(constraint);
        FilterResults results = new FilterResults();
        // A null cursor counts as zero results and leaves the values null.
        results.count = cursor == null ? 0 : cursor.getCount();
        results.values = cursor;
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        Cursor old = client.getCursor();
        // A null result, or the cursor already in place, causes no change, so the current cursor
        // stays.
        if (results.values != null && results.values != old) {
            client.changeCursor((Cursor) results.values);
        }
    }
}
