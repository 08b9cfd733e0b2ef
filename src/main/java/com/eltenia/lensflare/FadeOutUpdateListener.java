package com.eltenia.lensflare;

import android.animation.ValueAnimator;

/**
 * Fades the centre light, vignette and hexagons out after the finger is lifted.
 */
final class FadeOutUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LensFlareView view;

    FadeOutUpdateListener(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Applied at once; an animator stopped early leaves the layers at its last value.
        view.visibilityScale = (Float) animation.getAnimatedValue();
        view.applyVisibility();
    }
}
