/*
 * Check box image that swaps between on and off drawables, either at once or through a two-stage
 * animation. setChecked always takes the animated path: the view shrinks and fades out, the
 * drawable for the current checked value is applied, then it grows and fades back in. Every
 * constructor starts on the off drawable, matching checked's default of false.
 */
package com.obdarel.filemanager.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.tcl.tct.filemanager.R;

/**
 * Check box image that can animate between its checked and unchecked states
 */
public class SelectorImageView extends AppCompatImageView {
    public SelectorImageView(Context context) {
        super(context);
        setUncheckedImage();
    }

    public SelectorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUncheckedImage();
    }

    public SelectorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUncheckedImage();
    }

    public final void setUncheckedImage() {
        setImageResource(R.drawable.ic_cb_check_off);
    }

    public boolean checked;

    public void setCheckedAnimated(boolean value, boolean animated) {
        // Equal values return early, so repeated calls neither replay the animation nor reload the
        // image.
        if (value == checked) {
            return;
        }
        // The field is set before animating because the drawable swap at the end of the out phase
        // reads it at that moment.
        this.checked = value;
        if (animated) {
            playCheckAnimation();
        } else {
            applyCheckImage();
        }
    }

    public final void playCheckAnimation() {
        final ObjectAnimator moutScaleAnimationX = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0.0f);
        final ObjectAnimator moutScaleAnimationY = ObjectAnimator.ofFloat(this, "scaleY", 1f, 0.0f);
        final ObjectAnimator moutAlphaAnimation = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.0f);

        // The out phase lasts 100 ms: both scales run the full time while alpha starts 40 ms in
        // and lasts 60 ms, so all three finish together.
        moutScaleAnimationX.setDuration(100);
        moutScaleAnimationY.setDuration(100);
        moutAlphaAnimation.setDuration(60);
        moutAlphaAnimation.setStartDelay(40);

        // Ease curve shared by the scale animators of both phases; alpha stays linear.
        Interpolator interpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1);
        moutScaleAnimationX.setInterpolator(interpolator);
        moutScaleAnimationY.setInterpolator(interpolator);
        moutAlphaAnimation.setInterpolator(new LinearInterpolator());

        final ObjectAnimator minScaleAnimationX = ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f);
        final ObjectAnimator minScaleAnimationY = ObjectAnimator.ofFloat(this, "scaleY", 0f, 1f);
        final ObjectAnimator minAlphaAnimation = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1f);

        // In phase: scale back to full over 150 ms, with alpha reaching 1 after the first 100 ms.
        minScaleAnimationX.setDuration(150);
        minScaleAnimationY.setDuration(150);
        minAlphaAnimation.setDuration(100);
        minScaleAnimationX.setInterpolator(interpolator);
        minScaleAnimationY.setInterpolator(interpolator);
        minAlphaAnimation.setInterpolator(new LinearInterpolator());

        final AnimatorSet moutAnimatorSet = new AnimatorSet();
        moutAnimatorSet.playTogether(moutScaleAnimationX, moutScaleAnimationY, moutAlphaAnimation);

        final AnimatorSet minAnimatorSet = new AnimatorSet();
        minAnimatorSet.playTogether(minScaleAnimationX, minScaleAnimationY, minAlphaAnimation);

        moutAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The drawable changes only while the view is at zero scale and transparent, and
                // then the in phase starts.
                updateCheckImage(SelectorImageView.this);
                minAnimatorSet.start();
                // The listener removes itself so it runs once.
                moutAnimatorSet.removeListener(this);
            }
        });
        moutAnimatorSet.start();
    }

    /**
     * Static hop used from the anonymous listener.
     */
    public static void updateCheckImage(SelectorImageView selectorImageView) {
        selectorImageView.applyCheckImage();
    }

    public final void applyCheckImage() {
        if (checked) {
            setImageResource(R.drawable.ic_cb_check_on);
        } else {
            setImageResource(R.drawable.ic_cb_check_off);
        }
    }

    public void setChecked(boolean value) {
        setCheckedAnimated(value, true);
    }
}
