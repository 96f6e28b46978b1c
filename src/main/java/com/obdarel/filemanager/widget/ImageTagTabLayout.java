/*
 * A CustomTabLayout that adds nothing, so its indicator insets behave as the base class's do.
 */
package com.obdarel.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The Pictures/Albums tabs: a CustomTabLayout.
 */
public class ImageTagTabLayout extends CustomTabLayout {

    public ImageTagTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
