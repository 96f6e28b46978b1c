/*
 * Draws the pull-to-refresh header as a LinearLayout whose child layout's height is the visible
 * amount, starting at 0. A small state machine runs NORMAL to RELEASE_TO_REFRESH while dragging,
 * REFRESHING after a release past full height, DONE when refreshComplete is called, then NORMAL
 * again once the header has collapsed. Height changes come directly from onMove during a drag or
 * from 300 ms ValueAnimator runs in animateHeight, and the arrow image spins only while
 * REFRESHING.
 */
package com.obdarel.filemanager.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.tcl.tct.filemanager.R;

/**
 * PullToRefreshRecyclerView add the header control, which realizes the user's dragging and releasing
 * action
 */
public class RefreshHeader extends LinearLayout {
    public int state = STATE_NORMAL;
    public Handler handler;
    public RelativeLayout headerLayout;
    public ImageView arrowImageView;
    public ObjectAnimator rotateAnimator;
    public int headerHeight;

    public RefreshHeader(Context context) {
        this(context, null);
    }

    public RefreshHeader(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        headerLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_refresh_header, null);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The child starts at height 0, so the header stays collapsed until a drag or animation
        // changes its layout params.
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        arrowImageView = headerLayout.findViewById(R.id.PullToRefresh_Header_ArrowImageView);
        measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // headerHeight is the pull needed to arm a refresh and the height held while refreshing.
        headerHeight = getMeasuredHeight();

        handler = new Handler();
    }

    /**
     * Drag code compares states with <= STATE_RELEASE_TO_REFRESH, so NORMAL and RELEASE_TO_REFRESH
     * must stay the two lowest values.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_RELEASE_TO_REFRESH = 1;
    public static final int STATE_REFRESHING = 2;
    public static final int STATE_DONE = 3;

    public void refreshComplete() {
        setState(STATE_DONE);
        // After 200 ms the header collapses; hideHeader then waits 500 ms, longer than the 300 ms
        // collapse, before returning to NORMAL.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideHeader();
            }
        }, 200);
    }

    public void setState(int state) {
        // Repeating the current state is a no-op, which keeps startRotation from being called
        // twice.
        if (this.state == state) return;

        switch (state) {
            case STATE_REFRESHING:
                arrowImageView.setVisibility(View.VISIBLE);
                startRotation();
                break;
            case STATE_DONE:
                arrowImageView.setVisibility(View.GONE);
                stopRotation();
                break;
            case STATE_RELEASE_TO_REFRESH:
                arrowImageView.setVisibility(View.VISIBLE);
                break;
            case STATE_NORMAL:
                arrowImageView.setVisibility(View.VISIBLE);
                break;
        }
        this.state = state;
    }

    public void hideHeader() {
        animateHeight(0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setState(STATE_NORMAL);
            }
        }, 500);

    }

    public int getState() {
        return state;
    }

    public void onMove(float deltaY) {
        // A collapsed header only opens on a downward move; once open, upward moves shrink it and
        // setVisibleHeight stops it at 0. The cast truncates, so a delta of 2.9 adds 2.
        if (getVisibleHeight() > 0 || deltaY > 0) {
            setVisibleHeight((int) deltaY + getVisibleHeight());
            if (state <= STATE_RELEASE_TO_REFRESH) {
                // With headerHeight 150, a height of 160 arms the refresh and 150 or less disarms
                // it; during REFRESHING or DONE the height still follows the finger but the state
                // is left alone.
                if (getVisibleHeight() > headerHeight) {
                    setState(STATE_RELEASE_TO_REFRESH);
                } else {
                    setState(STATE_NORMAL);
                }
            }
        }
    }

    public int getVisibleHeight() {
        // Reads the layout param height, not the measured height, so it reflects what
        // setVisibleHeight last set.
        return headerLayout.getLayoutParams().height;
    }

    // Returns true when releasing the drag starts a refresh
    public boolean releaseAction() {
        boolean isInAnimating = false;
        int height = getVisibleHeight();
        // A release arms a refresh only from RELEASE_TO_REFRESH at full height or more; a release
        // during an ongoing refresh snaps back to headerHeight but returns false, so the listener
        // is not called again.
        if (height >= headerHeight && state == STATE_RELEASE_TO_REFRESH) {
            setState(STATE_REFRESHING);
            isInAnimating = true;
        }
        if (state != STATE_REFRESHING) {
            // not refreshing: collapse the header
            animateHeight(0);
        }

        if (state == STATE_REFRESHING) {
            arrowImageView.setVisibility(VISIBLE);
            animateHeight(headerHeight);
        }

        return isInAnimating;
    }

    public void setVisibleHeight(int newHeight) {
        if (newHeight < 0) {
            newHeight = 0;
        }
        // The cast holds because init added the child with LinearLayout params.
        LayoutParams layoutParams = (LayoutParams) headerLayout.getLayoutParams();
        layoutParams.height = newHeight;
        headerLayout.setLayoutParams(layoutParams);
    }

    public final void animateHeight(int finalHeight) {
        getVisibleHeight();
        // Animates from wherever the height is now, so a partly pulled header slides to the target
        // over 300 ms.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(getVisibleHeight(), finalHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                setVisibleHeight(value);
            }
        });
        valueAnimator.setDuration(300).start();
    }

    public void startRotation() {
        // The guard keeps a second spinner from starting while one runs.
        if (rotateAnimator != null) return;
        // Spins one full turn from the arrow's current angle every 1.5 s, at constant speed, until
        // stopRotation.
        rotateAnimator = ObjectAnimator.ofFloat(arrowImageView, "rotation", arrowImageView.getRotation(), arrowImageView.getRotation() + 360);
        rotateAnimator.setDuration(1500);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.start();
    }

    public final void stopRotation() {
        if (rotateAnimator != null) {
            // end() jumps the animator to its final value before the reference is dropped.
            rotateAnimator.end();
        }
        rotateAnimator = null;
    }

    public void setArrowRotation(float degree) {
        arrowImageView.setRotation(degree);
    }

}
