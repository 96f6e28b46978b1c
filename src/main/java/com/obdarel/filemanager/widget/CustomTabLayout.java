/*
 * A TabLayout whose selected-tab indicator is rebuilt, as an InsetDrawable around a plain
 * GradientDrawable, each time either padding changes. The paddings are kept as start and end, and
 * layout direction maps them to left and right.
 */
package com.obdarel.filemanager.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * A TabLayout whose selection indicator is inset from the tab's start and end.
 */
public class CustomTabLayout extends TabLayout {

    public int indicatorPaddingStart;
    public int indicatorPaddingEnd;

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabIndicatorPaddingStart(int padding) {
        indicatorPaddingStart = padding;
        updateIndicator();
    }

    public void setTabIndicatorPaddingEnd(int padding) {
        indicatorPaddingEnd = padding;
        updateIndicator();
    }

    /**
     * InsetDrawable takes left and right insets, so under RTL the end padding becomes the left
     * inset: start 8 and end 16 give left 16, right 8. Direction is read on each call.
     */
    public void updateIndicator() {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        setSelectedTabIndicator(new InsetDrawable(new GradientDrawable(),
                rtl ? indicatorPaddingEnd : indicatorPaddingStart, 0, rtl ? indicatorPaddingStart : indicatorPaddingEnd, 0));
    }
}
