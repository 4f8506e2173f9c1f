/*
 * Stand-in for com.daasuu:animateHorizontalProgressBar's com.daasuu.ahp.AnimateHorizontalProgressBar:
 * a horizontal progress bar used by the web view fragments' layouts (wvf_loading_progress). Written
 * from the app's calls: setMax, setProgress, getProgress and setVisibility. An increase of the
 * progress is animated; getProgress always returns the last value set.
 */
package com.daasuu.ahp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AnimateHorizontalProgressBar extends ProgressBar {

    private static final long ANIM_DURATION_MS = 300;

    private int mTarget;
    private ValueAnimator mAnimator;

    public AnimateHorizontalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public AnimateHorizontalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
        mTarget = super.getProgress();
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        if (mTarget > max) {
            mTarget = max;
        }
    }

    @Override
    public synchronized void setProgress(int progress) {
        mTarget = Math.max(0, Math.min(progress, getMax()));
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        final int from = super.getProgress();
        if (mTarget <= from || !isShown()) {
            super.setProgress(mTarget);
            return;
        }
        mAnimator = ValueAnimator.ofInt(from, mTarget);
        mAnimator.setDuration(ANIM_DURATION_MS);
        mAnimator.addUpdateListener(a -> AnimateHorizontalProgressBar.super.setProgress((Integer) a.getAnimatedValue()));
        mAnimator.start();
    }

    @Override
    public synchronized int getProgress() {
        return mTarget;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        super.onDetachedFromWindow();
    }
}
