/*
 * Draws a filled circle in the color given to setCircleColor, centered in the view and sized to
 * its shorter side.
 */
package com.obdarel.filemanager.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    public Paint paint;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the paint that onDraw uses, so it must be called before the first draw.
     */
    public void setCircleColor(int color) {
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(5);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centreX = getWidth();
        int centreY = getHeight();
        // E.g. a 20x30 view gives radius 10 centered at (10, 15).
        int radius = Math.min(centreX, centreY) / 2;
        canvas.drawCircle(centreX / 2, centreY / 2, radius, paint);

    }
}
