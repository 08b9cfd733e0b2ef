/*
 * Runs one JUnit test through JUnitCore, so the Robolectric runner gives it an Android
 * environment, then prints any failure traces and exits with 0 on success or 1 otherwise. The test
 * builds an Activity and puts the shared view in it. It counts frame notifications in a field,
 * shows the view and turns the screen on. It then hands each event string to play and prints the
 * visible layers with print. Animation time moves only when advance idles the main looper.
 */
package com.eltenia.lensflare.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.eltenia.common.FrameNotifier;
import com.eltenia.lensflare.FlareImageView;
import com.eltenia.lensflare.LensFlareView;
import com.xlocker.core.sdk.GlobalSettings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Locale;

/**
 * Does the lock-screen host's part under Robolectric: shows the shared LensFlareView in an
 * Activity, then plays the events of the system property "events" (separated by ';') and prints
 * the visible layers after each one. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The shared instance set in host; play and print use it, so they only work after host has set
     * it.
     */
    private LensFlareView view;
    /**
     * Counted by the FrameNotifier listener and never reset, so each printed count is the running
     * total since the test started.
     */
    private int frames;

    public static void main(String[] args) {
        // runClasses honours the class's @RunWith, so the test runs under Robolectric even though
        // main is an ordinary entry point.
        org.junit.runner.Result result = JUnitCore.runClasses(HostExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() {
        // With the choreographer paused, frame callbacks run only as the main looper is idled
        // forward, so advance alone decides how far animations get.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = LensFlareView.getInstance(activity);
        activity.setContentView(view);
        // Each frame the effect reports through FrameNotifier adds one to frames.
        FrameNotifier.setListener(() -> frames++);
        view.show();
        // show and then onScreenTurnedOn, in that order, as the host does when the lock screen
        // appears.
        view.onScreenTurnedOn();
        // Two 16 ms frames before the first event.
        advance(32);
        // With the property unset, split gives one empty string, which isBlank skips, so nothing
        // is played or printed; "down 100 200;wait 160;up 100 200" plays three events.
        for (String event : System.getProperty("events", "").split(";")) {
            if (!event.isBlank()) {
                // Trimming first keeps word[0] the event name; \s+ lets any run of spaces separate
                // the arguments.
                play(event.trim().split("\\s+"));
                print(event.trim());
            }
        }
    }

    private void play(String[] word) {
        // Arguments are parsed without checks, so a short or non-numeric event throws, which fails
        // the test and gives exit code 1.
        switch (word[0]) {
            case "down":
                touch(MotionEvent.ACTION_DOWN, word);
                break;
            case "move":
                touch(MotionEvent.ACTION_MOVE, word);
                break;
            case "up":
                touch(MotionEvent.ACTION_UP, word);
                break;
            case "cancel":
                touch(MotionEvent.ACTION_CANCEL, word);
                break;
            case "unlock":
                // Passes the view as the View argument and an ACTION_UP at the event's point, or
                // at 0 0.
                view.handleUnlock(view, event(MotionEvent.ACTION_UP, word));
                break;
            case "hover":
                view.handleHoverEvent(event(MotionEvent.ACTION_HOVER_ENTER, word));
                break;
            case "hover-move":
                view.handleHoverEvent(event(MotionEvent.ACTION_HOVER_MOVE, word));
                break;
            case "hover-exit":
                view.handleHoverEvent(event(MotionEvent.ACTION_HOVER_EXIT, word));
                break;
            case "affordance":
                // Needs six words: delay in ms, then left, top, right and bottom, as in
                // "affordance 1000 100 200 300 400".
                view.showUnlockAffordance(Long.parseLong(word[1]), new Rect(Integer.parseInt(word[2]),
                        Integer.parseInt(word[3]), Integer.parseInt(word[4]), Integer.parseInt(word[5])));
                break;
            case "screen-on":
                view.onScreenTurnedOn();
                break;
            case "show":
                view.show();
                break;
            case "reset":
                view.reset();
                break;
            case "sound":
                // Writes the host's sound flag into the file GlobalSettings reads; "on" gives true
                // and any other word false. commit writes at once, so a following show sees it.
                view.getContext().getApplicationContext().getSharedPreferences(GlobalSettings.PREFS, 0).edit()
                        .putBoolean(GlobalSettings.LOCKSCREEN_SOUND, "on".equals(word[1])).commit();
                break;
            case "wait":
                // Rounded up to whole 16 ms frames by advance.
                advance(Integer.parseInt(word[1]));
                break;
            default:
                // Fails the test, so a typo in the property ends the run with exit code 1.
                throw new IllegalArgumentException("unknown event: " + String.join(" ", word));
        }
    }

    private void touch(int action, String[] word) {
        // The view is both the View argument and the event's receiver.
        view.handleTouchEvent(view, event(action, word));
    }

    /**
     * A MotionEvent at the event's X Y, or at 0 0 where it gives none.
     */
    private static MotionEvent event(int action, String[] word) {
        // Coordinates are read only when there are at least three words, so "down 100" gives an
        // event at 0 0, not at x 100.
        float x = word.length > 2 ? Float.parseFloat(word[1]) : 0f;
        float y = word.length > 2 ? Float.parseFloat(word[2]) : 0f;
        // Down time, event time and meta state are all 0.
        return MotionEvent.obtain(0L, 0L, action, x, y, 0);
    }

    /**
     * Steps the main looper frame by frame, 16 ms at a time.
     */
    private static void advance(int ms) {
        // Runs ceil(ms / 16) frames: wait 40 steps at elapsed 0, 16 and 32, so 48 ms pass; wait 0
        // steps none.
        for (int elapsed = 0; elapsed < ms; elapsed += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void print(String event) {
        // The count printed is cumulative, not per event.
        System.out.println("> " + event + "  (frames notified: " + frames + ")");
        printLayers(view);
    }

    /**
     * Recurses into nested groups such as the hexagon layers. It prints only FlareImageView leaves
     * that are visible, have alpha above 0 and have a non-zero x scale.
     */
    private static void printLayers(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                printLayers((ViewGroup) child);
            } else if (child instanceof FlareImageView && child.getVisibility() == View.VISIBLE
                    && child.getAlpha() > 0f && child.getScaleX() != 0f) {
                // Locale.ROOT keeps a dot as the decimal mark. getX and getY are the layer's left
                // and top, not its centre.
                System.out.println(String.format(Locale.ROOT, "    %-32s alpha %.2f  x %7.1f  y %7.1f  scale %.2f  rotation %6.1f",
                        ((FlareImageView) child).getName(), child.getAlpha(), child.getX(), child.getY(),
                        child.getScaleX(), child.getRotation()));
            }
        }
    }
}
