package com.eltenia.lensflare;

import android.animation.ValueAnimator;

/**
 * Flashes the centre light up for the unlock affordance; at the end of the flash the linger
 * starts.
 */
final class FlashUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LensFlareView view;

    FlashUpdateListener(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.alphaInput = (Float) animation.getAnimatedValue();
        view.updateCenterAlpha();
        // The fraction is exactly 1 only on the last frame, so the linger starts once; a flash
        // cancelled earlier never starts it.
        if (animation.getAnimatedFraction() == 1.0f) {
            view.lingerAnimator.start();
        }
    }
}
