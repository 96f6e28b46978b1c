/*
 * Runs a name editor on top of BaseDialog in three modes: rename (type 16), create folder (type 4)
 * and compress for any other type. configureMode sets the title, button labels and hint.
 * onCreateView loads the starting text, selects its base name and attaches NameTextWatcher. The
 * watcher caps the name at maxBytes UTF-8 bytes, updates inputText, reruns validateInput to enable
 * or disable the end button, and flags new hidden names. Each bottom button reports inputText,
 * hasNameChanged and hiddenFlag to its registered listener and closes the dialog, while outside
 * touches are tracked so onDismiss can hide the keyboard.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import app.filemanager.util.CommonUtils;
import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.ToastHelper;

import com.tcl.tct.filemanager.R;

import java.nio.charset.StandardCharsets;

public class EditDialog extends BaseDialog implements View.OnTouchListener {
    /**
     * The start button calls this listener with which = 1. cancelListener is called by the end
     * button with which = 3.
     */
    public ConfirmListener confirmListener;
    public ConfirmListener cancelListener;
    // text to be typed
    public String inputText;
    // original text
    public String originalText = "";

    /**
     * Together with touchedOutside, this decides in onDismiss whether the soft keyboard is toggled
     * off. Only onTouch changes either flag.
     */
    public boolean keyboardShowing = true;
    public boolean touchedOutside;
    /**
     * True while the typed name starts with a dot and the original name did not. It is recomputed
     * on each text change.
     */
    public boolean hiddenFlag = false;
    public String hintText;
    @StringRes
    public int hintResId = 0;
    /**
     * Upper bound on the UTF-8 byte length of the typed name. It is handed to NameTextWatcher when
     * the watcher is attached.
     */
    public int maxBytes = 250;

    public interface ConfirmListener {
        void onConfirm(int which, int type, String filename, boolean hasChanged, boolean isHidden);
    }

    @Override
    public BaseDialog setOperationType(int type) {
        configureMode(type);
        return this;
    }

    /**
     * Add touch listener to detect touch out of this dialog.
     */
    @Override
    public void adjustWindow(Dialog dialog) {
        super.adjustWindow(dialog);
        getDialog().getWindow().getDecorView().setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!isInsideView(rootView, event)) {
                Logger.info("EditDialog decorView onTouch!");
                touchedOutside = true;
                // Check keyboard shown or not when layout changed with 1/3 rule
                int[] location = new int[2];
                rootView.getLocationOnScreen(location);
                // If the gap between the dialog's bottom edge and the screen bottom is under a
                // third of the screen height, the keyboard is taken as hidden. On a 2400 px screen
                // the threshold is 800: a bottom at 2000 leaves 400, giving false, and a bottom at
                // 1400 leaves 1000, giving true.
                int h = location[1] + rootView.getHeight();
                int screenHeight = CommonUtils.getScreenHeight(getContext());
                if ((screenHeight - h) < (screenHeight / 3)) {
                    keyboardShowing = false;
                } else {
                    keyboardShowing = true;
                }
                Logger.info("EditDialog.onLayoutChange keyboard isShowing: " + keyboardShowing);
            }
        }
        // Returning false leaves the event unconsumed, so normal touch handling still runs.
        return false;
    }

    /**
     * Compares the event coordinates with the view's on-screen rectangle. Points exactly on an
     * edge count as inside.
     */
    public final boolean isInsideView(View v, MotionEvent event) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        if (event.getX() < left || event.getX() > left + v.getWidth() || event.getY() < top
                || event.getY() > top + v.getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Only rename can report a change. Both names are normalized and compared in both directions,
     * so null on just one side still counts as changed. Original null with typed "a" fails the
     * first test and passes the second, while both null gives false.
     */
    public final boolean hasNameChanged() {
        // 16: rename
        if (operationType == 16) {
            String originName = FileUtils.normalizeName(originalText);
            String editName = FileUtils.normalizeName(inputText);
            if (originName != null && !originName.equals(editName)) {
                return true;
            }
            if (editName != null && !editName.equals(originName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the trimmed, newline-free text holds one of / \ : * ? " < > |, and it
     * shows a toast in that case. It also sets the end button's state: disabled for empty text, a
     * forbidden character or a lone dot, and enabled otherwise.
     */
    public final boolean validateInput() {
        boolean isNotValid = false;
        if (!TextUtils.isEmpty(inputText)) {
            String trimedText = inputText.toString().trim().replace("\n", "");
            if (trimedText.matches(".*[/\\\\:*?\"<>|].*")) {
                isNotValid = true;
                endButton.setEnabled(false);
                if (getContext() != null) {
                    endButton.setTextColor(ContextCompat.getColor(getContext(), com.ralsalia.ui.R.color.tct_stander_text_disabled));
                }
                ToastHelper.getInstance().showResource(R.string.invalid_char_prompt);
            } else if (trimedText.equals(".")) {
                isNotValid = false;
                endButton.setEnabled(false);
                if (getContext() != null) {
                    endButton.setTextColor(ContextCompat.getColor(getContext(), com.ralsalia.ui.R.color.tct_stander_text_disabled));
                }
            } else {
                endButton.setEnabled(true);
                if (getContext() != null) {
                    endButton.setTextColor(ContextCompat.getColor(getContext(), R.color.base_color));
                }
            }
        } else {
            endButton.setEnabled(false);
            if (getContext() != null) {
                endButton.setTextColor(ContextCompat.getColor(getContext(), com.ralsalia.ui.R.color.tct_stander_text_disabled));
            }
        }
        return isNotValid;
    }

    /**
     * Only 1 and 3 are stored. Any other value leaves both listeners unchanged.
     */
    public EditDialog setListener(int which, ConfirmListener listener) {
        switch (which) {
            case 1:
                confirmListener = listener;
                break;
            case 3:
                cancelListener = listener;
                break;
        }
        return this;
    }

    public class NameTextWatcher implements TextWatcher {
        public int maxBytes = 0;

        public NameTextWatcher(int bytes) {
            this.maxBytes = bytes;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Editable numberText = editText.getText();
            String editNumberText = numberText.toString();

            // limit the input size and display limit prompt
            if (editNumberText.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
                ToastHelper.getInstance().showResource(R.string.file_name_too_long);
                // When trimming, the original name's extension is kept at the end. With maxBytes
                // 250 and original "a.txt", the text is cut to 250 - 4 = 246 bytes and ".txt" is
                // appended. setText runs this watcher again on the shortened text, and the cursor
                // is placed just before the extension.
                String fileExtension = FileUtils.getExtension(originalText);
                if (TextUtils.isEmpty(fileExtension)) {
                    fileExtension = "";
                } else {
                    fileExtension = "." + fileExtension;
                }
                String beforeCurPos = CommonUtils.truncateUtf8(editNumberText,
                        maxBytes - fileExtension.getBytes(StandardCharsets.UTF_8).length);
                String newText = beforeCurPos + fileExtension;
                editText.setText(newText);
                numberText = editText.getText();
                Selection.setSelection(numberText, numberText.length() - fileExtension.length());
            }
            // inputText mirrors the trimmed field after any truncation, so the buttons report what
            // is shown.
            inputText = numberText.toString().trim();

            // hiddenFlag is cleared first. It is set again only when validateInput finds no
            // forbidden character, the text starts with a dot and the original did not. The
            // validateInput call also refreshes the end button on each change.
            hiddenFlag = false;
            if (!validateInput() && numberText != null && numberText.length() > 0 && numberText.charAt(0) == '.') {
                if (!originalText.startsWith(".")) {
                    hiddenFlag = true;
                    if (numberText.length() > 1 && numberText.charAt(1) == '.') {
                        // no hidden file hint for names starting with ..
                    } else {
                        // With a dotted original, the toast shows only if the typed text has a dot
                        // after position 0. For original "a.txt", typing ".txt" gives last dot 0
                        // and no toast, while ".a.txt" gives last dot 2 and a toast.
                        if (originalText.contains(".")) {
                            if (inputText.lastIndexOf(".") != 0) {
                                ToastHelper.getInstance().showResource(R.string.create_hidden_file);
                            }
                        } else {
                            ToastHelper.getInstance().showResource(R.string.create_hidden_file);
                        }
                    }
                }
            }
        }
    }

    public final void addNameWatcher() {
        editText.addTextChangedListener(new NameTextWatcher(maxBytes));
    }

    /**
     * Set initial text to start with.
     */
    public EditDialog setInitialText(String text) {
        // Sets both the editable text and the reference name used by hasNameChanged and by the
        // extension and hidden-name checks.
        inputText = text;
        originalText = text;
        return this;
    }

    /**
     * Calls the base setOperationType directly, because this class's override calls back into
     * configureMode. Rename has no hint. Create folder gets the default folder name hint and
     * clears inputText, so a later setInitialText would refill it. Every other type gets the
     * compress title with the archives hint.
     */
    public EditDialog configureMode(int type) {
        super.setOperationType(type);
        int editTitle;
        int okText;
        hintResId = R.string.category_archives;
        // 16: rename, 4: create new folder
        if (operationType == 16) {
            editTitle = R.string.rename;
            hintResId = 0;
            okText = R.string.rename;
        } else if (operationType == 4) {
            editTitle = R.string.create_new_folder;
            hintResId = R.string.default_folder_name;
            okText = R.string.create_folder;
            inputText = "";
        } else {
            editTitle = R.string.compress;
            okText = R.string.ok;
        }
        setTitleRes(editTitle);
        setStartTextRes(R.string.cancel);
        setEndTextRes(okText);
        setHintRes(hintResId);
        return this;
    }

    public EditDialog setHintRes(@StringRes int hintResId) {
        this.hintResId = hintResId;
        return this;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null) {
            // Once the dialog exists, this focuses the field, asks for the keyboard after a delay
            // and sets the window's soft input state to visible.
            editText.requestFocus();
            if (getContext() != null) {
                CommonUtils.showKeyboardDelayed(getContext(), editText);
            }
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Keys match onSaveInstanceState. The hint string defaults to empty, which lets
            // hintResId take over in onCreateView.
            hintText = savedInstanceState.getString("fm:hn", "");
            this.hintResId = savedInstanceState.getInt("fm:hnRd", 0);
            this.inputText = savedInstanceState.getString("fm:edv");
            this.originalText = savedInstanceState.getString("fm:orv");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        messageView.setVisibility(View.GONE);
        editText.setVisibility(View.VISIBLE);
        // An explicit hint string wins over hintResId, and 0 means no hint.
        if (!TextUtils.isEmpty(hintText)) {
            editText.setHint(hintText);
        } else if (hintResId != 0) {
            editText.setHint(hintResId);
        }

        // The watcher is attached before the initial text is set, so setText below already runs it
        // and fills inputText and hiddenFlag.
        addNameWatcher();

        // prepare the text
        if (!TextUtils.isEmpty(inputText)) {
            editText.setText(inputText);
            Editable etext = editText.getText();
            editText.requestFocus();
            // Selects from the start through as many characters as FileUtils.getBaseName returns
            // for the text.
            Selection.setSelection(etext, 0, FileUtils.getBaseName(inputText).length());
        }
        
        // Sets the end button state even when no text was loaded, so an empty create-folder name
        // starts disabled.
        validateInput();

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onConfirm(1, operationType, inputText, hasNameChanged(), hiddenFlag);
                }
                if (getContext() != null) {
                    CommonUtils.hideKeyboard(getContext(), editText);
                }
                if (getDialog() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
                dismiss();
            }
        });

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onConfirm(3, operationType, inputText, hasNameChanged(), hiddenFlag);
                }
                if (getContext() != null) {
                    CommonUtils.hideKeyboard(getContext(), editText);
                }
                if (getDialog() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The keyboard is toggled off only when the last outside tap found the dialog raised
        // enough to imply a visible keyboard.
        if (getContext() != null && keyboardShowing == true && touchedOutside == true) {
            InputMethodManager systemService = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            systemService.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (getDialog() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fm:hn", hintText);
        outState.putInt("fm:hnRd", hintResId);
        outState.putString("fm:edv", inputText);
        outState.putString("fm:orv", originalText);
    }
}
