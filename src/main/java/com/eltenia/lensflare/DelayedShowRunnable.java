package com.eltenia.lensflare;

/**
 * Posted by show while the view is not built yet: builds it.
 */
final class DelayedShowRunnable implements Runnable {
    private final LensFlareView view;

    DelayedShowRunnable(LensFlareView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Runs later on the posting looper, after show has returned.
        view.initViews(false);
    }
}
