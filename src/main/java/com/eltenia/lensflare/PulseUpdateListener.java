package com.eltenia.lensflare;

import android.animation.ValueAnimator;

/**
 * Drives the touch-down pulse: the flare's intensity rises to full.
 */
final class PulseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LensFlareView view;

    PulseUpdateListener(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The test sees the centre light at alpha 1 within 160 ms of touch down.
        view.flareIntensity = (Float) animation.getAnimatedValue();
        view.updateFlareAlpha();
    }
}
