/*
 * Shows a non-cancelable progress bar driven by ProgressInfo, reusing BaseDialog's fields. Several
 * base setters are overridden to redirect: the middle text goes to middleTextRes, the title
 * resource goes to titleRes through setSummaryRes, and button listeners go to setListener.
 * showProgress shows the dialog once, or, when it is already added, refreshes the bar, percentage
 * and count text through updateProgress.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import com.obdarel.filemanager.task.ProgressInfo;
import com.tcl.tct.filemanager.R;

import java.text.DecimalFormat;

public class ProgressDialog extends BaseDialog {

	public ProgressInfo progress;
	/**
	 * Set after the first show() call, so repeated showProgress calls before the fragment is added
	 * do not show it again. onCreate clears it.
	 */
	private boolean showPending;
	public DecimalFormat percentFormat = new DecimalFormat("0");

	@Override
	public BaseDialog setMiddleTextRes(@StringRes int middleTextRes) {
		setTitleRes3(middleTextRes);
		return this;
	}

	@Override
	public BaseDialog setButtonListener(int which, ButtonListener listener) {
		setListener(which, listener);
		return this;
	}

	@Override
	public BaseDialog setTitleRes(@StringRes int titleRes) {
		setSummaryRes(titleRes);
		return this;
	}

	@Override
	public void adjustWindow(Dialog dialog) {
		setCancelable(false);
		super.adjustWindow(dialog);
	}

	public ProgressDialog setTitleRes3(@StringRes int titleRes3) {
		this.middleTextRes = titleRes3;
		return this;
	}

	public ProgressDialog setListener(int which, ButtonListener listener) {
		switch (which) {
			case 1:
				startListener = listener;
				break;
			case 2:
				middleListener = listener;
				break;
			case 3:
				endListener = listener;
				break;
			default:
				break;
		}
		return this;
	}

	public final void setProgressInfo(ProgressInfo info) {
		this.progress = info;
	}

	public ProgressDialog setSummaryRes(@StringRes int summaryRes) {
		this.titleRes = summaryRes;
		return this;
	}

	public ProgressDialog setSubtitle(String subtitle) {
		this.title = subtitle;
		return this;
	}

	/**
	 * Stores the info first, so onCreateView can render it if the fragment attaches after this
	 * call.
	 */
	public void showProgress(ProgressInfo progInfo, FragmentManager fm, String tag) {
		setProgressInfo(progInfo);
		if (isAdded()) {
			updateProgress(progInfo);
		} else if (!showPending) {
			show(fm, tag);
			showPending = true;
		}
	}

	public void updateProgress(ProgressInfo progInfo) {
		// A total of 0 shows the initial message and zeros, which avoids dividing by zero in the
		// percentage.
		if(progInfo.getTotal() == 0){
			contentView.setText(R.string.progress_initial);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(0);
			progressBar.setProgress(0);
			percentView.setText("0%");
			sizeInfoView.setText("0/0");
		}else{
			contentView.setText(progInfo.getMessage());
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(progInfo.getTotal());
			progressBar.setProgress(progInfo.getProgress());
			// The percentage is progress * 100 / total, formatted without decimals. Progress 37 of
			// 120 gives 30.83, which formats as "31" and is shown as "31%". The count line uses
			// the separate current and total counts.
			percentView.setText(Integer.parseInt(percentFormat.format(progInfo.getProgress() * 100.0F / progInfo.getTotal())) + "%");
			sizeInfoView.setText(progInfo.getCurrentCount() + "/" + progInfo.getTotalCount());
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPending = false;
		if (savedInstanceState != null) {
			// A recreated instance restores its progress and then dismisses itself.
			this.progress = savedInstanceState.getParcelable("fm:prog");
			dismiss();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		progressContainer.setVisibility(View.VISIBLE);
		if (progress != null) {
			updateProgress(progress);
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("fm:prog", progress);
	}

}
