/*
 * Checks that a PullToRefreshRecyclerView passes a plain adapter's change and insert notices on to
 * the rows placed after its header child. The adapter reads a shared list of names, so each edit
 * to the list is followed by the matching notify call. The view is laid out once before the edits
 * and once after, and the children are read from the second layout.
 */
package com.obdarel.filemanager.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshRecyclerViewTest {

    @Test
    public void itemNotificationsReachTheRowsBelowTheHeader() {
        List<String> names = new ArrayList<>(List.of("a.txt", "b.txt"));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(names.get(position));
            }

            @Override
            public int getItemCount() {
                return names.size();
            }
        };
        PullToRefreshRecyclerView list = new PullToRefreshRecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        // Without an item animator the next layout shows only the final rows, so views being
        // animated out cannot raise the child count.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        layout(list);

        names.set(0, "c.txt");
        adapter.notifyItemChanged(0);
        names.add(1, "d.txt");
        adapter.notifyItemInserted(1);
        layout(list);
        // The list is now c.txt, d.txt, b.txt; with the header at index 0 the rows are children 1
        // to 3, four children in all.
        assertEquals("c.txt", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("d.txt", ((TextView) list.getChildAt(2)).getText().toString());
        assertEquals(4, list.getChildCount());
    }

    /**
     * Exact 480 by 800 specs give a fixed size, so measuring and layout do not depend on any
     * parent.
     */
    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }
}
