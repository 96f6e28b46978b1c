/*
 * Shows a non-cancelable loading indicator with an optional message, reusing BaseDialog's views
 * with the title and button row hidden. A caller sets the message resource and an optional
 * CancelListener, which onCancel forwards to.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public class LoadingDialog extends BaseDialog {

	@StringRes
	public int messageRes2;
	public CancelListener cancelListener;

	@Override
	public void adjustWindow(Dialog dialog) {
		// Set before the base window step, so back presses and outside taps do not cancel the
		// dialog.
		setCancelable(false);
		super.adjustWindow(dialog);
	}

	public LoadingDialog setMessageRes(@StringRes int messageRes) {
		this.messageRes2 = messageRes;
		return this;
	}

	public LoadingDialog setCancelListener(CancelListener listener) {
		this.cancelListener = listener;
		return this;
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
		if (cancelListener != null) {
			cancelListener.onCancel();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance restores its message and then dismisses itself, so the loading
		// dialog does not stay up after recreation.
		if (savedInstanceState != null) {
			this.messageRes2 = savedInstanceState.getInt("fm:loadT", 0);
			dismiss();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.VISIBLE);
		}
		if (titleView != null) {
			titleView.setVisibility(View.GONE);
		}
		if (bottomButtonLayout != null) {
			bottomButtonLayout.setVisibility(View.GONE);
		}
		// A value of 0 leaves the layout's own loading text in place.
		if (messageRes2 != 0 && loadingText != null) {
			loadingText.setText(messageRes2);
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("fm:loadT", messageRes2);
	}

	public interface CancelListener {
		void onCancel();
	}

}
