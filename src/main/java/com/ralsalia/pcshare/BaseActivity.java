/*
 * Base of the PC-share screens. onCreate sets a shared layout, inflates the subclass's layout into
 * its content container, then fills the toolbar from the subclass's resource getters. A tap on the
 * navigation icon calls onBackPressed, and a tap on the action icon calls showSettingsMenu, which
 * subclasses override.
 */
package com.ralsalia.pcshare;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.dialog.CommonDialog;

/**
 * PC-share screens: a toolbar (title, back icon, an action icon that opens the settings menu)
 * above the screen's own layout.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Every getter is read inside super.onCreate, so its answer cannot depend on anything a
     * subclass sets later in its own onCreate.
     */
    public abstract int getLayoutResId();

    public abstract int getTitleResId();

    public abstract int getNavIconResId();

    /** 0 for none. */
    public abstract int getToolbarActionResId();

    /** 0 for none. */
    public abstract int getMenuResId();

    public void onPostCreateExtra(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pcshare_base_layout);
        ViewGroup content = findViewById(R.id.pcshare_content);
        // attachToRoot is true, so the inflated views become children of the content container,
        // and findViewById finds them once this returns.
        LayoutInflater.from(this).inflate(getLayoutResId(), content, true);
        Toolbar toolbar = findViewById(R.id.pcshare_toolbar);
        toolbar.setTitle(getTitleResId());
        toolbar.setNavigationIcon(getNavIconResId());
        // After setSupportActionBar, which gives the navigation button a listener of its own.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageView action = findViewById(R.id.pcshare_toolbar_action);
        // With 0, the icon keeps the visibility the base layout gives it and gets no listener.
        if (getToolbarActionResId() != 0) {
            action.setImageResource(getToolbarActionResId());
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingsMenu(v);
                }
            });
        }
    }

    /** The toolbar's action icon was tapped. */
    public void showSettingsMenu(View anchor) {
    }

    public void showDialogFragment(CommonDialog dialog, String tag) {
        CommonDialog.showIfNotAdded(dialog, getSupportFragmentManager(), tag);
    }

    /**
     * The intent is explicit, so the given class is started directly.
     */
    public void openActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }
}
