package com.obdarel.filemanager.adapter.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The linear layout manager of the file lists and the path bar.
 */
public class PromiseLayoutManager extends LinearLayoutManager {

    public PromiseLayoutManager(Context context) {
        super(context);
    }

    public PromiseLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
