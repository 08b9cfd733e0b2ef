/*
 * Exercises the shared LensFlareView with the choreographer paused and the main looper stepped in
 * 16 ms frames. attach puts the same instance in a fresh Activity, clears the host's settings,
 * then resets and shows it before each test. Helpers find layers among the direct children by
 * their theme 1 name and read the hexagons from children 2 and 3. They also read the private
 * soundPool and a pool's player state by reflection. Each test then drives events and checks
 * visibility, alpha, scale, rotation and centre positions after a set number of frames.
 */
package com.eltenia.lensflare;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.eltenia.common.FrameNotifier;
import com.xlocker.core.sdk.GlobalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the shared view as the lock-screen host does: attached to a window, fed through
 * UnlockEffectListener, with time stepped frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
public class LensFlareViewTest {
    /**
     * Tolerance for alpha, scale, rotation and exact positions.
     */
    private static final float DELTA = 0.01f;

    private LensFlareView view;
    /**
     * A vertical pixel offset that expected touch and hover positions add to the event's y: a
     * touch at y 600 puts the light's centre at 600 + yOffset.
     */
    private int yOffset;

    @Before
    public void attach() {
        // Without this, frame callbacks would not be tied to the frames helper's looper steps.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = LensFlareView.getInstance(activity);
        // The shared instance outlives a test: take it out of an earlier test's window.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        activity.setContentView(view);
        // With the file empty, GlobalSettings returns its defaults: sound on, STREAM_SYSTEM and
        // volume 1.
        hostSettings().edit().clear().commit();
        // A touch down of an earlier test blocks the affordance until reset, as on the lock screen.
        view.reset();
        view.show();
        yOffset = view.getResources().getDimensionPixelSize(R.dimen.y_offset);
        // Two frames so that anything show posted to the looper runs before the test starts.
        frames(32);
    }

    @Test
    public void getInstanceBuildsEveryLayerAndRebuildsTheSameView() throws Exception {
        // The pool is taken before getInstance, so the test can show it is replaced and released.
        SoundPool pool = soundPool();
        View oldRing = layer("keyguard_flare_ring");

        assertSame(view, LensFlareView.getInstance(view.getContext()));

        // vignette, centre light, hexagon layer, small hexagon layer, ring, long flare,
        // particles, rainbow, hover light: rebuilt, not added twice.
        assertEquals(9, view.getChildCount());
        // layer throws AssertionError when a name is absent, so this loop only checks that each
        // layer exists.
        for (String name : new String[]{"keyguard_flare_light_00040", "keyguard_flare_ring", "keyguard_flare_long",
                "keyguard_flare_particle", "keyguard_flare_rainbow", "keyguard_flare_hoverlight"}) {
            layer(name);
        }
        // Six hexagons sit in child 2 and seven small ones in child 3.
        assertEquals(6, hexagons().size());
        assertEquals(7, smallHexagons().size());
        assertEquals("keyguard_flare_hexagon_orange_1", hexagons().get(1).getName());
        assertNotSame(oldRing, layer("keyguard_flare_ring"));
        assertNotSame(pool, soundPool());
        assertTrue(released(pool));
        assertFalse(released(soundPool()));
    }

    @Test
    public void touchShowsTheFlareAndReleaseFadesItOut() throws Exception {
        // An array, because the lambda cannot assign a local variable.
        int[] notified = new int[1];
        FrameNotifier.setListener(() -> notified[0]++);
        View light = layer("keyguard_flare_light_00040");
        // FrameNotifier's listener is static, so finally clears it even when an assertion fails;
        // otherwise later tests would keep counting into this array.
        try {
            touch(MotionEvent.ACTION_DOWN, 100, 200);
            // Ten frames, 160 ms.
            frames(160);
            // The touch-down pulse brings the centre light up to full at the finger.
            assertEquals(View.VISIBLE, light.getVisibility());
            assertEquals(1.0f, light.getAlpha(), DELTA);
            touch(MotionEvent.ACTION_MOVE, 400, 600);
            frames(16);
        } finally {
            FrameNotifier.setListener(null);
        }
        // Sound is on because attach cleared the host's settings.
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.lens_flare_tap_1));
        assertTrue(notified[0] > 0);

        // 300 across and 400 down is 500 px, half of max_alpha_distance.
        assertEquals(0.5f, light.getAlpha(), DELTA);
        // Child 0 is the vignette, per the layer order in the first test.
        assertEquals(0.65f, view.getChildAt(0).getAlpha(), DELTA);
        assertEquals(400f, centreX(light), DELTA);
        assertEquals(600f + yOffset, centreY(light), DELTA);
        // The anchor is the touch-down point, shifted down by yOffset like every touch position.
        float anchorX = 100f;
        float anchorY = 200f + yOffset;
        for (FlareImageView hexagon : hexagons()) {
            assertEquals(1.0f, hexagon.getAlpha(), DELTA);
            assertEquals(View.VISIBLE, hexagon.getVisibility());
            // Every hexagon lies on the anchor-to-finger line.
            float cross = (centreX(hexagon) - anchorX) * (600f + yOffset - anchorY)
                    - (centreY(hexagon) - anchorY) * (400f - anchorX);
            assertEquals(0f, cross / 500f, 1f);
        }
        for (FlareImageView hexagon : smallHexagons()) {
            assertEquals(View.VISIBLE, hexagon.getVisibility());
        }
        assertEquals(View.VISIBLE, layer("keyguard_flare_ring").getVisibility());
        assertEquals(View.VISIBLE, layer("keyguard_flare_particle").getVisibility());

        touch(MotionEvent.ACTION_UP, 400, 600);
        // frames rounds 520 up to 33 frames, 528 ms.
        frames(520);
        assertHidden(light);
        assertHidden(view.getChildAt(0));
        for (FlareImageView hexagon : hexagons()) {
            assertHidden(hexagon);
        }
    }

    @Test
    public void hoverLightGrowsFollowsThePointerAndShrinksOnExit() {
        View hoverLight = layer("keyguard_flare_hoverlight");
        hover(MotionEvent.ACTION_HOVER_ENTER, 200, 300);
        // Keeps the peak scale so the overshoot can be checked after it has settled.
        float largest = 0f;
        // 32 frames, 512 ms.
        for (int frame = 0; frame < 32; frame++) {
            frames(16);
            largest = Math.max(largest, hoverLight.getScaleX());
        }
        // The back ease-out overshoots, then settles at full size.
        assertTrue(largest > 1.1f);
        assertEquals(1.0f, hoverLight.getScaleX(), DELTA);

        hover(MotionEvent.ACTION_HOVER_MOVE, 300, 400);
        frames(16);
        // After one frame the light is still short of x 300, so it eases toward the pointer rather
        // than jumping.
        assertTrue(centreX(hoverLight) < 299f);
        frames(600);
        // After 600 ms more it is within 1 px of the pointer.
        assertEquals(300f, centreX(hoverLight), 1f);
        assertEquals(400f + yOffset, centreY(hoverLight), 1f);

        hover(MotionEvent.ACTION_HOVER_EXIT, 300, 400);
        frames(320);
        assertEquals(0f, hoverLight.getScaleX(), DELTA);
    }

    @Test
    public void unlockPlaysItsSoundAndTurnsTheRainbowToTheDrag() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        // The unlock event is an ACTION_MOVE at the end of the drag from (100, 100) to (200, 200).
        view.handleUnlock(view, event(MotionEvent.ACTION_MOVE, 200, 200));
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.lens_flare_unlock_1));

        View rainbow = layer("keyguard_flare_rainbow");
        // Checked before any frame is stepped, so the rotation is set inside handleUnlock itself.
        assertEquals(5f, rainbow.getRotation(), DELTA);
        frames(304);
        assertEquals(View.VISIBLE, rainbow.getVisibility());
        assertTrue(rainbow.getAlpha() > 0.3f);
        // 1216 ms after the unlock in all.
        frames(912);
        assertHidden(rainbow);
    }

    @Test
    public void affordancePlaysAfterItsDelayAtTheRectCentreAndFlashesTheLight() {
        View ring = layer("keyguard_flare_ring");
        View light = layer("keyguard_flare_light_00040");
        view.onScreenTurnedOn();
        // A 1000 ms delay with the rect's centre at (200, 300).
        view.showUnlockAffordance(1000, new Rect(100, 200, 300, 400));
        // 960 ms is 60 frames, one frame short of the delay, so nothing has played yet.
        frames(960);
        assertHidden(ring);
        assertHidden(light);

        float brightest = 0f;
        // Twenty more frames, 320 ms. Alpha is sampled only while the light is visible, so the
        // peak comes from the flash.
        for (int frame = 0; frame < 20; frame++) {
            frames(16);
            if (light.getVisibility() == View.VISIBLE) {
                brightest = Math.max(brightest, light.getAlpha());
            }
        }
        assertEquals(View.VISIBLE, ring.getVisibility());
        // The ring is centred on the rect itself, with no yOffset, unlike touch positions.
        assertEquals(200f, centreX(ring), DELTA);
        assertEquals(300f, centreY(ring), DELTA);
        assertEquals(0.6f, brightest, DELTA);

        frames(1200);
        assertHidden(light);
    }

    @Test
    public void affordanceWaitsForResetAfterATouchAndForScreenOnAfterShow() {
        View light = layer("keyguard_flare_light_00040");
        Rect rect = new Rect(100, 200, 300, 400);
        view.onScreenTurnedOn();
        // A touch down, even once released, blocks the affordance until the next reset.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        frames(600);
        view.showUnlockAffordance(100, rect);
        frames(300);
        assertHidden(light);

        view.reset();
        // reset followed by onScreenTurnedOn lets the affordance play.
        view.onScreenTurnedOn();
        view.showUnlockAffordance(100, rect);
        frames(300);
        assertEquals(View.VISIBLE, light.getVisibility());

        view.reset();
        // reset followed by show, without onScreenTurnedOn, leaves it blocked.
        view.show();
        view.showUnlockAffordance(100, rect);
        frames(300);
        assertHidden(light);
    }

    @Test
    public void showRereadsTheHostsSoundSettings() throws Exception {
        hostSettings().edit().putBoolean(GlobalSettings.LOCKSCREEN_SOUND, false).commit();
        view.show();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.lens_flare_tap_1));

        SoundPool pool = soundPool();
        hostSettings().edit().putBoolean(GlobalSettings.LOCKSCREEN_SOUND, true).commit();
        view.show();
        // Changing only the sound flag keeps the same pool.
        assertSame(pool, soundPool());
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.lens_flare_tap_1));

        // A new stream type makes show build a new pool and release the old one.
        hostSettings().edit().putInt(GlobalSettings.STREAM_TYPE, AudioManager.STREAM_MUSIC).commit();
        view.show();
        assertNotSame(pool, soundPool());
        assertTrue(released(pool));
    }

    @Test
    public void resetHidesEveryLayerAndDropsAPendingAffordance() {
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        frames(160);
        touch(MotionEvent.ACTION_MOVE, 400, 600);
        view.handleUnlock(view, event(MotionEvent.ACTION_MOVE, 400, 600));
        frames(300);
        assertEquals(View.VISIBLE, layer("keyguard_flare_rainbow").getVisibility());

        view.reset();
        // Checked with no frame stepped, so reset hides the layers at once.
        assertEveryLayerHidden();

        view.onScreenTurnedOn();
        view.showUnlockAffordance(100, new Rect(100, 200, 300, 400));
        // The reset comes before the 100 ms delay runs out; 600 ms later the affordance still has
        // not played.
        view.reset();
        frames(600);
        assertEveryLayerHidden();
    }

    /**
     * Every layer except the hover light.
     */
    private void assertEveryLayerHidden() {
        List<View> layers = new ArrayList<>();
        layers.add(view.getChildAt(0));
        layers.addAll(hexagons());
        layers.addAll(smallHexagons());
        for (String name : new String[]{"keyguard_flare_light_00040", "keyguard_flare_ring", "keyguard_flare_long",
                "keyguard_flare_particle", "keyguard_flare_rainbow"}) {
            layers.add(layer(name));
        }
        for (View layer : layers) {
            assertHidden(layer);
        }
    }

    private static void assertHidden(View layer) {
        // The message names the layer through its toString.
        assertTrue(layer + " is shown", layer.getVisibility() != View.VISIBLE);
    }

    private SharedPreferences hostSettings() {
        // Mode 0 is MODE_PRIVATE, the same file that GlobalSettings reads.
        return view.getContext().getApplicationContext().getSharedPreferences(GlobalSettings.PREFS, 0);
    }

    private SoundPool soundPool() throws Exception {
        // Throws NoSuchFieldException if the field is renamed, which fails the test.
        Field field = LensFlareView.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(view);
    }

    /**
     * Whether release() was called: it moves the pool's player state to PLAYER_STATE_RELEASED, 0.
     */
    private static boolean released(SoundPool pool) throws Exception {
        // Throws if the platform class has no such field, which fails the test.
        Field state = Class.forName("android.media.PlayerBase").getDeclaredField("mState");
        state.setAccessible(true);
        return state.getInt(pool) == 0;
    }

    /**
     * A direct child of the view, found by its theme 1 resource name.
     */
    private FlareImageView layer(String name) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            // Matches only while the light theme is 1, the value LensflareSettings returns when
            // none is stored.
            if (child instanceof FlareImageView && ((FlareImageView) child).getName().equals(name + "_1")) {
                return (FlareImageView) child;
            }
        }
        throw new AssertionError("no layer " + name + "_1");
    }

    private List<FlareImageView> hexagons() {
        // Child 2 holds the hexagons, child 3 the small hexagons.
        return children((ViewGroup) view.getChildAt(2));
    }

    private List<FlareImageView> smallHexagons() {
        return children((ViewGroup) view.getChildAt(3));
    }

    private static List<FlareImageView> children(ViewGroup group) {
        List<FlareImageView> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Casts every child, so a child that is not a FlareImageView throws
            // ClassCastException.
            children.add((FlareImageView) group.getChildAt(i));
        }
        return children;
    }

    private static float centreX(View layer) {
        // Left edge plus half the width gives the centre.
        return layer.getX() + layer.getWidth() / 2f;
    }

    private static float centreY(View layer) {
        return layer.getY() + layer.getHeight() / 2f;
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0L, 0L, action, x, y, 0);
    }

    private void touch(int action, float x, float y) {
        view.handleTouchEvent(view, event(action, x, y));
    }

    private void hover(int action, float x, float y) {
        view.handleHoverEvent(event(action, x, y));
    }

    /**
     * Advances the main looper ms milliseconds in 16 ms frames.
     */
    private static void frames(int ms) {
        // Runs ceil(ms / 16) frames, so frames(520) steps 33 frames.
        for (int elapsed = 0; elapsed < ms; elapsed += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
