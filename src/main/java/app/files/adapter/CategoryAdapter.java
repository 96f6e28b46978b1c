/*
 * Binds category rows from a Cursor, where each row supplies an icon resource id, a title, a count
 * and a loader id, read by column name in bindView. The cursor and its validity flag live in
 * BaseCursorAdapter. This adapter starts with no cursor, so getItemCount reports 0 until one is
 * present. Row clicks are debounced in CategoryHolder and forwarded to the ItemClickListener with
 * action -1 and the layout position.
 */
package app.files.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tcl.tct.filemanager.R;

import app.base.BaseCursorAdapter;

public class CategoryAdapter extends BaseCursorAdapter {
    private ItemClickListener listener;

    public CategoryAdapter(Context context,ItemClickListener listener) {
        super(context, null);
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new CategoryAdapter.CategoryHolder(inflater.inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        CategoryHolder categoryHolder = (CategoryHolder) holder;
        // The icon column holds a drawable resource id, used directly; the title also serves as
        // the icon's content description.
        categoryHolder.getIconView(categoryHolder).setImageResource(cursor.getInt(cursor.getColumnIndex("icon")));
        categoryHolder.getIconView(categoryHolder).setContentDescription(cursor.getString(cursor.getColumnIndex("title")));
        categoryHolder.getTitleView(categoryHolder).setText(cursor.getString(cursor.getColumnIndex("title")));
        categoryHolder.getCountView(categoryHolder).setText(cursor.getString(cursor.getColumnIndex("count")));
        // Counts above 999 are capped for display: "1200" shows "999+", while "999" stays as it
        // is.
        if (Integer.valueOf(cursor.getString(cursor.getColumnIndex("count"))) > 999) {
            categoryHolder.getCountView(categoryHolder).setText("999+");
        }

        int loaderId = cursor.getInt(cursor.getColumnIndex("loader_id"));
        // Loader ids 8 and 9 hide the count but keep its space (INVISIBLE) and let the title wrap
        // to two lines. Both branches set both views because holders are recycled across rows.
        if (loaderId == 8 || loaderId == 9) {
            categoryHolder.getCountView(categoryHolder).setVisibility(View.INVISIBLE);
            categoryHolder.getTitleView(categoryHolder).setMaxLines(2);
        } else {
            categoryHolder.getCountView(categoryHolder).setVisibility(View.VISIBLE);
            categoryHolder.getTitleView(categoryHolder).setMaxLines(1);
        }
    }

    @Override
    public int getItemCount() {
        // Returns zero when the base class marks the data invalid or the cursor is missing, closed
        // or empty, so no bind runs against an unusable cursor.
        return (!dataValid || cursor == null || cursor.isClosed() || cursor.getCount() == 0 ) ? 0 : cursor.getCount();
    }


    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconView;
        private TextView titleView;
        private TextView countView;
        private long lastClickTime;

        public CategoryHolder(@NonNull View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.item_category_img);
            this.titleView = (TextView) itemView.findViewById(R.id.item_category_name);
            this.countView = (TextView) itemView.findViewById(R.id.item_category_count);
            itemView.setOnClickListener(this);
        }

        private static ImageView getIconView(CategoryHolder categoryHolder) {
            return categoryHolder.iconView;
        }

        private static TextView getTitleView(CategoryHolder categoryHolder) {
            return categoryHolder.titleView;
        }

        private static TextView getCountView(CategoryHolder categoryHolder) {
            return categoryHolder.countView;
        }

        @Override
        public void onClick(View v) {
            long now = System.currentTimeMillis();
            // Ignores a tap within 200 ms of the previous one. lastClickTime updates on every tap,
            // even ignored ones, so taps at 0, 150 and 300 ms fire only the first, while a further
            // tap at 550 ms fires again.
            if ((now - lastClickTime > 200) && listener != null) {
                listener.onItemClick(-1, getLayoutPosition());
            }
            lastClickTime = now;
        }
    }
}
