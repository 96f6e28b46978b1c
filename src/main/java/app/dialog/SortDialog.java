/*
 * Bottom-anchored dialog listing sort options from a string array, with the current choice read
 * from the "file_sort_type" preference (default 1). Picking a row stores its position in that
 * preference, dismisses the dialog, notifies OnSortListener and records an analytics event. show()
 * sets DialogFragment's internal shown flags by reflection and then adds the fragment with
 * commitAllowingStateLoss, running the transaction at once. The window is full width in portrait
 * and 58% of the larger screen dimension otherwise, and it is laid out again on configuration
 * change.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.filemanager.util.CommonUtils;
import app.filemanager.util.DataHubReporter;
import app.filemanager.util.Logger;
import app.filemanager.util.PrefsHelper;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.model.PopupItem;
import com.tcl.tct.filemanager.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SortDialog extends AppCompatDialogFragment {

    private SortAdapter adapter;
    private List<PopupItem> popupItems;
    private OnSortListener listener;
    /**
     * Index of the checked row. It doubles as the value stored in preferences.
     */
    private int sortType;
    /**
     * Set in onAttach. getView falls back to the application instance when it is null.
     */
    private Context context;

    /**
     * Returns this so the call can be chained with show().
     */
    public SortDialog setOnSortListener(OnSortListener listener) {
        this.listener = listener;
        return this;
    }

    private void applyWindowLayout(Dialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        if (CommonUtils.isPortrait(dialog.getContext())) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // Example: a larger dimension of 2400 px gives a width of 2400 × 0.58 = 1392 px.
            params.width = (int) (CommonUtils.getMaxScreenDimension(dialog.getContext()) * 0.58);
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public void show(FragmentManager manager) {
        // Mark the fragment as shown so it can be added with commitAllowingStateLoss()
        try {
            // These are the two flags DialogFragment's own show() sets. A missing field or denied
            // access is only logged, and the fragment is still added below.
            Field dismissField = DialogFragment.class.getDeclaredField("mDismissed");
            Field showByMeField = DialogFragment.class.getDeclaredField("mShownByMe");
            dismissField.setAccessible(true);
            showByMeField.setAccessible(true);
            dismissField.setBoolean(this, false);
            showByMeField.setBoolean(this, true);
        } catch (NoSuchFieldException e) {
            Logger.error("CommonDialog.show() Error1: " + e.getCause());
        } catch (IllegalAccessException e) {
            Logger.error("CommonDialog.show() Error2: " + e.getCause());
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, "sort_dialog_tag");
        ft.commitAllowingStateLoss();
        // Runs the add right away, so the dialog exists when show returns.
        manager.executePendingTransactions();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Window attributes are applied once the dialog exists. Without a dialog there is no
        // window to size.
        if (getDialog() != null) {
            applyWindowLayout(getDialog());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the width so it follows the new orientation.
        applyWindowLayout(getDialog());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created for the style to take effect.
        setStyle(STYLE_NO_TITLE, R.style.BaseDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_sort, container, false);
        ListView listView = rootView.findViewById(R.id.dialog_sort_listview);
        popupItems = new ArrayList<>();
        // Without a context, the item list stays empty and no adapter is set.
        if (context != null) {
            String[] menuNames = context.getResources().getStringArray(R.array.sort_popup_array);
            for (int i = 0; i < menuNames.length; i++) {
                PopupItem item = new PopupItem();
                item.name = menuNames[i];
                popupItems.add(item);
            }
            // Defaults to 1, so the second row is checked when no sort has been saved.
            sortType = (int) PrefsHelper.getInstance().getValue("file_sort_type", 1);
            adapter = new SortAdapter();
            listView.setAdapter(adapter);
        }
        return rootView;
    }

    class SortAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Gives zero rows when the list was never built.
            return popupItems == null ? 0 : popupItems.size();
        }

        @Override
        public Object getItem(int position) {
            return popupItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (context == null) {
                context = FileManagerApplication.getInstance();
            }
            // A fresh row is inflated on every call, and convertView is not reused.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sort_popup_checkable, parent,
                    false);
            TextView title = convertView.findViewById(R.id.item_popup_sort_tv);
            RadioButton radioButton = convertView.findViewById(R.id.item_popup_sort_radio);
            radioButton.setVisibility(View.VISIBLE);
            radioButton.setChecked(true);
            title.setText(popupItems.get(position).name);
            title.setTextColor(ContextCompat.getColor(context, com.ralsalia.ui.R.color.tct_stander_text_primary));
            radioButton.setVisibility(View.VISIBLE);
            title.setTextSize(14);
            int height = CommonUtils.dpToPx(context, 48);
            title.getLayoutParams().height = height;
            int topMargin = CommonUtils.dpToPx(context, 0);
            ((LinearLayout.LayoutParams) title.getLayoutParams()).topMargin = topMargin;
            // Only the row whose position equals sortType is checked.
            if (position == sortType) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference is written before dismiss and the listener call, so the
                    // listener already sees the new value in storage.
                    sortType = position;
                    PrefsHelper.getInstance().putValue("file_sort_type", sortType);
                    SortAdapter.this.notifyDataSetChanged();
                    dismiss();
                    if (listener != null) {
                        listener.onSortSelected(position);
                    }
                    HashMap<String, Object> properties = new HashMap<>();
                    // Positions 0, 1 and 2 report Name, Date and Size. Any other position is
                    // reported as Type.
                    if (position == 0) {
                        properties.put("Sort_Params", "Name");
                    } else if (1 == position) {
                        properties.put("Sort_Params", "Date");
                    } else if (2 == position) {
                        properties.put("Sort_Params", "Size");
                    } else {
                        properties.put("Sort_Params", "Type");
                    }
                    DataHubReporter.getInstance(context).recordFrequencyWithParams(1, "FM_Sort", properties);
                }
            });
            return convertView;
        }
    }

    public interface OnSortListener {
        void onSortSelected(int position);
    }

}
