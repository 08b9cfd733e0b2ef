package com.eltenia.lensflare;

import android.animation.ValueAnimator;

/**
 * Runs for the whole hover: each frame eases the hover light toward the pointer.
 */
final class RotateUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LensFlareView view;

    RotateUpdateListener(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value is not read; each frame tick is one easing step toward the pointer.
        view.moveHoverLight();
    }
}
