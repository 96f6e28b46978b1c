/*
 * Root layout of the main screen that turns a two-finger upward swipe into a launch of a
 * private-space activity, and shows a guide for that gesture. onInterceptTouchEvent claims the
 * gesture when two pointers touch below bottomLimit. onTouchEvent then feeds moves to
 * handleTwoFingerMove, which scrolls this layout up and fades in a window overlay. The pointer-up
 * goes to handleTwoFingerUp, which launches the activity if the pull reached swipeDistance and
 * removes the overlay. Screen sizes, whether the activity resolves, touch exploration and the
 * guide-seen flag are read once in the constructors.
 */
package com.obdarel.filemanager.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.filemanager.util.CommonUtils;
import app.filemanager.util.DataHubReporter;
import app.filemanager.util.Logger;

import com.tcl.tct.filemanager.R;

public class MainConstraintLayout extends ConstraintLayout {

    /**
     * Set by the intercept path on two pointers or on a horizontal move past touch slop;
     * onTouchEvent handles the gesture only while it is true.
     */
    public boolean swiping = false;
    public float downX;
    public float downY;
    public float swipeDistance;
    public float swipeThreshold;
    public int halfScreenHeight;
    public float currentPull;
    public boolean overlayShown = false;
    public boolean privateSpaceAvailable = false;

    public View overlayView;

    public boolean guideShown = false;
    public boolean scrollEnabled = true;
    public boolean arrowAtBottom = false;
    public boolean touchExplorationEnabled;
    public AccessibilityManager accessibilityManager;
    /**
     * Raw screen y above which touches are left alone; 0 means not yet computed, and the first
     * intercepted event fills it in.
     */
    public int bottomLimit;
    public boolean guideShowing = false;
    public ImageView arrowView;
    public OnGuideViewRemoveListener guideRemoveListener;

    public interface OnGuideViewRemoveListener {
        void onGuideViewRemoved();
    }

    public MainConstraintLayout(Context context) {
        super(context);
        getDisplayParams();
    }

    public MainConstraintLayout(Context context,
            @Nullable
            AttributeSet attrs) {
        super(context, attrs);
        getDisplayParams();
    }

    public MainConstraintLayout(Context context,
            @Nullable
            AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getDisplayParams();
    }

    private void getDisplayParams() {
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the sizes stay 0 and privateSpaceAvailable stays false, so the
        // gesture is never intercepted.
        if (wm == null) {
            return;
        }
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // E.g. a 2400px-tall display gives halfScreenHeight 1200, swipeDistance 600 (the pull that
        // opens the activity) and swipeThreshold 300 (the pull that dismisses the guide).
        halfScreenHeight = size.y / 2;
        swipeDistance = halfScreenHeight / 2.0f;
        swipeThreshold = swipeDistance / 2.0f;
        ResolveInfo resolveInfo = getContext().getPackageManager().resolveActivity(getPrivateSpaceIntent(),
                PackageManager.MATCH_ALL);
        // The gesture and guide are enabled only when some activity answers the private-space
        // intent.
        privateSpaceAvailable = resolveInfo != null;
        accessibilityManager = (AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        guideShown = getContext().getSharedPreferences("private_space_view", Context.MODE_PRIVATE)
                .getBoolean("guide_view_show", false);
        // Read once here; showGuideIfNeeded uses this snapshot to skip the visual guide while
        // touch exploration is on.
        touchExplorationEnabled = accessibilityManager.isTouchExplorationEnabled();
    }

    private Intent getPrivateSpaceIntent() {
        Intent privateIntent = new Intent("com.ralsalia.privatespace.intent.action.main");
        privateIntent.addCategory("android.intent.category.DEFAULT");
        return privateIntent;
    }

    public final void showOverlay() {
        if (overlayShown) {
            return;
        }
        // Set before the add so that the repeated calls from each move event add the overlay
        // window only once.
        overlayShown = true;
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.BOTTOM;
        // The overlay window sits at the screen bottom, swipeDistance tall, and is not focusable,
        // so it does not take key focus from the activity.
        params.height = (int)swipeDistance;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;

        overlayView = createOverlayView();
        if (wm != null) {
            wm.addView(overlayView, params);
        }
        // Starts pushed fully out of view downward; updateOverlayAlpha scrolls it back up as the
        // pull grows.
        overlayView.scrollTo(0, -(int)swipeDistance);
    }

    public final View createOverlayView() {
        // Inflated against this layout only to get its layout params; attachToRoot false leaves it
        // unparented so the window manager can add it.
        return LayoutInflater.from(getContext()).inflate(R.layout.view_private_space, this, false);
    }

    public final void handleTwoFingerMove(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float curY = event.getRawY();
            // Positive when the fingers moved up from the start point; downward moves are ignored.
            currentPull = downY - curY;
            if (currentPull > 0) {
                // Clamped so the layout never scrolls further than swipeDistance.
                if (currentPull > swipeDistance) {
                    currentPull = swipeDistance;
                }
                scrollTo(0, (int)currentPull);
                // Past swipeThreshold, maybeDismissGuide hides the guide if it has not been marked
                // seen.
                if (currentPull >= swipeThreshold) {
                    maybeDismissGuide();
                }

                updateOverlayAlpha((int)currentPull);
            }
        }
    }

    public final void handleTwoFingerUp(MotionEvent event) {
        boolean jumpToPrivacy = false;
        swiping = false;
        if (event.getPointerCount() == 2) {
            float endY = event.getRawY();
            // Opens only if the release point is at least swipeDistance above the start; e.g. with
            // swipeDistance 600, a start at y 1800 and a release at 1150 pull 650 and open it.
            if (downY - endY >= swipeDistance) {
                Intent intent = getPrivateSpaceIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If the report or the launch throws, the error is logged and jumpToPrivacy stays
                // false, so the overlay is also cleared below as for a short swipe.
                try {
                    DataHubReporter.getInstance(getContext()).recordTransferEvent(1, "FM_Swipe_To_Private_Space");
                    getContext().startActivity(intent);
                    jumpToPrivacy = true;
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                scrollTo(0, 0);
                if (overlayView != null) {
                    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.removeViewImmediate(overlayView);
                        overlayShown = false;
                    }
                }
            }
            // Any two-pointer release ends the guide and records it as seen.
            hideGuide();
        }
        // Short or failed swipes fall back to removeOverlay and reset the scroll.
        if (!jumpToPrivacy) {
            removeOverlay();
            scrollTo(0, 0);
        }
    }

    public boolean isGuideShowing() {
        return guideShowing;
    }

    public final void maybeDismissGuide() {
        if (!guideShown) {
            hideGuide();
        }
    }

    public void showGuide() {
        guideShowing = true;
        // Removing any guide views first keeps repeated calls from stacking copies.
        removeView(findViewById(R.id.guide_view_gauze));
        removeView(findViewById(R.id.guide_view));
        View guideGauze = LayoutInflater.from(getContext())
                .inflate(R.layout.private_space_guide_main_gauze, this, false);
        addView(guideGauze, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Setting even a null click listener makes the view clickable, so the full-screen gauze
        // swallows taps meant for the views beneath it.
        guideGauze.setOnClickListener(null);
        View guideView = LayoutInflater.from(getContext()).inflate(R.layout.private_space_guide_view, this, false);
        addView(guideView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        guideView.findViewById(R.id.guide_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideGuide();
            }
        });
        // Focus goes to the guide text rather than its container, so accessibility services start
        // on the text.
        guideView.findViewById(R.id.guide_text).setFocusable(true);
        guideView.findViewById(R.id.guide_text).requestFocus();
        guideView.findViewById(R.id.guide_view).setFocusable(false);
        guideView.findViewById(R.id.guide_text).setOnClickListener(null);
        setContentDescription(
                getContext().getResources().getString(R.string.private_space_guide_text));
        guideGauze.setContentDescription(
                getContext().getResources().getString(R.string.private_space_guide_text));
        arrowView = guideView.findViewById(R.id.guide_arrow);
    }

    /**
     * Marks the guide seen in memory and in shared preferences before notifying the listener, so
     * later showGuideIfNeeded calls return false.
     */
    public final void hideGuide() {
        guideShowing = false;
        guideShown = true;
        removeView(findViewById(R.id.guide_view_gauze));
        removeView(findViewById(R.id.guide_view));
        getContext().getSharedPreferences("private_space_view", Context.MODE_PRIVATE)
                .edit().putBoolean("guide_view_show", true).apply();
        if (guideRemoveListener != null) {
            guideRemoveListener.onGuideViewRemoved();
        }
    }

    /**
     * Clears the state even when the view was never attached, so a later showOverlay can add a new
     * one.
     */
    public void removeOverlay() {
        if (overlayShown && overlayView != null) {
            overlayShown = false;
            if (overlayView.isAttachedToWindow()) {
                WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    wm.removeViewImmediate(overlayView);
                }
                scrollTo(0, 0);
            }
            overlayView = null;
        }
    }

    /**
     * Only the top margin is applied here; arrowAtBottom feeds the bottomLimit choice in
     * onInterceptTouchEvent, which is made once, on the first event.
     */
    public void updateArrowPosition(boolean arrowAtBottom, int arrowTopMarginInDp) {
        this.arrowAtBottom = arrowAtBottom;
        if (arrowView != null) {
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams)arrowView.getLayoutParams();
            layoutParams.topMargin = CommonUtils.dpToPx(getContext(), arrowTopMarginInDp);
            arrowView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns true only when it adds the guide: the private-space activity resolves, the guide is
     * not marked seen and touch exploration is off. Unlike showGuide, it does not remove existing
     * guide views first.
     */
    public boolean showGuideIfNeeded() {
        if (guideShown || !privateSpaceAvailable) {
            return false;
        }
        if (touchExplorationEnabled) {
            return false;
        }
        // Set in memory at once so a second call in the same session does nothing; it reaches
        // shared preferences only when hideGuide runs.
        guideShown = true;
        guideShowing = true;
        View guideGauze = LayoutInflater.from(getContext())
                .inflate(R.layout.private_space_guide_main_gauze, this, false);
        addView(guideGauze, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        guideGauze.setOnClickListener(null);
        View guideView = LayoutInflater.from(getContext()).inflate(R.layout.private_space_guide_view, this, false);
        addView(guideView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        arrowView = guideView.findViewById(R.id.guide_arrow);
        guideView.findViewById(R.id.guide_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideGuide();
            }
        });
        guideView.findViewById(R.id.guide_text).setFocusable(true);
        guideView.findViewById(R.id.guide_text).requestFocus();
        guideView.findViewById(R.id.guide_view).setFocusable(false);
        guideView.findViewById(R.id.guide_text).setOnClickListener(null);
        guideGauze.setContentDescription(
                getContext().getResources().getString(R.string.private_space_guide_text));
        return true;
    }

    public final void updateOverlayAlpha(int pull) {
        // Pulls under 10px neither add nor fade the overlay; e.g. with swipeDistance 600, a 300px
        // pull gives alpha 0.5 and scrolls the overlay to -300, half risen.
        if (pull >= 10) {
            showOverlay();
            if (overlayView != null) {
                overlayView.setAlpha(pull / swipeDistance);
                overlayView.scrollTo(0, (int)(pull - swipeDistance));
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Computed once from main_layout's height at the first event; e.g. in portrait with the
        // arrow on top, a 2400px screen, a 2000px main_layout and a 100px dimension give 2400 -
        // 2000 + 100 = 500.
        if (bottomLimit == 0) {
            if (arrowAtBottom || !CommonUtils.isPortrait(getContext())) {
                bottomLimit =
                        (int)(halfScreenHeight - findViewById(R.id.main_layout).getHeight() +
                                getContext().getResources().getDimension(R.dimen.main_private_space_fli_height));
            } else {
                bottomLimit = (int)(halfScreenHeight * 2
                        - findViewById(R.id.main_layout).getHeight() +
                        getContext().getResources().getDimension(
                                R.dimen.main_private_space_fli_height));
            }
        }
        // Touches above bottomLimit pass through to children untouched.
        if (event.getRawY() < bottomLimit) {
            return false;
        }
        if (!privateSpaceAvailable) {
            return false;
        }
        // Two pointers below the limit claim the gesture, and the first pointer's raw y becomes
        // the swipe's start point.
        if (event.getPointerCount() == 2) {
            downY = event.getRawY();
            swiping = true;
            return true;
        }
        // Single-finger events are only watched, never claimed; a horizontal move past touch slop
        // sets swiping, but this method still returns false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getRawY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float diffX = Math.abs(downX - moveX);
                if (diffX >= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    swiping = true;
                    break;
                }
                swiping = false;
                break;
            case MotionEvent.ACTION_UP:
                swiping = false;
                break;
            default:
                break;
        }

        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture is consumed only while swiping and scrolling are enabled;
        // setScrollEnable(false) hands every touch to the default handling.
        if (privateSpaceAvailable && swiping && scrollEnabled) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    handleTwoFingerMove(event);
                    break;
                // ACTION_POINTER_UP arrives while the lifting finger is still counted, so the
                // pointer count still reads 2, which handleTwoFingerUp checks.
                case MotionEvent.ACTION_POINTER_UP:
                    handleTwoFingerUp(event);
                    break;
                default:
                    break;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Hiding this layout or an ancestor drops the overlay window, so it does not stay over
        // other screens.
        if (!isVisible) {
            removeOverlay();
        }
    }

    public void setOnGuideViewRemoveListener(OnGuideViewRemoveListener listener) {
        this.guideRemoveListener = listener;
    }

    public void setScrollEnable(boolean enabled) {
        scrollEnabled = enabled;
    }
}
