/*
 * Draws a horizontal stacked bar in which each entry of sizes becomes a segment whose width is its
 * share of the view width, colored by ResourceIds.ids at the same index. setData stores the list,
 * and onDraw walks it left to right. After each segment the canvas is translated by that segment's
 * width, so every segment is drawn starting from x = 0.
 */
package com.obdarel.filemanager.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.constants.ResourceIds;

import com.ralsalia.ui.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CategoryAnalysisView extends View {

    public Paint fillPaint;
    public Context context;
    public List<Long> sizes = new ArrayList<>();
    public Paint separatorPaint;
    /**
     * The pattern "0" formats with no fraction digits, which lets getBarWidth parse the result
     * straight back as an int.
     */
    public DecimalFormat decimalFormat = new DecimalFormat("0");

    public CategoryAnalysisView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public CategoryAnalysisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    public CategoryAnalysisView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaints();
    }

    private long getTotalSize() {
        long size = 0;
        for (int i = 0; i < sizes.size(); i++) {
            size += sizes.get(i);
        }
        return size;
    }

    public int getBarWidth(int index) {
        // An empty volume (total 0) draws no segment.
        if (getTotalSize() == 0) {
            return 0;
        }
        // The product is taken in double before dividing; e.g. sizes [30, 70] on a 200px view give
        // floor(30*200/100) = 60 and 140.
        double ret = Integer.parseInt(decimalFormat.format(Math.floor((double) sizes.get(index).longValue() * getWidth() / getTotalSize())));
        // A nonzero size whose share floors below 10px is widened to 10px so tiny categories stay
        // visible; e.g. 1 of 1000 bytes on 300px floors to 0, then becomes 10.
        if ((ret > 0 && ret < 10) || (ret == 0 && sizes.get(index) != 0)){
            ret = 10;
        }
        return Integer.parseInt(decimalFormat.format(Math.floor(ret)));
    }

    public final void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        separatorPaint = new Paint();
        separatorPaint.setStyle(Paint.Style.FILL);
        separatorPaint.setColor(ContextCompat.getColor(context,
                R.color.tct_stander_bg_basic));
        separatorPaint.setAntiAlias(true);
    }

    /**
     * True when one entry equals the whole total, meaning every other entry is zero; with a total
     * of 0 any zero entry also matches.
     */
    public boolean isFullBar(int index) {
        return sizes.get(index) == getTotalSize();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < sizes.size(); i++) {
            fillPaint.setColor(ContextCompat.getColor(context, ResourceIds.ids[i]));
            // A segment holding the whole total is drawn alone with rounded corners, and the loop
            // stops because every later entry is zero.
            if (isFullBar(i)) {
                canvas.drawRoundRect(0, 0, getBarWidth(i), getHeight(), 15, 15, fillPaint);
                break;
            }
            if (i == 0) {
                canvas.drawRect(0, 0, getBarWidth(i), getHeight(), fillPaint);
                // A 3px strip in the separator color covers the segment's right edge to split it
                // from the next; the last segment gets none.
                canvas.drawRect(getBarWidth(i) - 3, 0, getBarWidth(i), getHeight(), separatorPaint);
            } else if (i == sizes.size() - 1) {
                canvas.drawRect(0, 0, getBarWidth(i), getHeight(), fillPaint);
            } else {
                canvas.drawRect(0, 0, getBarWidth(i), getHeight(), fillPaint);
                canvas.drawRect(getBarWidth(i) - 3, 0, getBarWidth(i), getHeight(), separatorPaint);
            }
            // Shifting the canvas makes the next segment start where this one ended.
            canvas.translate(getBarWidth(i), 0);
        }
    }

    /**
     * A null list is ignored and the previous data kept; the list is stored by reference, so later
     * changes by the caller show on the next draw.
     */
    public void setData(List<Long> sizes) {
        if (sizes != null) {
            this.sizes = sizes;
        }
    }
}
