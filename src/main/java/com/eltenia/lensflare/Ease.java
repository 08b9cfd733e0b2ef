package com.eltenia.lensflare;

/**
 * Which end of an EaseInterpolator's curve is eased.
 */
enum Ease {
    /**
     * The only value; EaseInterpolator's curve depends on its overshoot alone.
     */
    OUT
}
