/*
 * Provides a reusable bottom-anchored dialog fragment that callers configure with chained setters
 * before showing: title, message, up to three button labels, a pass-through operation code, a
 * payload and one listener per button. onCreateView inflates a shared layout and shows each title,
 * message or button only when its text or resource id is set. Each button click reports its number
 * (1, 2 or 3) with the operation code and payload to its listener, then dismisses. The texts, ids
 * and operation code are saved under "fm:" keys and read back in onCreate, so a recreated dialog
 * rebuilds the same content. adjustWindow sets the window size, and this sizing is reapplied on
 * every configuration change.
 */
package app.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.filemanager.util.CommonUtils;
import app.filemanager.util.Logger;

import com.tcl.tct.filemanager.R;

import java.lang.reflect.Field;

/**
 * T is the payload type, handed unchanged to whichever button listener fires.
 */
public class BaseDialog<T> extends AppCompatDialogFragment{
	/**
	 * Caller-defined code passed through to listeners and saved across recreation; this class
	 * never interprets it.
	 */
	public int operationType;
	@StringRes
	public int titleRes=0,messageRes=0,startTextRes=0,middleTextRes=0,endTextRes=0;
	@LayoutRes
	public int layoutRes=0;
	public T payload;
	public String title,message; //text variables
	/**
	 * positiveText labels the start button; middleText and endText label the other two.
	 */
	public String positiveText,middleText,endText;
	public View rootView;
	/**
	 * Any of these may be null, in which case a click on that button only dismisses the dialog.
	 */
	public ButtonListener startListener,middleListener,endListener;
	public Button startButton,middleButton,endButton;
	/**
	 * These are bound in onCreateView and stay null until then, so subclasses must read them only
	 * after super.onCreateView returns.
	 */
	public TextView titleView,messageView, contentView, percentView, sizeInfoView, loadingText;//textViews
	public EditText editText;
	public LinearLayout pathContainer,loadingLayout, bottomButtonLayout, permissionContainer;
	public ProgressBar progressBar;
	public ConstraintLayout progressContainer;
	public RelativeLayout path1Button,path2Button;

	/**
	 * Does nothing when no fragment has the tag or it is not added; the cast throws
	 * ClassCastException if the tag belongs to a fragment of another type.
	 */
	public static void dismissByTag(FragmentManager fragmentManager,String tag){
		BaseDialog dialog = (BaseDialog) fragmentManager.findFragmentByTag(tag);
		if (dialog != null && dialog.isAdded()) {
			dialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Skips the show when this instance is already attached, so repeated calls do not add it
	 * twice.
	 */
	public static void showIfNotAdded(BaseDialog dialog, FragmentManager fragmentManager,String tag){
		if(dialog.isAdded()){
			return;
		}
		dialog.show(fragmentManager,tag);
	}

	/**
	 * Returns false before the Dialog is created or after it is gone, since getDialog() is null
	 * then.
	 */
	public boolean isShowing(){
		if (getDialog()!=null)
			return getDialog().isShowing();
		else return false;
	}

	/**
	 * The setters only store values; they take effect when onCreateView next builds the views, so
	 * calling them while the dialog is on screen changes nothing visible.
	 */
	public BaseDialog setEndTextRes(@StringRes int endTextRes){
		this.endTextRes = endTextRes;
		return this;
	}

	public BaseDialog setMiddleTextRes(@StringRes int middleTextRes){
		this.middleTextRes = middleTextRes;
		return this;
	}

	public BaseDialog setStartTextRes(@StringRes int startTextRes){
		this.startTextRes = startTextRes;
		return this;
	}

	/**
	 * type 1, 2 and 3 select the start, middle and end listener, matching the buttonId later
	 * passed to onButtonClick; any other value is silently ignored.
	 */
	public BaseDialog setButtonListener(int type, ButtonListener l){
		switch (type){
			case 1: // start button
				startListener=l;
				break;
			case 2: // middle button
				middleListener=l;
				break;
			case 3: // end button
				endListener=l;
				break;
		}
		return this;
	}

	public BaseDialog setOperationType(int operationType){
		this.operationType = operationType;
		return this;
	}

	public BaseDialog setMessageRes(@StringRes int messageRes){
		this.messageRes = messageRes;
		return this;
	}

	public BaseDialog setMessage(String message){
		this.message=message;
		return this;
	}

	/**
	 * set the payload for this object
	 * @param payload the payload to be set
	 * @return the {@link BaseDialog} instance for chain operations.
	 */
	public BaseDialog setPayload(T payload){
		this.payload = payload;
		return this;
	}

	public BaseDialog setTitleRes(@StringRes int titleRes){
		this.titleRes = titleRes;
		return this;
	}

	/**
	 * Anchors the window at the bottom, full width in portrait and 58% of the larger screen
	 * dimension in landscape; for example, if that dimension is 2400 px, the width is
	 * (int)(2400*0.58) = 1392 px.
	 */
	public void adjustWindow(Dialog dialog){
		Window window = dialog.getWindow();
		//set a default size for all dialogs
		//in landscape the width is a portion of the screen size
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.BOTTOM;
		if (CommonUtils.isPortrait(dialog.getContext()))
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
		else params.width = (int) (CommonUtils.getMaxScreenDimension(dialog.getContext())*0.58);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
	}

	/**
	 * Runs pending transactions at once so the removal has completed on return; a
	 * findFragmentByTag right after no longer finds this dialog.
	 */
	@Override
	public void dismissAllowingStateLoss() {
		super.dismissAllowingStateLoss();
		FragmentManager manager = getFragmentManager();
		if (manager!=null)
			manager.executePendingTransactions();
	}

	/**
	 * The Dialog and its window exist by this point, so the size can be applied.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adjustWindow(getDialog());
	}

	/**
	 * Re-applies the size so the width switches between full width and the landscape fraction on
	 * rotation.
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustWindow(getDialog());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE drops the platform title bar; the layout's own titleView is used instead.
		setStyle(STYLE_NO_TITLE,R.style.BaseDialog);//no title style,this method should call before onCreateView
		// Reads back the keys written by onSaveInstanceState; int keys missing from the bundle
		// default to 0, meaning unset.
		if (savedInstanceState!=null) {
			title = savedInstanceState.getString("fm:tl");
			titleRes = savedInstanceState.getInt("fm:tlRd", 0);
			// A message already set on this instance is kept; the saved one fills in only when it
			// is empty.
			if (TextUtils.isEmpty(message))
			message = savedInstanceState.getString("fm:msg");
			messageRes = savedInstanceState.getInt("fm:msgRd", 0);
			positiveText = savedInstanceState.getString("fm:as");
			startTextRes = savedInstanceState.getInt("fm:asRd", 0);
			middleText = savedInstanceState.getString("fm:am");
			middleTextRes = savedInstanceState.getInt("fm:amRd", 0);
			endText = savedInstanceState.getString("fm:ae");
			endTextRes = savedInstanceState.getInt("fm:aeRd", 0);
			layoutRes = savedInstanceState.getInt("fm:clRd", 0);
			operationType = savedInstanceState.getInt("fm:fileot");
			// Unchecked cast: whatever is stored under this key is taken as T, and it is null when
			// the key is absent.
			payload = (T) savedInstanceState.get("fm:rev");
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialog_base_layout,container,false);
		titleView = rootView.findViewById(R.id.dialog_title);
		editText = rootView.findViewById(R.id.dialog_edit);
		// Title precedence is the non-empty string, then the resource id, else the view is hidden.
		if (!TextUtils.isEmpty(title)){
			titleView.setText(title);
		}
		else if(titleRes!=0){
			titleView.setText(titleRes);
		}else {
			titleView.setVisibility(View.GONE);
		}
		startButton = rootView.findViewById(R.id.dialog_action_start);
		middleButton = rootView.findViewById(R.id.dialog_action_middle);
		endButton = rootView.findViewById(R.id.dialog_action_end);
		boolean hasPositive=false, hasMiddle=false, hasEnd=false;
		hasPositive = !TextUtils.isEmpty(positiveText);
		// The single | on booleans evaluates both sides and gives the same result as ||; with an
		// empty positiveText and startTextRes 0, the button is hidden.
		if (hasPositive|startTextRes!=0){
			if (hasPositive){
				startButton.setText(positiveText);
			}else {
				startButton.setText(startTextRes);
			}
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (startListener!=null){
						// The listener runs before dismiss, so it can still read this dialog's
						// fields; the dismiss happens whether or not a listener is set.
						startListener.onButtonClick(BaseDialog.this,1, operationType, payload);
					}
					dismiss();
				}
			});
		}else {
			startButton.setVisibility(View.GONE);
		}
		hasMiddle = !TextUtils.isEmpty(middleText);
		if (hasMiddle|middleTextRes!=0){
			if (hasMiddle){
				middleButton.setText(middleText);
			}else {
				middleButton.setText(middleTextRes);
			}
			middleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (middleListener!=null){
						middleListener.onButtonClick(BaseDialog.this,2, operationType, payload);
					}
					dismiss();
				}
			});
		}else {
			middleButton.setVisibility(View.GONE);
		}
		hasEnd = !TextUtils.isEmpty(endText);
		if (hasEnd|endTextRes!=0){
			if (hasEnd){
				endButton.setText(endText);
			}else {
				endButton.setText(endTextRes);
			}
			endButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (endListener!=null){
						endListener.onButtonClick(BaseDialog.this,3, operationType, payload);
					}
					dismiss();
				}
			});
		}else {
			endButton.setVisibility(View.GONE);
		}

		View divide1 = rootView.findViewById(R.id.dialog_start_divide);
		// The first divider appears only between the start button and a later visible one; with
		// start and end visible but middle gone, divide1 shows and divide2 hides.
		if (startButton.getVisibility() == View.VISIBLE &&
				(middleButton.getVisibility() == View.VISIBLE || endButton.getVisibility() == View.VISIBLE)){
			divide1.setVisibility(View.VISIBLE);
		} else divide1.setVisibility(View.GONE);

		View divide2 = rootView.findViewById(R.id.dialog_middle_divide);
		// The second divider needs both the middle and end buttons visible.
		if (middleButton.getVisibility() == View.VISIBLE && endButton.getVisibility() == View.VISIBLE){
			divide2.setVisibility(View.VISIBLE);
		}else {
			divide2.setVisibility(View.GONE);
		}

		messageView = rootView.findViewById(R.id.dialog_message);
		messageView.setVisibility(View.VISIBLE);
		// Follows the same precedence as the title: the string, then the id, else hidden.
		if (!TextUtils.isEmpty(message)){
			messageView.setText(message);
		}else if(messageRes!=0){
			messageView.setText(messageRes);
		}else {
			messageView.setVisibility(View.GONE);
		}

		// The optional sections are bound but left as the layout defines them; subclasses such as
		// PathChooserDialog switch them on.
		pathContainer = rootView.findViewById(R.id.dialog_choose_path_container);
		path1Button = rootView.findViewById(R.id.dialog_choose_path1_btn);
		path2Button = rootView.findViewById(R.id.dialog_choose_path2_btn);
		progressContainer = rootView.findViewById(R.id.progress_container);
		contentView = rootView.findViewById(R.id.progress_content);
		percentView = rootView.findViewById(R.id.progress_percent);
		sizeInfoView = rootView.findViewById(R.id.progress_size_info);
		progressBar = rootView.findViewById(R.id.progress_bar);
		loadingLayout = rootView.findViewById(R.id.dialog_loading);
		loadingText = rootView.findViewById(R.id.dialog_loading_text);
		bottomButtonLayout = rootView.findViewById(R.id.dialog_bottom_btn_layout);
		permissionContainer = rootView.findViewById(R.id.dialog_permission_container);
		return rootView;
	}

	/**
	 * Only texts, ids and the operation code are written here; listeners are not stored, so they
	 * must be set again on a recreated instance.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fm:tl",title);
		outState.putInt("fm:tlRd",titleRes);
		outState.putString("fm:msg",message);
		outState.putInt("fm:msgRd",messageRes);
		outState.putString("fm:as",positiveText);
		outState.putInt("fm:asRd",startTextRes);
		outState.putString("fm:am", middleText);
		outState.putInt("fm:amRd", middleTextRes);
		outState.putString("fm:ae", endText);
		outState.putInt("fm:aeRd", endTextRes);
		outState.putInt("fm:clRd",layoutRes);
		outState.putInt("fm:fileot", operationType);
	}

	/**
	 * Sets DialogFragment's private mDismissed and mShownByMe flags by reflection, as the stock
	 * show() does, then commits with state loss allowed so showing after the state is saved does
	 * not throw. A failed lookup is only logged and the transaction still runs.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
			Field shownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
			dismissed.setAccessible(true);
			shownByMe.setAccessible(true);
			dismissed.setBoolean(this,false);
			shownByMe.setBoolean(this,true);
		} catch (NoSuchFieldException e) {
			Logger.debug("CommonDialog.show() Error1: "+e.getCause());
		} catch (IllegalAccessException e) {
			Logger.debug("CommonDialog.show() Error2: "+e.getCause());
		}
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this,tag);
		transaction.commitAllowingStateLoss();
		try {
			// Executes the add at once so the fragment is attached on return; any exception is
			// logged and not rethrown.
			manager.executePendingTransactions();
		}catch (Exception e){
			Logger.debug("commonDialog show error: "+e.getMessage());
		}
	}

	/**
	 * The fields operationType and payload are read at click time, so these values reflect any
	 * changes made after show.
	 */
	public interface ButtonListener {
		<T> void onButtonClick(BaseDialog dialog, int buttonId, int operationType, T payload);
	}
}
