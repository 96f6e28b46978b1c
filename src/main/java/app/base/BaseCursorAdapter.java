/*
 * Adapts a Cursor to RecyclerView in the manner of CursorAdapter. dataValid and rowIdColumn follow
 * the current cursor, and the _ID column supplies stable item ids. Optional observers move from
 * the old cursor to the new one on each swap. CursorFilter drives filtering through
 * runQueryOnBackgroundThread and changeCursor. Subclasses draw rows in bindView with the cursor
 * already positioned.
 */
package app.base;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.BaseColumns;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorFilter.CursorFilterClient {
    public boolean dataValid;
    public int rowIdColumn;
    public Cursor cursor;
    public DataSetObserver dataSetObserver;
    public CursorContentObserver changeObserver;
    public CursorFilter filter;
    public FilterQueryProvider filterQueryProvider;

    public BaseCursorAdapter(Context context, Cursor cursor) {
        this(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    public BaseCursorAdapter(Context context, Cursor cursor, int flags) {
        init(context, cursor, flags);
    }

    public void init(Context context, Cursor c, int flags) {
        boolean cursorPresent = c != null;
        this.cursor = c;
        this.dataValid = cursorPresent;
        // The cursor must have an _ID column, or getColumnIndexOrThrow throws; -1 marks that no
        // cursor is present.
        this.rowIdColumn = cursorPresent ? c.getColumnIndexOrThrow(BaseColumns._ID) : -1;
        // Observers exist only when this flag is set; the two-argument constructor always sets it.
        if ((flags & CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) == CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            this.changeObserver = new CursorContentObserver();
            this.dataSetObserver = new CursorDataSetObserver();
        } else {
            this.changeObserver = null;
            this.dataSetObserver = null;
        }

        if (cursorPresent) {
            if (this.changeObserver != null) c.registerContentObserver(this.changeObserver);
            if (this.dataSetObserver != null) c.registerDataSetObserver(this.dataSetObserver);
        }

        // Stable ids are the _ID values that getItemId reads.
        setHasStableIds(true);
    }


    @Override
    public void changeCursor(Cursor cursor) {
        // Unlike swapCursor, this closes the replaced cursor. Passing the current cursor closes
        // nothing, because swapCursor then returns null.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    @Override
    public Cursor getCursor() {
        return this.cursor;
    }

    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new CursorFilter(this);
        }
        return this.filter;
    }

    /**
     * Returns the shared cursor moved to position, so the value is only meaningful until the
     * cursor moves again.
     */
    public Object getItem(int position) {
        if (this.dataValid && this.cursor != null) {
            this.cursor.moveToPosition(position);
            return this.cursor;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Gives 0 when there is no valid cursor or position is out of range.
        if (this.dataValid && this.cursor != null && this.cursor.moveToPosition(position)) {
            return this.cursor.getLong(this.rowIdColumn);
        } else {
            return 0L;
        }
    }

    public abstract void bindView(VH holder, Cursor cursor);

    public void onContentChanged() {
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {

        // Negative view types skip both checks, and bindView then gets the cursor wherever it was
        // left.
        if (holder.getItemViewType() >= 0) {
            if (!this.dataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }

            if (!this.cursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        }

        bindView(holder, this.cursor);
    }


    public Cursor swapCursor(Cursor newCursor) {
        // For the same cursor nothing changes and no refresh happens.
        if (newCursor == this.cursor) {
            return null;
        }

        Cursor oldCursor = this.cursor;
        // The old cursor's observers are removed first, so its later changes no longer refresh
        // this adapter.
        if (oldCursor != null) {
            if (this.changeObserver != null) oldCursor.unregisterContentObserver(this.changeObserver);
            if (this.dataSetObserver != null) oldCursor.unregisterDataSetObserver(this.dataSetObserver);
        }

        this.cursor = newCursor;
        if (newCursor != null) {
            if (this.changeObserver != null) newCursor.registerContentObserver(this.changeObserver);
            if (this.dataSetObserver != null) newCursor.registerDataSetObserver(this.dataSetObserver);
            // Throws if the new cursor lacks _ID, after the cursor has already been assigned and
            // observed.
            this.rowIdColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);

            this.dataValid = true;
            notifyDataSetChanged();
        } else {
            this.rowIdColumn = -1;
            this.dataValid = false;
            notifyDataSetChanged();
        }

        return oldCursor;
    }


    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Without a provider the current cursor is returned unchanged, so filtering has no effect.
        if (this.filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        } else {
            return this.cursor;
        }
    }


    /**
     * new Handler() binds to the looper of the thread that creates the adapter. Each change calls
     * onContentChanged, which does nothing unless overridden.
     */
    public class CursorContentObserver extends ContentObserver {
        public CursorContentObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    /**
     * Mirrors the cursor's own state: onChanged marks the data valid and onInvalidated invalid,
     * and both refresh the whole list.
     */
    public class CursorDataSetObserver extends DataSetObserver {
        public CursorDataSetObserver() {
        }

        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
