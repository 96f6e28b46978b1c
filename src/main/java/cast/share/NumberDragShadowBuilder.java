/*
 * Draws a drag shadow for a multi-item drag: a square tile holding a scaled snapshot of the
 * dragged view on a colored background, with a count badge in the top-right corner. The
 * constructor converts fixed dp sizes to pixels from the display density. onProvideShadowMetrics
 * reports the square size and centers the touch point, and onDrawShadow then paints into that
 * square.
 */
package cast.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.tcl.mirrorsource.lib.R;

public class NumberDragShadowBuilder extends View.DragShadowBuilder {

    public View view;
    public int count;

    public int shadowWidth;
    public int padding;
    public int offset;
    public int backgroundColor;
    public int badgeHeight;
    public int wideBadgeWidth;
    public int textSize;

    public float density;

    /**
     * Context.getColor requires API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public NumberDragShadowBuilder(View view, int count) {
        Context context = view.getContext();
        this.view = view;
        this.count = count;

        density = context.getResources().getDisplayMetrics().density;

        // Each dp size is rounded to the nearest pixel by adding 0.5 before truncating; at density
        // 2 this gives a 208 px tile, padding 16, offset 8, badge height 48 and wide badge 64.
        this.shadowWidth = (int) (104.0f * density + 0.5f);
        this.padding = (int) (8.0f * density + 0.5f);
        this.backgroundColor = context.getColor(R.color.drag_shadow_bg_color);
        this.offset = (int) (4.0f * density + 0.5f);
        this.badgeHeight = (int) (24.0f * density + 0.5f);
        this.wideBadgeWidth = (int) (32.0f * density + 0.5f);
        this.textSize = (int) (14.0f * density + 0.5f);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(shadowWidth, shadowWidth);
        outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        Paint backPaint = new Paint();
        backPaint.setAntiAlias(true);
        backPaint.setColor(backgroundColor);
        // The background is inset by padding at the top and right, leaving a strip that the badge
        // overlaps; at density 2 it spans (0,16) to (192,208).
        Rect bgRect = new Rect(0, padding, shadowWidth - padding, shadowWidth);
        canvas.drawRect(bgRect, backPaint);

        // The view is rendered at its own size, then scaled into a rectangle inset a further
        // offset on each side, (8,24) to (184,200) at density 2.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cCanvas = new Canvas(bitmap);
        view.draw(cCanvas);
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect(offset, padding + offset, shadowWidth - (padding + offset), shadowWidth - offset);

        canvas.drawBitmap(bitmap, src, dst, backPaint);

        int texX;
        // The text baseline sits 7dp above the badge bottom: 48 minus 14 gives 34 at density 2.
        int texY = badgeHeight - (int) (7.0f * density + 0.5f);
        int badgeWidth;

        // Single digits use a square badge, while two digits and the 99+ label use the wider one,
        // with the three-character label starting 4dp further left. At density 2, count 5 starts
        // at x 176, count 42 at 160 and count 150 at 152.
        if (count < 10) {
            texX = shadowWidth - badgeHeight + (int) (8.0f * density + 0.5f);
            badgeWidth = badgeHeight;
        } else if (count > 99) {
            texX = shadowWidth - wideBadgeWidth + (int) (4.0f * density + 0.5f);
            badgeWidth = wideBadgeWidth;
        } else {
            texX = shadowWidth - wideBadgeWidth + (int) (8.0f * density + 0.5f);
            badgeWidth = wideBadgeWidth;
        }

        // The badge drawable is rasterized at badge size, then drawn flush with the top-right
        // corner.
        Drawable drawable = view.getContext().getDrawable(R.drawable.drag_shadow_num_bg);
        drawable.setBounds(0, 0, badgeWidth, badgeHeight);
        Bitmap numBitmap = Bitmap.createBitmap(badgeWidth, badgeHeight, Bitmap.Config.ARGB_8888);
        Canvas numCanvas = new Canvas(numBitmap);
        drawable.draw(numCanvas);

        src = new Rect(0, 0, numBitmap.getWidth(), numBitmap.getHeight());
        dst = new Rect(shadowWidth - badgeWidth, 0, shadowWidth, badgeHeight);
        canvas.drawBitmap(numBitmap, src, dst, backPaint);

        backPaint.setTextSize(textSize);
        backPaint.setColor(Color.WHITE);
        // Counts above 99 are capped to the label 99+.
        String text = count > 99 ? "99+" : ("" + count);
        canvas.drawText(text, texX, texY, backPaint);
    }
}
