/*
 * Shows a bottom-anchored list of title/value pairs built from FileDetailInfo entries, with one
 * button that closes it. A caller passes the entries through setDetails, and optionally the source
 * files, and then calls showDialog. showDialog adds the fragment under the same tag that the close
 * button later looks up. Both lists are written to the saved-state bundle and read back, so
 * onCreateView can rebuild the rows after recreation. Window size and gravity are applied once the
 * activity exists and again on each configuration change.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.filemanager.util.CommonUtils;
import app.filemanager.util.Logger;

import com.obdarel.filemanager.model.FileDetailInfo;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DetailDialog extends AppCompatDialogFragment{

	/**
	 * Rows to display. This must be non-null by the time onCreateView runs, or its loop throws.
	 */
	public ArrayList<FileDetailInfo> details;
	public ArrayList<FileInfo> sourceFiles;

	public DetailDialog() {
	}

	public ArrayList<FileInfo> getSourceFiles() {
		return sourceFiles;
	}

	/**
	 * Copies the entries into a fresh list, so later changes to the caller's list do not change
	 * the rows. A null argument throws.
	 */
	public void setDetails(List<FileDetailInfo> list) {
		this.details = new ArrayList<FileDetailInfo>();
		details.addAll(list);
	}

	/**
	 * Unlike setDetails, this keeps the caller's list itself. The dialog only stores it and saves
	 * it with its state.
	 */
	public void setSourceFiles(ArrayList<FileInfo> list) {
		this.sourceFiles = list;
	}

	/**
	 * Pins the window to the bottom with wrapped height. Portrait uses the full width. Otherwise
	 * the width is 58% of the larger screen dimension, so 2400 px gives (int)(2400 * 0.58) = 1392
	 * px.
	 */
	public final void applyWindowLayout(Dialog dialog) {
		Window window = dialog.getWindow();
		WindowManager.LayoutParams dialogParams = window.getAttributes();
		dialogParams.gravity = Gravity.BOTTOM;
		if(CommonUtils.isPortrait(dialog.getContext())){
			dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		}else{
			dialogParams.width = (int) (CommonUtils.getMaxScreenDimension(dialog.getContext()) * 0.58);
		}
		dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(dialogParams);
	}

	/**
	 * Sets DialogFragment's private dismissed and shown flags through reflection, so later
	 * dismissal treats the fragment as shown. If a field is missing, the error is only logged and
	 * the add still happens.
	 */
	public void showDialog(FragmentManager fragmentManager) {
		try {
			Field dismissedField;
			dismissedField = DialogFragment.class.getDeclaredField("mDismissed");
			Field showsDialogField = DialogFragment.class.getDeclaredField("mShownByMe");
			dismissedField.setAccessible(true);
			showsDialogField.setAccessible(true);
			dismissedField.setBoolean(this, false);
			showsDialogField.setBoolean(this, true);
		} catch (NoSuchFieldException e) {
			Logger.error("CommonDialog.show() Error1: " + e.getCause());
		} catch (IllegalAccessException e) {
			Logger.error("CommonDialog.show() Error2: " + e.getCause());
		}
		
		// commitAllowingStateLoss lets the add go through even after state is saved.
		// executePendingTransactions attaches the fragment before this method returns. The tag
		// must match the one the close button searches for.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(this, "detail_dialog_tag");
		ft.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getDialog() != null) {
			applyWindowLayout(getDialog());
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyWindowLayout(getDialog());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialog);
		if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState.
            details = savedInstanceState.getParcelableArrayList("fm:data");
            sourceFiles = savedInstanceState.getParcelableArrayList("fm:sourp");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_detail, container, false);
		ListView detailsListView = (ListView) view.findViewById(R.id.dialog_details_listview);
		View btn = view.findViewById(R.id.dialog_details_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getFragmentManager() != null) {
					// Finds the dialog by the tag used in showDialog and dismisses whichever
					// instance holds it. It allows state loss, so a click after state saving is
					// still handled.
					DetailDialog dialog = (DetailDialog) getFragmentManager().findFragmentByTag("detail_dialog_tag");
					if (dialog != null) {
						dialog.dismissAllowingStateLoss();
					}
				}
			}
		});
		// Splits each entry into two parallel lists, so row i of the adapter shows titles[i]
		// beside values[i].
		List<String> titles = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < details.size(); i++) {
			FileDetailInfo detail = details.get(i);
			titles.add(detail.title);
			values.add(detail.value);
		}
		DetailAdapter adapter = new DetailAdapter(getActivity(), titles, values);
		detailsListView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("fm:data", details);
		outState.putParcelableArrayList("fm:sourp", sourceFiles);
	}

	public static class DetailAdapter extends BaseAdapter {

		public LayoutInflater mInflater;
		public List<String> titles;
		public List<String> values;

		public DetailAdapter(Context context, List<String> t, List<String> v) {
			mInflater = LayoutInflater.from(context);
			titles = t;
			values = v;
		}

		/**
		 * The row count follows titles only, so values needs at least as many items.
		 */
		public int getCount() {
			return titles == null ? 0 : titles.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row and its tagged holder when one is passed in. A new row is inflated
		 * and tagged only when convertView is null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			DetailViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_dialog_detail, null);
				viewHolder = new DetailViewHolder();
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.detail_title);
				viewHolder.valueView = (TextView) convertView.findViewById(R.id.detail_value);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DetailViewHolder) convertView.getTag();
			}

			if (titles == null) {
				return convertView;
			}

			// The medium typeface is applied to the value text only, and only when one is
			// available.
			Typeface medium = CommonUtils.getMediumTypeface();
			if (medium != null) {
				viewHolder.valueView.setTypeface(CommonUtils.getMediumTypeface());
			}
			viewHolder.titleView.setText(titles.get(position));
			viewHolder.valueView.setText(values.get(position));

			return convertView;
		}
	}

	public static class DetailViewHolder {
		public TextView titleView;
		public TextView valueView;
	}
}
