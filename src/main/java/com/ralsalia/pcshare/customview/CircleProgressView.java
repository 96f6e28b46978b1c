/*
 * Draws a circular progress ring: a full background circle plus an arc whose sweep is proportional
 * to progress out of 100. The arc starts at one of four positions chosen by the location_start
 * attribute. The constructors read the styled attributes once into two stroke paints, onMeasure
 * forces a square size, and setProgress stores the value and invalidates so onDraw repaints the
 * arc.
 */
package com.ralsalia.pcshare.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.ralsalia.pcshare.R;

public class CircleProgressView extends View {

    public int startLocation;
    public float startAngle;
    public float strokeWidth;

    public int progressColor;
    /**
     * Percent in 0 to 100 as read by onDraw; the default of 50 draws a half ring until setProgress
     * is called.
     */
    public int progress = 50;

    public RectF bounds;
    public Paint bgPaint;
    public Paint progressPaint;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        progressColor = Color.RED;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);

        startLocation = ta.getInt(R.styleable.CircleProgressView_location_start, 1);
        // The default width is 2 dp, converted to pixels by dpToPx.
        strokeWidth = ta.getDimension(R.styleable.CircleProgressView_progress_width, dpToPx(context, 2));
        progressColor = ta.getColor(R.styleable.CircleProgressView_progress_color, ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, null));
        int progressBgColor = ta.getColor(R.styleable.CircleProgressView_progress_bg_color, ResourcesCompat.getColor(context.getResources(), R.color.default_progress_bg_color, null));

        // The TypedArray is recycled once all four values are read, so it must not be read after
        // this point.
        ta.recycle();

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStrokeWidth(strokeWidth);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(progressBgColor);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        // Canvas angles run clockwise from the 3 o'clock position, so 1 starts the arc at 9
        // o'clock, 2 at 12, 3 at 3 and 4 at 6. Any other value leaves startAngle at 0.
        if (startLocation == 1) {
            startAngle = -180;
        } else if (startLocation == 2) {
            startAngle = -90;
        } else if (startLocation == 3) {
            startAngle = 0;
        } else if (startLocation == 4) {
            startAngle = 90;
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 2 dp at density
        // 2.75 gives 5.5 + 0.5 = 6.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The bounds are updated from the current size on each draw. They are inset by half the
        // stroke width so the stroke is not clipped at the view edges.
        if (bounds == null) {
            bounds = new RectF();
        }
        bounds.set(
                    strokeWidth / 2,
                    strokeWidth / 2,
                    getWidth() - strokeWidth / 2,
                    getHeight() - strokeWidth / 2
            );
        canvas.drawArc(bounds, 0, 360, false, bgPaint);
        // Maps percent to degrees; for example, progress 25 gives a 90 degree sweep.
        float sweep = (progress*360f)/100f;
        canvas.drawArc(bounds, startAngle, sweep, false, progressPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Both sides get the smaller of the two spec sizes so the ring stays circular. The spec
        // mode is ignored, so wrap_content gets the full available size.
        int size = Math.min(widthSize, heightSize);
        setMeasuredDimension(size, size);
    }

    public void setOnAnimProgressListener(OnAnimProgressListener listener) {

    }

    public void setProgress(int progress) {
        // invalidate schedules onDraw, which recomputes the sweep from the new value.
        this.progress = progress;
        invalidate();
    }

    public interface OnAnimProgressListener {
    }
}
