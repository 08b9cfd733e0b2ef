package com.eltenia.common;

/**
 * Tells the host that the effect drew a new frame. The host registers one listener with
 * setListener; with none registered, onFrameUpdated does nothing.
 */
public final class FrameNotifier {
    private static Runnable listener;

    private FrameNotifier() {
    }

    /**
     * One listener only: a new call replaces the old one, and null removes it.
     */
    public static void setListener(Runnable frameListener) {
        listener = frameListener;
    }

    public static void onFrameUpdated() {
        Runnable current = listener;
        if (current != null) {
            current.run();
        }
    }
}
