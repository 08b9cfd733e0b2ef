package com.eltenia.lensflare;

/**
 * Posted by showUnlockAffordance: plays the affordance once its delay has passed.
 */
final class DelayedUnlockRunnable implements Runnable {
    private final LensFlareView view;

    DelayedUnlockRunnable(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // A reset before the delay ends keeps the affordance from showing.
        view.playUnlockAffordance();
    }
}
