/*
 * Converts dimensions to pixels and picks a screen orientation. convertDimension is the hub:
 * dpToPixels calls it, and its custom units 8 to 10 scale values against a 720 × 1280 px layout at
 * density 2. The scale factors are computed once and cached in static fields.
 */
package app.filemanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DimensionUtils {
    /**
     * Null until first use and never recomputed, so they keep the screen size seen at the first
     * call, even after rotation.
     */
    public static Float scaleWidth;
    public static Float scaleHeight;

    /**
     * Converts DP to PX.
     */
    public static int dpToPixels(Context ctx, float dipValue) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // The cast truncates rather than rounds: 10 dp at density 2.75 gives 27.5 and then 27.
        return (int) convertDimension(ctx, TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public static float convertDimension(Context ctx, int unit, float dimension, DisplayMetrics metrics) {
        switch (unit) {
            case TypedValue.COMPLEX_UNIT_DIP:
            case TypedValue.COMPLEX_UNIT_SP:
                return TypedValue.applyDimension(unit, dimension, metrics);
            // custom units: 6 px->dp, 7 px->sp, 8/9 scaled by screen height, 10 scaled by screen width
            case 6:
                return dimension / metrics.density;
            case 7:
                return dimension / metrics.scaledDensity;
            case 8:
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension * getScaleHeight(ctx), metrics);
            case 9:
                return dimension * getScaleHeight(ctx);
            case 10:
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension * getScaleWidth(ctx), metrics);
            // Any other unit, including the platform's px, pt, in and mm, gives 0.
            default:
                return 0;
        }
    }

    public static float getDensity(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return metrics.density;
    }

    public static float getScaleHeight(Context ctx) {
        if (scaleHeight == null) {
            // Example: a 1280 px tall screen at density 2 gives 1280 × 2 / (2 × 1280) = 1.0.
            scaleHeight = getScreenHeight(ctx) * 2.0f / (getDensity(ctx) * 1280.0f);
        }
        return scaleHeight;
    }

    public static float getScaleWidth(Context ctx) {
        if (scaleWidth == null) {
            scaleWidth = getScreenWidth(ctx) * 2.0f / (getDensity(ctx) * 720.0f);
        }
        return scaleWidth;
    }

    public static int getScreenHeight(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getScreenWidth(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * @return Returns screen orientation in compliance with the ActivityInfo
     * ref
     */
    public static int getPreferredOrientation(Activity ctx) {
        boolean landscape = CommonUtils.isPortraitFullscreen(ctx);
        return landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }
}
