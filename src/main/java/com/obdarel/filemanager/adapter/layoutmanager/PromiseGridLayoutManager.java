package com.obdarel.filemanager.adapter.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The grid layout manager of the file, picture and album grids.
 */
public class PromiseGridLayoutManager extends GridLayoutManager {

    public PromiseGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
