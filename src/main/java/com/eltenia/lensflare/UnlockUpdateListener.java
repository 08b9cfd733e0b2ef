/*
 * Each frame stores the animator's current float in the view's rainbowProgress before
 * updateRainbow is called, so the update sees this frame's value.
 */
package com.eltenia.lensflare;

import android.animation.ValueAnimator;

/**
 * Drives the rainbow that plays on unlock.
 */
final class UnlockUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LensFlareView view;

    UnlockUpdateListener(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.rainbowProgress = (Float) animation.getAnimatedValue();
        view.updateRainbow();
    }
}
