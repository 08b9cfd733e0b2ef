package com.eltenia.lensflare;

import android.animation.ValueAnimator;

/**
 * Drives the sweep: the phase spreads the hexagons along the flare line.
 */
final class SweepUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LensFlareView view;

    SweepUpdateListener(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Set before the call so updateFlarePosition places the hexagons for this frame's phase.
        view.phase = (Float) animation.getAnimatedValue();
        view.updateFlarePosition();
    }
}
