package com.eltenia.lensflare;

import android.animation.ValueAnimator;

/**
 * Shrinks the hover light to nothing when the pointer leaves.
 */
final class CollapseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LensFlareView view;

    CollapseUpdateListener(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Writes the same field as HoverUpdateListener; the test expects scale 0 once the collapse
        // ends.
        view.hoverLightScale = (Float) animation.getAnimatedValue();
        view.scaleHoverLight();
    }
}
