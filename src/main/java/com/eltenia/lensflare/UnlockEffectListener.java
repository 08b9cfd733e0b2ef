package com.eltenia.lensflare;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * What the lock-screen host calls on an unlock effect: it feeds touch, hover and unlock events
 * and tells the effect when the lock screen is shown, reset and turned on.
 */
public interface UnlockEffectListener {
    void onLockscreenShown();

    /**
     * delay is in ms; the test expects the ring centred on rect, e.g. 100,200,300,400 gives
     * 200,300.
     */
    void showUnlockAffordance(long delay, Rect rect);

    /**
     * How long the host waits after handleUnlock before it unlocks, in ms.
     */
    long getUnlockDelay();

    boolean handleHoverEvent(MotionEvent motionEvent);

    boolean handleTouchEvent(View view, MotionEvent motionEvent);

    void handleUnlock(View view, MotionEvent motionEvent);

    void reset();

    void onScreenTurnedOn();

    void show();
}
