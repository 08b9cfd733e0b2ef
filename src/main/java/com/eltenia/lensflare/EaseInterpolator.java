package com.eltenia.lensflare;

import android.animation.TimeInterpolator;

/**
 * A back ease-out: overshoots past 1 by an amount that grows with the overshoot, then settles
 * at 1. With f = t - 1 and s the overshoot it is 1 + f^2 ((s + 1) f + s).
 */
final class EaseInterpolator implements TimeInterpolator {
    private final float overshoot;

    EaseInterpolator(LensFlareView view, Ease ease, float overshoot) {
        this.overshoot = overshoot;
    }

    @Override
    public float getInterpolation(float input) {
        float t = input - 1.0f;
        // Input 0 gives 0 and 1 gives 1; overshoot 0 is the cubic 1 + f^3, overshoot 2 gives 1.125
        // at input 0.5.
        return t * t * ((overshoot + 1.0f) * t + overshoot) + 1.0f;
    }
}
