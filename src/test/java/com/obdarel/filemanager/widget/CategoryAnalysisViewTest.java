/*
 * Checks how CategoryAnalysisView splits a 400-pixel bar among the sizes given to setData, and
 * that all-zero sizes draw no segment.
 */
package com.obdarel.filemanager.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CategoryAnalysisViewTest {

    private CategoryAnalysisView bar(Long... sizes) {
        CategoryAnalysisView view = new CategoryAnalysisView(RuntimeEnvironment.getApplication());
        view.setData(Arrays.asList(sizes));
        view.layout(0, 0, 400, 20);
        return view;
    }

    @Test
    public void segmentsFollowTheSharesAndAnEmptyVolumeDrawsNone() {
        // The sizes total 400, matching the width, so 100 and 298 map to as many pixels, while the
        // 2 is expected to be raised to 10.
        CategoryAnalysisView shares = bar(100L, 298L, 2L);
        assertEquals(100, shares.getBarWidth(0));
        assertEquals(298, shares.getBarWidth(1));
        // A tiny non-zero share stays visible.
        assertEquals(10, shares.getBarWidth(2));

        CategoryAnalysisView empty = bar(0L, 0L, 0L);
        // Drawing the all-zero bar must finish without error before its first width is read as 0.
        empty.draw(new Canvas(Bitmap.createBitmap(400, 20, Bitmap.Config.ARGB_8888)));
        assertEquals(0, empty.getBarWidth(0));
    }
}
