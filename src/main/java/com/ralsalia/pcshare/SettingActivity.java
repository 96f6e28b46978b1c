/*
 * PC-share settings screen with two controls bound to SharedPrefs. Each control is loaded from its
 * key and saved back on every change.
 */
package com.ralsalia.pcshare;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import app.core.util.SharedPrefs;

/**
 * PC-share settings: the name the PC shows for this phone (/loadPhoneInfo) and whether the screen
 * asks to unlock first.
 */
public class SettingActivity extends BaseActivity {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_pcshare_setting;
    }

    @Override
    public int getTitleResId() {
        return R.string.setting;
    }

    @Override
    public int getNavIconResId() {
        return R.drawable.ic_arrow_back_black;
    }

    /**
     * 0 leaves the base toolbar's action icon unset and without a listener.
     */
    @Override
    public int getToolbarActionResId() {
        return 0;
    }

    @Override
    public int getMenuResId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already inflated the settings layout into the base one, so the
        // lookups below find its views.
        super.onCreate(savedInstanceState);
        final SharedPrefs prefs = SharedPrefs.getInstance(this);
        EditText nickName = findViewById(R.id.pcshare_setting_nick_name);
        // The text is set before the watcher is added, so loading the saved name does not write it
        // straight back.
        nickName.setText((String) prefs.getValue("nick_name", ""));
        nickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved after each edit, keystroke by keystroke; an emptied field stores an empty
                // string.
                prefs.putValue("nick_name", s.toString());
            }
        });
        Switch fingerprint = findViewById(R.id.pcshare_setting_fingerprint);
        // True is the default when nothing is stored. As with the name, the state is set before
        // the listener is added, so loading writes nothing.
        fingerprint.setChecked((Boolean) prefs.getValue("fingerprint_state", true));
        fingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putValue("fingerprint_state", isChecked);
            }
        });
    }
}
