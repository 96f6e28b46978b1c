/*
 * Shows a bottom-anchored dialog with an optional title, a message or custom content, and up to
 * three action buttons whose clicks go to per-button listeners. Callers fill the public fields or
 * the chained setters before showing; onCreateView reads those fields to decide what is visible,
 * and onSaveInstanceState and onCreate carry the same fields across recreation through matching
 * bundle keys. Showing commits the fragment allowing state loss and runs pending transactions at
 * once, and the static helpers guard against adding an instance twice and against dismissing a
 * null one.
 */
package app.core.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.util.FileShareLog;

import com.ralsalia.pcshare.R;

import java.lang.reflect.Field;

/**
 * 公共样式弹窗，最多显示三个按钮（左、中、右）。相应的按钮点击事件通过<code> CommonDialog.ButtonListener </code>
 * 来返回
 */
public class CommonDialog extends AppCompatDialogFragment {

  /**
   * Receives a button click; which is 1 for start, 2 for middle and 3 for end, matching the codes
   * of setListener.
   */
  public interface ButtonListener{
    void onButtonClick(CommonDialog dialog, int which);
  }

  /**
   * Inflated layout, assigned in onCreateView; null before the view exists.
   */
  public View rootView;

  /**
   * Literal texts take precedence over the matching resource ids in onCreateView, and a resource
   * id of 0 means unset.
   */
  public String title;
  @StringRes
  public int titleRes = 0;
  public String message;
  @StringRes
  public int messageRes = 0;
  public String actionStartText;
  @StringRes
  public int actionStartRes = 0;
  public String actionMiddleText;
  @StringRes
  public int actionMiddleRes = 0;
  public String actionEndText;
  @StringRes
  public int actionEndRes = 0;
  public ButtonListener startListener;
  public ButtonListener middleListener;
  public ButtonListener endListener;
  /**
   * 0 puts the message in the standard message view, 1 puts it in a pair-code layout; any other
   * value leaves the content area as inflated.
   */
  public int messageType = 0;
  @LayoutRes
  public int contentLayoutRes = 0;

  /**
   * Set only when messageType is 0, so the location branch skips hiding it in other modes.
   */
  public TextView messageView;

  public TextView locationMessage;
  public LinearLayout locationContainer;

  /**
   * When true, onCreateView hides the message view and shows the location views; it is saved and
   * restored with the other state.
   */
  public boolean showLocation = false;

  /**
   * Switches to the location layout and blocks cancelling by back press or outside touch.
   */
  public CommonDialog lockDialog() {
    showLocation = true;
    setCancelable(false);
    return this;
  }

  public CommonDialog setTitleRes(@StringRes int titleRes) {
    this.titleRes = titleRes;
    return this;
  }

  /**
   * Codes 1, 2 and 3 pick the start, middle and end listener; any other code is ignored and leaves
   * all three unchanged.
   */
  public CommonDialog setListener(int code, ButtonListener listener) {
    switch (code) {
      case 1:
        startListener = listener; break;
      case 2:
        middleListener = listener; break;
      case 3:
        endListener = listener;
    }
    return this;
  }

  public CommonDialog setMessage(String message) {
    this.message = message;
    return this;
  }

  public CommonDialog setMessageRes(@StringRes int messageRes) {
    this.messageRes = messageRes;
    return this;
  }

  public CommonDialog setActionStartRes(@StringRes int actionRes) {
    actionStartRes = actionRes;
    return this;
  }

  /**
   * Only resource ids have setters for the buttons; literal texts are set through the public
   * fields, and onCreateView uses a non-empty text over these ids.
   */
  public CommonDialog setActionEndRes(@StringRes int actionRes) {
    actionEndRes = actionRes;
    return this;
  }

  public CommonDialog setMessageType(int type) {
    this.messageType = type;
    return this;
  }

  /**
   * Running pending transactions right after dismissing makes the removal take effect before this
   * returns, so isAdded is false afterwards.
   */
  @Override
  public void dismissAllowingStateLoss() {
    super.dismissAllowingStateLoss();
    FragmentManager manager = getFragmentManager();
    if (manager != null) {
      manager.executePendingTransactions();
    }
  }

  /**
   * 将对话框固定在屏幕底部，宽度铺满屏幕
   */
  public void styleBottomDialog(Dialog mDialog){
    // Called from onActivityCreated, so every shown instance ends up non-cancelable, not only
    // those that called lockDialog.
    this.setCancelable(false);
    Window window = mDialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.gravity = Gravity.BOTTOM;
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(lp);
  }

  /**
   * The window attributes are set here because the Dialog exists only after the fragment has
   * created it.
   */
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    styleBottomDialog(getDialog());
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The style has to be set in onCreate, before the dialog is built, for it to apply.
    setStyle(STYLE_NO_TITLE, R.style.BaseDialog);
    if (savedInstanceState != null) {
      title = savedInstanceState.getString("fs:tl");
      titleRes = savedInstanceState.getInt("fs:tlRd", 0);
      // A message already set on this instance is kept over the saved one; every other field is
      // overwritten from the bundle, with 0, false or null as defaults.
      if (TextUtils.isEmpty(message)) {
        message = savedInstanceState.getString("fs:msg");
      }
      messageRes = savedInstanceState.getInt("fs:msgRd", 0);
      actionStartText = savedInstanceState.getString("fs:as");
      actionStartRes = savedInstanceState.getInt("fs:asRd", 0);
      actionMiddleText = savedInstanceState.getString("fs:am");
      actionMiddleRes = savedInstanceState.getInt("fs:amRd", 0);
      actionEndText = savedInstanceState.getString("fs:ae");
      actionEndRes = savedInstanceState.getInt("fs:aeRd", 0);
      messageType = savedInstanceState.getInt("fs:dm", 0);
      contentLayoutRes = savedInstanceState.getInt("fs:clRd", 0);
      showLocation = savedInstanceState.getBoolean("fs:islv", false);
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.pcshare_dialog_base_layout, container, false);
    TextView titleTv = rootView.findViewById(R.id.pcshare_dialog_title);
    // Title precedence: a non-empty title string, then titleRes, else the title view is hidden.
    if (!TextUtils.isEmpty(title)) {
      titleTv.setText(title);
    } else if (titleRes != 0) {
      titleTv.setText(titleRes);
    } else {
      titleTv.setVisibility(View.GONE);
    }
    LinearLayout contentLayout = rootView.findViewById(R.id.pcshare_dialog_content);
    if(messageType == 0) {
      messageView = rootView.findViewById(R.id.pcshare_dialog_message);
    // Precedence: a custom layout hides the message and is inflated into the content area, then
    // message, then messageRes; with none the whole content area is hidden.
    if (contentLayoutRes != 0) {
      messageView.setVisibility(View.GONE);
      inflater.inflate(contentLayoutRes, contentLayout, true);
    } else if (!TextUtils.isEmpty(message)) {
      messageView.setText(message);
    } else if (messageRes != 0) {
      messageView.setText(messageRes);
    } else {
      contentLayout.setVisibility(View.GONE);
    }
    }else if(messageType == 1){
      // Clearing the content area removes the standard message view, so in this mode text goes
      // only into the pair-code layout added below.
      contentLayout.removeAllViews();
      View pairCodeContainer = View.inflate(getContext(), R.layout.layout_pair_code, null);
      TextView text = pairCodeContainer.findViewById(R.id.dialog_center_message);
      if (contentLayoutRes != 0) {
        text.setVisibility(View.GONE);
        inflater.inflate(contentLayoutRes, contentLayout, true);
      } else if (!TextUtils.isEmpty(message)) {
        text.setText(message);
      } else if (messageRes != 0) {
        text.setText(messageRes);
      } else {
        contentLayout.setVisibility(View.GONE);
      }
      // The pair-code layout is appended even when the content area was hidden above, so it is
      // then added but not seen.
      contentLayout.addView(pairCodeContainer);
    }

    TextView actionStart = rootView.findViewById(R.id.pcshare_dialog_action_start);
    TextView actionMiddle = rootView.findViewById(R.id.pcshare_dialog_action_middle);
    TextView actionEnd = rootView.findViewById(R.id.pcshare_dialog_action_end);
    // Each button follows the same rule: hidden when it has neither text nor resource id,
    // otherwise text wins over the id.
    boolean hasActionText = !TextUtils.isEmpty(actionStartText);
    if (!hasActionText && actionStartRes == 0) {
      actionStart.setVisibility(View.GONE);
    } else {
      if (!hasActionText) {
        actionStart.setText(actionStartRes);
      } else {
        actionStart.setText(actionStartText);
      }
      actionStart.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (startListener != null) {
            startListener.onButtonClick(CommonDialog.this, 1);
          }
          // The dialog dismisses after any visible button is clicked, even when no listener was
          // set, and only after the listener has run.
          dismiss();
        }
      });
    }
    hasActionText = !TextUtils.isEmpty(actionMiddleText);
    if (!hasActionText && actionMiddleRes == 0) {
      actionMiddle.setVisibility(View.GONE);
    } else {
      if (!hasActionText) {
        actionMiddle.setText(actionMiddleRes);
      } else {
        actionMiddle.setText(actionMiddleText);
      }
      actionMiddle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (middleListener != null) {
            middleListener.onButtonClick(CommonDialog.this, 2);
          }
          dismiss();
        }
      });
    }
    hasActionText = !TextUtils.isEmpty(actionEndText);
    if (!hasActionText && actionEndRes == 0) {
      actionEnd.setVisibility(View.GONE);
    } else {
      if (!hasActionText) {
        actionEnd.setText(actionEndRes);
      } else {
        actionEnd.setText(actionEndText);
      }
      actionEnd.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (endListener != null) {
            endListener.onButtonClick(CommonDialog.this, 3);
          }
          dismiss();
        }
      });
    }
    View firstDivide = rootView.findViewById(R.id.pcshare_dialog_start_divide);
    // Dividers sit only between visible buttons; for example start and end visible with middle
    // hidden shows the first divider and hides the second.
    if (actionStart.getVisibility() == View.VISIBLE
        && (actionMiddle.getVisibility() == View.VISIBLE
        || actionEnd.getVisibility() == View.VISIBLE)) {
      firstDivide.setVisibility(View.VISIBLE);
    } else {
      firstDivide.setVisibility(View.GONE);
    }
    View secondDivide = rootView.findViewById(R.id.pcshare_dialog_middle_divide);
    if (actionMiddle.getVisibility() == View.VISIBLE && actionEnd.getVisibility() == View.VISIBLE){
      secondDivide.setVisibility(View.VISIBLE);
    } else {
      secondDivide.setVisibility(View.GONE);
    }

    // Both location views stay as the layout inflates them unless showLocation is true.
    locationMessage = (TextView) rootView.findViewById(R.id.pcshare_dialog_location_message);
    locationContainer = rootView.findViewById(R.id.pcshare_dialog_location_container);
    if (showLocation) {
      if (messageView != null) {
        messageView.setVisibility(View.GONE);
      }
      locationMessage.setVisibility(View.VISIBLE);
      locationContainer.setVisibility(View.VISIBLE);
    }
    // Runs last, so overrides of the hook see the fully configured view.
    onDialogViewCreated(rootView);

    return rootView;

  }

  /**
   * Hook for subclasses to adjust the built view; it does nothing here.
   */
  public void onDialogViewCreated(View view) {

  }

  /**
   * Keys must match those read in onCreate, or the field comes back at its default after
   * recreation.
   */
  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("fs:tl", title);
    outState.putInt("fs:tlRd", titleRes);
    outState.putString("fs:msg", message);
    outState.putInt("fs:msgRd", messageRes);
    outState.putString("fs:as", actionStartText);
    outState.putInt("fs:asRd", actionStartRes);
    outState.putString("fs:am", actionMiddleText);
    outState.putInt("fs:amRd", actionMiddleRes);
    outState.putString("fs:ae", actionEndText);
    outState.putInt("fs:aeRd", actionEndRes);
    outState.putInt("fs:dm", messageType);
    outState.putInt("fs:clRd", contentLayoutRes);
    outState.putBoolean("fs:islv", showLocation);
  }

  /**
   * Marks the dialog as shown through reflection on the DialogFragment fields, then
   * adds it with a transaction committed allowing state loss.
   */
  @Override
  public void show(FragmentManager manager, String tag) {
    try {
      // Sets the same private DialogFragment flags that the base show sets, so dismissal
      // bookkeeping works for this custom show path.
      Field dismissedField = DialogFragment.class.getDeclaredField("mDismissed");
      Field shownByMeField = DialogFragment.class.getDeclaredField("mShownByMe");
      dismissedField.setAccessible(true);
      shownByMeField.setAccessible(true);
      dismissedField.setBoolean(this, false);
      shownByMeField.setBoolean(this, true);
    } catch (NoSuchFieldException e) {
      FileShareLog.error("CommonDialogFragment.show() Error1: " + e.getCause());
    } catch (IllegalAccessException e) {
      FileShareLog.error("CommonDialogFragment.show() Error2: " + e.getCause());
    }
    // Allowing state loss lets the add go through after the host has saved its state; executing
    // pending transactions makes the fragment added before returning.
    FragmentTransaction ft = manager.beginTransaction();
    ft.add(this, tag);
    ft.commitAllowingStateLoss();
    manager.executePendingTransactions();

  }

  /**
   * 显示对话框
   *
   * @param dialog 若对话框已经被添加，则不再显示
   */
  public static void showIfNotAdded(CommonDialog dialog, FragmentManager manager, String tag) {
    // Stops a second show of the same instance, which would try to add an already added fragment.
    if (!dialog.isAdded()) {
      dialog.show(manager, tag);
    }
  }

  /**
   * 关闭对话框
   */
  public static void dismissDialog(CommonDialog dialog) {
    // A null dialog is ignored; the underlying Dialog is cancelled as well when it still exists
    // after dismissing.
    if (dialog != null) {
      if (dialog.isAdded()) {
        dialog.dismissAllowingStateLoss();
      }
      Dialog origin = dialog.getDialog();
      if ( origin!= null) {
        origin.cancel();
      }
    }
  }

  /**
   * These static accessors return whatever listener is stored, possibly null.
   */
  public static ButtonListener getStartListener(CommonDialog dialog) {
    return dialog.startListener;
  }

  public static ButtonListener getMiddleListener(CommonDialog dialog) {
    return dialog.middleListener;
  }

  public static ButtonListener getEndListener(CommonDialog dialog) {
    return dialog.endListener;
  }

}
