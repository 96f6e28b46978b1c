/*
 * Gives every list item the same margin on all four sides, half the configured spacing.
 */
package ui.list;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    public int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Neighbours each add half, so items end up spacing apart while the outer edges get only
        // half. Integer division drops an odd remainder, so spacing 5 gives 2 per side and a
        // 4-pixel gap.
        outRect.left = spacing / 2;
        outRect.right = spacing / 2;
        outRect.top = spacing / 2;
        outRect.bottom = spacing / 2;
    }

}
