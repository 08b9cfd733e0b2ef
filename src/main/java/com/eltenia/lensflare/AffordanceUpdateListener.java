package com.eltenia.lensflare;

import android.animation.ValueAnimator;

/**
 * Drives the tap burst of small hexagons, ring, long flare and particles.
 */
final class AffordanceUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LensFlareView view;

    AffordanceUpdateListener(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must hold float values; any other type fails this cast.
        view.unlockProgress = (Float) animation.getAnimatedValue();
        view.updateUnlockAnimation();
    }
}
