/*
 * Each frame copies the animator's current float into the view's hoverLightScale, then calls
 * scaleHoverLight, so the field is set before the rescale.
 */
package com.eltenia.lensflare;

import android.animation.ValueAnimator;

/**
 * Grows the hover light when the pointer enters.
 */
final class HoverUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LensFlareView view;

    HoverUpdateListener(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.hoverLightScale = (Float) animation.getAnimatedValue();
        view.scaleHoverLight();
    }
}
