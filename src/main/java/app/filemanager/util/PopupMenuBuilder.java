/*
 * Builds and shows a modal, text-only drop-down list anchored to a view, sized to its widest
 * entry, and reports taps through a position callback. The calls must come in order: useTextLayout
 * sets the row layout that setItems inflates to measure each name, and setItems must run before
 * show. show returns null when no layout is set or the list is empty. The inner adapter reads the
 * builder's state through private getters, greys out rows according to the display mode and the
 * copy/move filter, and dismisses the window before forwarding a tap.
 */
package app.filemanager.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;

import com.obdarel.filemanager.model.PopupItem;
import com.tcl.tct.filemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * PopupMenuBuilder is used as item data provider and listener for a ListPopupWindow
 * The appearance depends on the item layout of the base adapter of ListPopupWindow
 */
public class PopupMenuBuilder {
    private Context context;
    private ListPopupWindow popupWindow;
    private OnItemSelectedListener listener;
    private List<PopupItem> items;
    private PopupAdapter adapter;
    /**
     * Recomputed after each measured name as minus (widest so far + 20 dp); with a 100 px widest
     * item on a screen where 20 dp is 40 px, it becomes -140.
     */
    private int horizontal; //ListPopupWindow的起始点是反的

    private int layoutRes;
    /**
     * Grows across setItems calls and is never reset, so a second item list is at least as wide as
     * the first.
     */
    private int maxItemWidth = 0;
    /**
     * 0 by default, which renders every row disabled; a caller must pass a non-zero mode for rows
     * to respond to taps.
     */
    private int displayMode = 0;
    private boolean filterCopyMove = false;

    public PopupMenuBuilder(Context context) {
        this.context = context;
        popupWindow = new ListPopupWindow(context);
        popupWindow.setAnimationStyle(R.style.CustomPopupAnim);
        popupWindow.setModal(true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup_bg));
    }

    public static PopupMenuBuilder create(Context context) {
        return new PopupMenuBuilder(context);
    }

    public PopupMenuBuilder setAnchorView(View view) {
        popupWindow.setAnchorView(view);
        return this;
    }

    public PopupMenuBuilder setItems(String[] itemNames) {
        items = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating layoutRes here is why useTextLayout must be called first; this detached row
        // serves only as a measuring ruler.
        TextView tv = (TextView) inflater.inflate(layoutRes, null, false).findViewById(R.id.item_popup_without_pic_tv);

        if (itemNames != null && itemNames.length > 0) {
            for (int i = 0; i < itemNames.length; i++) {
                PopupItem item = new PopupItem();
                item.name = itemNames[i];
                tv.setText(item.name);
                // Measuring with zero, that is unspecified, specs gives each name its natural
                // single-line width, which is then compared with the running maximum.
                tv.measure(0, 0);
                maxItemWidth = maxItemWidth > tv.getMeasuredWidth() ? maxItemWidth : tv.getMeasuredWidth();
                horizontal = -(maxItemWidth + CommonUtils.dpToPx(context, 20));
                items.add(item);
            }
        }
        return this;
    }

    public PopupMenuBuilder setListener(OnItemSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public PopupMenuBuilder setDisplayMode(int isDisplay) {
        this.displayMode = isDisplay;
        return this;
    }

    public PopupMenuBuilder useTextLayout() {
        layoutRes = R.layout.item_popup_without_pic;
        return this;
    }

    /**
     * When enabled, the copy item and move item are shown disabled and are not selectable.
     */
    public PopupMenuBuilder setFilterCopyMove(boolean isFilter) {
        this.filterCopyMove = isFilter;
        return this;
    }

    public ListPopupWindow show(boolean needCustomPosition) {
        // items is only assigned by setItems, so calling show before it fails on the null list.
        if (layoutRes == 0 || items.isEmpty()) {
            return null;
        }

        adapter = new PopupAdapter();
        popupWindow.setAdapter(adapter);
        if (needCustomPosition) {
            // Offsets apply only when requested; the content width below is always the widest item
            // plus 40 dp.
            popupWindow.setHorizontalOffset(horizontal);
            popupWindow.setVerticalOffset(-CommonUtils.dpToPx(context, 20));
        }

        popupWindow.setContentWidth(maxItemWidth + CommonUtils.dpToPx(context, 40));
        popupWindow.show();

        return popupWindow;
    }

    public PopupMenuBuilder setHorizontalAlign(boolean isAlignRight) {
        // Alignment is not applied; the builder is returned unchanged
        return this;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public class PopupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getItems() == null ? 0 : getItems().size();
        }

        @Override
        public Object getItem(int position) {
            return getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is not reused; each call inflates a fresh row, so the margins set below
            // never carry over from another position.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View layout = inflater.inflate(getLayoutRes(), parent, false);
            TextView textView = (TextView) layout.findViewById(R.id.item_popup_without_pic_tv);
            PopupItem item = getItems().get(position);
            textView.setText(item.name);
            int mode = getDisplayMode();
            // Mode 0 greys every row and removes its click listener, so taps do nothing.
            if (mode == 0) {
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.popup_more_txt_disable_color));
                layout.setOnClickListener(null);
            } else if (isFilterCopyMove()) {
                String copy = getContext().getResources().getString(R.string.copy);
                String move = getContext().getResources().getString(R.string.move);
                // Matching compares the displayed text with the localized copy and move strings,
                // so an item whose label differs from those strings is not filtered.
                if (item.name != null && (item.name.equals(copy) || item.name.equals(move))) {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.popup_more_txt_disable_color));
                    layout.setOnClickListener(null);
                } else {
                    textView.setTextColor(ContextCompat.getColor(getContext(), com.ralsalia.ui.R.color.tct_stander_text_primary));
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With no listener the tap is ignored and the popup stays open;
                            // otherwise the window is dismissed first and the position is reported
                            // after.
                            if (getListener() != null) {
                                getPopupWindow().dismiss();
                                getListener().onItemSelected(position);
                            }
                        }
                    });
                }
            } else {
                textView.setTextColor(ContextCompat.getColor(getContext(), com.ralsalia.ui.R.color.tct_stander_text_primary));
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getListener() != null) {
                            getPopupWindow().dismiss();
                            getListener().onItemSelected(position);
                        }
                    }
                });
            }

            LinearLayout.LayoutParams layoutPrams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            // Adds 8 dp of padding at the ends of the list: top on the first row, bottom on the
            // last, and both when there is only one row.
            if (getItems().size() == 1) {
                layoutPrams.topMargin = CommonUtils.dpToPx(getContext(), 8);
                layoutPrams.bottomMargin = CommonUtils.dpToPx(getContext(), 8);
            } else if (position == 0) {
                layoutPrams.topMargin = CommonUtils.dpToPx(getContext(), 8);
            } else if (position == (getItems().size() - 1)) {
                layoutPrams.bottomMargin = CommonUtils.dpToPx(getContext(), 8);
            }

            return layout;
        }
    }

    private List<PopupItem> getItems() {
        return items;
    }

    private int getLayoutRes() {
        return layoutRes;
    }

    private Context getContext() {
        return context;
    }

    private int getDisplayMode() {
        return displayMode;
    }

    private boolean isFilterCopyMove() {
        return filterCopyMove;
    }

    private OnItemSelectedListener getListener() {
        return listener;
    }

    private ListPopupWindow getPopupWindow() {
        return popupWindow;
    }

}
