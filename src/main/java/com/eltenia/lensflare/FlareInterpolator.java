package com.eltenia.lensflare;

import android.animation.TimeInterpolator;

/**
 * The flare's shared ease-out: a quintic, 1 + (t - 1)^5, fast at the start with a soft landing.
 */
final class FlareInterpolator implements TimeInterpolator {
    FlareInterpolator(LensFlareView view) {
    }

    @Override
    public float getInterpolation(float input) {
        float t = input - 1.0f;
        // Input 0.5 gives 1 - 1/32 = 0.96875; 0 maps to 0 and 1 to 1.
        return t * t * t * t * t + 1.0f;
    }
}
