package com.eltenia.lensflare;

import android.animation.ValueAnimator;

/**
 * Lets the centre light linger back to 0 after the affordance's flash.
 */
final class LingerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LensFlareView view;

    LingerUpdateListener(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Shares alphaInput with the flash; it starts only from FlashUpdateListener's last frame.
        view.alphaInput = (Float) animation.getAnimatedValue();
        view.updateCenterAlpha();
    }
}
