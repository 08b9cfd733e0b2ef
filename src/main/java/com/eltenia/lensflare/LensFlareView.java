/*
 * Draws a lens-flare effect on a lock screen as one shared FrameLayout: a touch pins an anchor
 * point and the flare stretches from it toward the finger, hover events steer a separate hover
 * light, and an unlock plays a burst of small hexagons, ring, long flare, particle and rainbow.
 * initViews builds the child views and then the animators, and beforeInit gates touch, hover and
 * unlock handling until that has run. The final update methods read shared fields such as phase,
 * alphaInput, flareIntensity, visibilityScale, hoverLightScale, unlockProgress and
 * rainbowProgress, and use them to place, scale and fade the views. Sound comes from a SoundPool
 * that setSound rebuilds when the stream type changes.
 */
package com.eltenia.lensflare;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.eltenia.common.FrameNotifier;
import com.xlocker.core.sdk.GlobalSettings;
import com.xlocker.core.sdk.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The overridden UnlockEffectListener callbacks are the entry points. Show, reset, screen-on,
 * touch, hover and unlock calls all act on the single instance held in the static field.
 */
public class LensFlareView extends FrameLayout implements UnlockEffectListener {
    private final boolean flareEnabled;
    /**
     * Milliseconds for fadeOutAnimator, which runs from 1 to 0 when the finger is lifted.
     */
    private final int fadeOutDuration;
    /**
     * Peak value of flashAnimator and start value of lingerAnimator, so the linger phase continues
     * from where the flash ends.
     */
    private final float flashMaxAlpha;

    private FlareImageView ringView;
    private FlareImageView longFlareView;
    private FlareImageView centerLight;

    /**
     * Rebuilt by setSound and released when replaced, so the sound ids below are valid only for
     * the current pool.
     */
    private SoundPool soundPool;
    private boolean soundLoaded;
    private int tapSoundId, unlockSoundId;
    /**
     * Callback posted to this view's message queue. cancelPendingSound removes it and clears the
     * field whenever sound is set up again.
     */
    private Runnable pendingSoundRunnable;
    private Context context;
    private FlareImageView particleView;
    private FlareImageView rainbowView;
    /**
     * DelayedUnlockRunnable posted by showUnlockAffordance. cancelDelayedUnlock removes it from
     * the queue and nulls it.
     */
    Runnable unlockRunnable;

    /**
     * Set by onScreenTurnedOn and cleared by show, reset and resetState. showUnlockAffordance
     * schedules the affordance only while it is true.
     */
    boolean playAffordance;
    /**
     * Set on ACTION_DOWN and cleared only by reset. While it is set, showUnlockAffordance
     * schedules nothing.
     */
    private boolean touchDown;
    //is touch down or move event?
    private boolean touching;

    /**
     * Durations below are in milliseconds and go to ValueAnimator.setDuration in createAnimators.
     */
    private final int lingerDuration = 1100;
    private final int flashDuration = 200;
    private final int touchDownDuration = 100;
    private final int xOffset = 0;
    /**
     * One cycle of the hover rotation animator, which createAnimators repeats up to 10000 times.
     */
    private final int rotateDuration = 100000;
    private final int hoverExpandDuration = 500;
    private final int hoverCollapseDuration = 300;
    private final int sweepDuration = 6000;
    private final String tag = "LensFlare";
    private final int affordanceDuration = 4000;
    private final int fullDuration = 600;
    private final int unlockDuration = 1200;
    private final long affordanceDelay = 2000L;
    private final int centerYOffset = 0;

    private ValueAnimator affordanceAnimator;
    private ValueAnimator sweepAnimator;
    private ValueAnimator fadeOutAnimator;
    /**
     * Clamped to 0..1 by updateCenterAlpha and used as the center light alpha.
     */
    float alphaInput;
    /**
     * Multiplier in updateFlareAlpha. With intensity 0.8 and normalizedDistance 0.25, the center
     * light alpha is 0.8 * 0.75 = 0.6.
     */
    float flareIntensity;
    /**
     * Factor applyVisibility applies to the stored alphas without recomputing them from distance.
     */
    float visibilityScale;
    private ValueAnimator touchDownAnimator;
    private ValueAnimator unlockAnimator;
    private ValueAnimator rotateAnimator;
    private ImageView vignetteView;
    ValueAnimator flashAnimator, lingerAnimator;
    /**
     * Six views in hexagonLayer. hexagonRotations, hexagonScales and hexagonScaleList are indexed
     * in parallel with this array.
     */
    private FlareImageView[] hexagons;
    private FlareImageView hoverLight;
    private int[] hexagonResIds;
    private FrameLayout hexagonLayer;
    private FrameLayout smallHexagonLayer;
    private FlareImageView[] smallHexagons;
    /**
     * Hover target is the pointer position plus the offsets. moveHoverLight eases the hover light
     * toward it rather than jumping.
     */
    private float hoverTargetX;
    private float hoverTargetY;
    float hoverLightScale;
    /**
     * Drives updateUnlockAnimation. Its fade and scale formulas are written for values from 0 to
     * 1.
     */
    float unlockProgress;
    float rainbowProgress;
    /**
     * Length of smallHexagons, hexagonOffsets and smallHexagonScales.
     */
    private int smallHexagonCount = 7;
    private int[] hexagonRotations;
    /**
     * Enters the hexagon scale and spread as 0.5 + 0.5 * phase, and the center light rotation as
     * -30 * phase.
     */
    float phase;
    /**
     * Largest random distance, in pixels, of a small hexagon from the anchor, read from a
     * dimension resource.
     */
    private int tapRandomMax;
    /**
     * Default only. initViews replaces it with the y_offset dimension, and every touch and hover
     * point is shifted by it.
     */
    private int yOffset = -80;
    private float[] hexagonScales;
    private float[] smallHexagonScales;
    private Point[] hexagonOffsets;
    /**
     * Center of the rect given to showUnlockAffordance. playUnlockAffordance anchors the flare
     * there.
     */
    private Point unlockPoint;
    /**
     * Touch-down point plus offsets. The flare line runs from here to the target.
     */
    private float anchorX;
    private float anchorY;
    private int hexagonCount;
    /**
     * Random whole number of degrees from setHexagonRandomTarget. It sets the particle rotation
     * and the base rotation of the long flare during unlock.
     */
    private float hexagonRotation;
    private float targetX;
    private float targetY;
    private ValueAnimator hoverExpandAnimator;
    private ValueAnimator hoverCollapseAnimator;
    /**
     * Pixel distance divided by maxAlphaDistance, not clamped. With maxAlphaDistance 400 and a 600
     * px drag it is 1.5.
     */
    private float normalizedDistance;
    private int maxAlphaDistance;
    private int screenWidth;
    private int screenHeight;
    /**
     * Alphas last computed by updateFlareAlpha, kept so applyVisibility can scale them later.
     */
    private float flareAlpha;
    private float vignetteAlpha;
    private float hexagonAlpha;
    /**
     * Fraction along the anchor-to-target line for each hexagon. Values above 1 put a hexagon
     * beyond the finger.
     */
    private ArrayList<Float> hexagonScaleList;
    private double distance;
    /**
     * Stream type of the current pool, -1 until the first pool is built. setSound compares against
     * it to decide whether to rebuild.
     */
    private int mStreamType = -1;
    /**
     * Shared instance created and reused by getInstance.
     */
    private static LensFlareView instance;
    private boolean soundEnabled;
    /**
     * When true, touch, hover and unlock input is ignored or only triggers view creation.
     * initViews clears it.
     */
    private boolean beforeInit;
    private Runnable delayedShowRunnable;
    /**
     * Delay in milliseconds before DelayedShowRunnable runs when show is called before init.
     */
    private long createdDelay;

    /**
     * The constructor builds the views right away, because a new layout has no children.
     * tapRandomMax is read after initViews, which works because initViews does not call
     * setHexagonRandomTarget. No sound is loaded here; that waits for show or resetState.
     */
    public LensFlareView(Context context) {
        super(context);
        this.fadeOutDuration = 500;
        this.flareEnabled = true;
        this.flashMaxAlpha = 0.6f;
        beforeInit = true;
        unlockPoint = new Point();
        soundPool = null;
        soundLoaded = true;
        delayedShowRunnable = null;
        createdDelay = 100;
        this.playAffordance = false;
        this.touching = false;
        this.context = context;
        initViews(false);
        tapRandomMax = context.getResources().getDimensionPixelSize(R.dimen.tap_hex_random_max);
    }

    /**
     * Limits a value to 0..1, for example 1.3 becomes 1 and -0.2 becomes 0. NaN fails both
     * comparisons and is returned unchanged.
     */
    private float clamp(float value) {
        float max = 1.0f;
        float min = 0.0f;
        if (value <= min) {
            value = min;
        } else if (value >= max) {
            value = max;
        }
        return value;
    }

    /**
     * Adds the current light theme as a suffix, "name_theme", and looks it up as a raw resource.
     * getIdentifier returns 0 when no such resource exists.
     */
    private int getThemedRawId(String name) {
        name = name + "_" + LensflareSettings.getLightTheme(getContext());
        int identifier = getResources().getIdentifier(name, "raw", getContext().getPackageName());
        Log.i("sound", "getThemedResId, name = " + name + ", id = " + identifier);
        return identifier;
    }

    /**
     * Only the first call uses the given context to construct the view. Later calls ignore it and
     * rebuild the existing instance through resetState, which recreates all views and animators
     * and forces a new sound pool.
     */
    public static LensFlareView getInstance(Context context) {
        if (instance == null) {
            instance = new LensFlareView(context);
        } else {
            instance.resetState();
        }
        return instance;
    }

    /**
     * Readable name for log lines: the resource entry name for flare views, toString otherwise.
     */
    private String viewName(View view) {
        return view instanceof FlareImageView ? ((FlareImageView) view).getName() : view.toString();
    }

    /**
     * Plays a loaded sound only if it is loaded and enabled and a pool exists. Both channels get
     * the GlobalSettings volume, with priority 0, no loop and normal rate. The stream id that play
     * returns is not kept.
     */
    private void playSound(int soundId) {
        if (this.soundLoaded && this.soundEnabled && this.soundPool != null) {
            LogUtil.i(this.tag, "playSound, i = " + soundId);
            this.soundPool.play(soundId, GlobalSettings.getSoundVolume(this.context.getApplicationContext()), GlobalSettings.getSoundVolume(this.context.getApplicationContext()), 0, 0, 1.0f);
        }
    }

    /**
     * Tolerates null and cancels only running animators, so it can be called before
     * createAnimators has run.
     */
    private void cancelAnimator(Animator animator) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    /**
     * Alpha exactly 0 hides the view instead of setting alpha. A view that has never been laid out
     * (width 0) is made INVISIBLE, not GONE, so it still takes part in layout and gets a size,
     * which positionView needs. Any other alpha makes the view visible and applies the value
     * unchanged.
     */
    private void setAlphaAndVisibility(View view, float alpha) {
        LogUtil.i(this.tag, "setAlphaAndVisibility, view = " + viewName(view) + ", alpha = " + alpha);
        if (alpha == 0.0f) {
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(view.getWidth() == 0 ? View.INVISIBLE : View.GONE);
            }
        } else {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            view.setAlpha(alpha);
        }
    }

    /**
     * Places the view's center at a point interpolated from the from point to the to point. For
     * example, from (100,200) to (300,600) at fraction 0.4 gives (180,360). Unmeasured views are
     * skipped because their center offset would be wrong.
     */
    private void positionView(View view, float fromX, float fromY, float toX, float toY, float fraction) {
        float x = (fromX + ((toX - fromX) * fraction)) - (view.getWidth() / 2.0f);
        float y = (fromY + (fraction * (toY - fromY))) - (view.getHeight() / 2.0f);
        if (view.getWidth() != 0) {
            view.setX(x);
            view.setY(y);
        }
    }

    // Hexagons with a non-zero angle circle around the target point instead of lying on the flare line.
    private void setFlareTransform(View view, float fromX, float fromY, float toX, float toY, float fraction, float scale, int angle) {
        // Scale grows with drag distance and phase. For distance 360, scale 1 and phase 0 it is
        // 0.75 * 1 * 0.5 = 0.375. For distance 720 and phase 1 it is 1.
        float viewScale = (0.5f + 0.5f * ((float) this.distance / 720.0f)) * scale * (0.5f + 0.5f * this.phase);
        view.setScaleX(viewScale);
        view.setScaleY(viewScale);
        // At phase 0 each hexagon sits at half its fraction along the line, and at phase 1 at the
        // full fraction.
        float spread = 0.5f + 0.5f * this.phase;
        float x = (toX - fromX) * fraction * spread + fromX;
        float y = spread * ((toY - fromY) * fraction) + fromY;
        // The angle is turned from degrees into radians, then shifted by distance and phase so the
        // orbit turns as the finger moves. The radius is 300 px times the hexagon's scale.
        if (angle != 0) {
            float radius = 300.0f * scale;
            double radians = Math.PI * angle / 180.0d + (float) this.distance / 1000.0f * scale * scale + 1.0f * this.phase;
            x = (float) (radius * Math.cos(radians) + radius * Math.sin(radians)) + toX;
            y = (float) (Math.cos(radians) * radius + radius * -Math.sin(radians)) + toY;
        }
        view.setX(x - view.getWidth() / 2.0f);
        view.setY(y - view.getHeight() / 2.0f);
    }

    /**
     * Child views are added in draw order, back to front: vignette, center light, hexagon layer,
     * small hexagon layer, ring, long flare, particle, rainbow, then the hover light on top.
     * createCenterViews must run first because it creates the two layers the hexagon methods add
     * to. Animators are built last. Without force, existing children are kept. beforeInit is
     * cleared either way.
     */
    void initViews(boolean force) {
        if (getChildCount() == 0 || force) {
            LogUtil.d(this.tag, "this.getChildCount() == 0");
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            this.screenWidth = displayMetrics.widthPixels;
            this.screenHeight = displayMetrics.heightPixels;
            this.maxAlphaDistance = this.context.getResources().getDimensionPixelSize(R.dimen.max_alpha_distance);
            yOffset = this.context.getResources().getDimensionPixelSize(R.dimen.y_offset);
            createCenterViews();
            createHoverLight();
            createHexagons();
            createSmallHexagons();
            createAnimators();
        }

        this.beforeInit = false;
        this.delayedShowRunnable = null;
    }

    /**
     * Same theming scheme as getThemedRawId, but for drawables.
     */
    private int getThemedDrawableId(String name) {
        name = name + "_" + LensflareSettings.getLightTheme(context);
        int identifier = getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        LogUtil.i("debug", "getThemedResId, name = " + name + ", id = " + identifier);
        return identifier;
    }

    /**
     * Euclidean pixel distance from the anchor, which also refreshes normalizedDistance. For
     * example, a 300 by 400 offset gives 500.
     */
    private void updateDistance(float x, float y) {
        double pow = Math.pow((double) (x - this.anchorX), 2.0d) + Math.pow((double) (y - this.anchorY), 2.0d);
        this.distance = Math.sqrt(pow);
        this.normalizedDistance = ((float) this.distance) / this.maxAlphaDistance;
    }

    /**
     * Both hover animators are cancelled before the expand restarts, so the collapse cannot keep
     * shrinking the light while it grows again.
     */
    private void startHover(float x, float y) {
        this.hoverTargetX = x + this.xOffset;
        this.hoverTargetY = y + yOffset;
        this.rotateAnimator.start();
        cancelAnimator(this.hoverExpandAnimator);
        cancelAnimator(this.hoverCollapseAnimator);
        this.hoverExpandAnimator.start();
    }

    /**
     * Records the target only. The hover light catches up through moveHoverLight.
     */
    private void moveHover(float x, float y) {
        this.hoverTargetX = x + this.xOffset;
        this.hoverTargetY = y + yOffset;
    }

    final void updateCenterAlpha() {
        this.flareAlpha = clamp(this.alphaInput);
        setAlphaAndVisibility(this.centerLight, this.flareAlpha);
    }

    /**
     * The center light dims as the drag grows, while hexagons and vignette brighten. At
     * normalizedDistance 0.25 with intensity 1: flare 0.75, hexagons 0.75, vignette 0.325. At 0.5:
     * flare 0.5, hexagons 1, vignette 0.65.
     */
    final void updateFlareAlpha() {
        this.flareAlpha = clamp(this.flareIntensity * (1.0f - this.normalizedDistance));
        this.hexagonAlpha = clamp(3.0f * this.normalizedDistance);
        this.vignetteAlpha = clamp(1.3f * this.normalizedDistance);
        setAlphaAndVisibility(this.centerLight, this.flareAlpha);
        setAlphaAndVisibility(this.vignetteView, this.vignetteAlpha);
        for (int i = 0; i < this.hexagonCount; i++) {
            setAlphaAndVisibility(this.hexagons[i], this.hexagonAlpha);
        }
        FrameNotifier.onFrameUpdated();
    }

    /**
     * Center light scale is 1 + normalizedDistance, so 1.5 at half of maxAlphaDistance. With phase
     * 0.5 and normalizedDistance 0.5 the rotation is -15 - 80 = -95 degrees. The hexagon arrays
     * must be filled by setHexagonRandomTarget(false) before the first call.
     */
    final void updateFlarePosition() {
        float scale = 1.0f + (1.0f * this.normalizedDistance);
        this.centerLight.setScaleX(scale);
        this.centerLight.setScaleY(scale);
        float rotation = ((-30.0f) * 1.0f * this.phase) - (160.0f * this.normalizedDistance);
        this.centerLight.setRotation(rotation);
        positionView(this.centerLight, this.anchorX, this.anchorY, this.targetX, this.targetY, 1.0f);
        for (int i = 0; i < this.hexagonCount; i++) {
            setFlareTransform(this.hexagons[i], this.anchorX, this.anchorY, this.targetX, this.targetY, this.hexagonScaleList.get(i), this.hexagonScales[i], this.hexagonRotations[i]);
        }
        FrameNotifier.onFrameUpdated();
    }

    /**
     * For example, visibilityScale 0.5 and a stored flareAlpha of 0.8 show the center light at
     * 0.4. A product of exactly 0 hides the view.
     */
    final void applyVisibility() {
        float scale = this.visibilityScale;
        setAlphaAndVisibility(this.centerLight, this.flareAlpha * scale);
        setAlphaAndVisibility(this.vignetteView, this.vignetteAlpha * scale);
        for (int i = 0; i < this.hexagonCount; i++) {
            setAlphaAndVisibility(this.hexagons[i], this.hexagonAlpha * scale);
        }
        FrameNotifier.onFrameUpdated();
    }

    /**
     * Each call closes one third of the remaining gap. A light 90 px from its target moves to 60
     * px, then 40 px, then about 26.7 px, so it eases in without landing exactly on the target.
     */
    final void moveHoverLight() {
        this.hoverLight.setX(this.hoverLight.getX() + ((this.hoverTargetX - this.hoverLight.getWidth() / 2.0f) - this.hoverLight.getX()) / 3);
        this.hoverLight.setY(this.hoverLight.getY() + ((this.hoverTargetY - this.hoverLight.getHeight() / 2.0f) - this.hoverLight.getY()) / 3);
    }

    final void scaleHoverLight() {
        this.hoverLight.setScaleX(this.hoverLightScale);
        this.hoverLight.setScaleY(this.hoverLightScale);
    }

    /**
     * Small hexagons stay fully opaque up to progress 0.5 and then fade linearly, reaching 0.5
     * alpha at 0.75 and 0 at 1. This overrides the random alpha given by setHexagonRandomTarget.
     * Their spread grows from 20% to 100% of each random offset, and their scale from 0.7 to 1.5
     * times their own factor.
     */
    final void updateUnlockAnimation() {
        float smallAlpha = this.unlockProgress < 0.5f ? 1.0f : 1.0f - ((this.unlockProgress - 0.5f) * 2.0f);
        float spread = 0.2f + (0.8f * this.unlockProgress);
        for (int i = 0; i < this.smallHexagonCount; i++) {
            FlareImageView flareImageView = this.smallHexagons[i];
            setAlphaAndVisibility(flareImageView, smallAlpha);
            float scale = (0.7f + (0.8f * this.unlockProgress)) * this.smallHexagonScales[i];
            flareImageView.setScaleX(scale);
            flareImageView.setScaleY(scale);
            float x = this.anchorX + (this.hexagonOffsets[i].x * spread);
            float y = this.anchorY + (this.hexagonOffsets[i].y * spread);
            flareImageView.setX(x - flareImageView.getWidth() / 2.0f);
            flareImageView.setY(y - flareImageView.getHeight() / 2.0f);
        }
        // The particle runs on 1.8 times the progress. It stays opaque until about 0.28 and is
        // gone by about 0.56, and clamp holds it at 0 after that.
        float progress = 1.8f * this.unlockProgress;
        float alpha = clamp(progress < 0.5f ? 1.0f : 1.0f - ((progress - 0.5f) * 2.0f));
        float scale = 1.2f * this.unlockProgress;
        setAlphaAndVisibility(this.particleView, alpha);
        this.particleView.setScaleX(scale);
        this.particleView.setScaleY(scale);
        // Ring and long flare share this alpha on 1.4 times the progress: opaque until about 0.36,
        // gone by about 0.71. The ring scales from 0.5 to 1.5 and the long flare from 1.5 to 3.5,
        // turning 30 degrees from hexagonRotation.
        progress = 1.4f * this.unlockProgress;
        alpha = clamp(progress < 0.5f ? 1.0f : 1.0f - ((progress - 0.5f) * 2.0f));
        scale = this.unlockProgress + 0.5f;
        setAlphaAndVisibility(this.ringView, alpha);
        this.ringView.setScaleX(scale);
        this.ringView.setScaleY(scale);
        setAlphaAndVisibility(this.longFlareView, alpha);
        scale = 1.5f + (this.unlockProgress * 2.0f);
        this.longFlareView.setScaleX(scale);
        this.longFlareView.setScaleY(scale);
        this.longFlareView.setRotation(this.hexagonRotation + (30.0f * this.unlockProgress));
        FrameNotifier.onFrameUpdated();
    }

    /**
     * Alpha rises from 0 to 1 at progress 0.5 and falls back to 0 at 1, for example 0.25 gives
     * 0.5. The rainbow sits 40% of the way from anchor to target and grows from 1 to 2.3 times its
     * size.
     */
    final void updateRainbow() {
        float scale = 1.0f + (1.3f * this.rainbowProgress);
        float progress = this.rainbowProgress;
        float alpha = progress < 0.5f ? progress * 2.0f : 1.0f - ((progress - 0.5f) * 2.0f);
        setAlphaAndVisibility(this.rainbowView, alpha);
        positionView(this.rainbowView, this.anchorX, this.anchorY, this.targetX, this.targetY, 0.4f);
        this.rainbowView.setScaleX(scale);
        this.rainbowView.setScaleY(scale);
        FrameNotifier.onFrameUpdated();
    }

    /**
     * Hides every flare view and cancels the flare animators. The hover light and its expand and
     * collapse animators are left as they are; stopHover handles those.
     */
    private void resetViews() {
        setAlphaAndVisibility(this.centerLight, 0.0f);
        setAlphaAndVisibility(this.ringView, 0.0f);
        setAlphaAndVisibility(this.longFlareView, 0.0f);
        setAlphaAndVisibility(this.rainbowView, 0.0f);
        setAlphaAndVisibility(this.particleView, 0.0f);
        setAlphaAndVisibility(this.vignetteView, 0.0f);
        for (int i = 0; i < this.hexagonCount; i++) {
            setAlphaAndVisibility(this.hexagons[i], 0.0f);
        }
        for (int i = 0; i < this.smallHexagonCount; i++) {
            setAlphaAndVisibility(this.smallHexagons[i], 0.0f);
        }
        cancelAnimator(this.affordanceAnimator);
        cancelAnimator(this.sweepAnimator);
        cancelAnimator(this.fadeOutAnimator);
        cancelAnimator(this.touchDownAnimator);
        cancelAnimator(this.unlockAnimator);
        cancelAnimator(this.rotateAnimator);
        cancelAnimator(this.flashAnimator);
        cancelAnimator(this.lingerAnimator);
    }

    /**
     * The expand is cancelled first so the collapse, which always runs from 1 to 0, is the only
     * animator changing the hover scale.
     */
    private void stopHover() {
        cancelAnimator(this.rotateAnimator);
        cancelAnimator(this.hoverExpandAnimator);
        cancelAnimator(this.hoverCollapseAnimator);
        this.hoverCollapseAnimator.start();
    }

    /**
     * Anchors the flare on the unlock point from showUnlockAffordance and draws new hexagon
     * targets. Because from and to are the same point, positionView centers the views there
     * whatever the fraction. The affordance animator is cancelled first so it restarts from its
     * beginning.
     */
    final void playUnlockAffordance() {
        if (!this.beforeInit) {
            LogUtil.d("LensFlare1", "playUnlockAffordance");
            this.anchorX = this.unlockPoint.x;
            this.anchorY = this.unlockPoint.y;
            setHexagonRandomTarget(false);
            positionView(this.ringView, this.anchorX, this.anchorY, this.anchorX, this.anchorY, 1.0f);
            positionView(this.longFlareView, this.anchorX, this.anchorY, this.anchorX, this.anchorY, 1.0f);
            positionView(this.particleView, this.anchorX, this.anchorY, this.anchorX, this.anchorY, 1.0f);
            positionView(this.centerLight, this.anchorX, this.anchorY, this.anchorX, this.anchorY, 1.0f);
            cancelAnimator(this.affordanceAnimator);
            this.affordanceAnimator.start();
            this.flashAnimator.start();
        }
    }

    /**
     * Every animator is built here and gets this view in its listener. Sweep, touch-down,
     * affordance, unlock, rotate and hover-expand run 0 to 1; fade-out and hover-collapse run 1 to
     * 0. resetState rebuilds them all through initViews(true).
     */
    private void createAnimators() {
        this.sweepAnimator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        this.sweepAnimator.setInterpolator(new FlareInterpolator(this));
        this.sweepAnimator.setDuration(this.sweepDuration);
        this.sweepAnimator.addUpdateListener(new SweepUpdateListener(this));
        this.touchDownAnimator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        this.touchDownAnimator.setInterpolator(new FlareInterpolator(this));
        this.touchDownAnimator.setDuration(this.touchDownDuration);
        this.touchDownAnimator.addUpdateListener(new PulseUpdateListener(this));
        this.affordanceAnimator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        this.affordanceAnimator.setInterpolator(new FlareInterpolator(this));
        this.affordanceAnimator.setDuration(this.affordanceDuration);
        this.affordanceAnimator.addUpdateListener(new AffordanceUpdateListener(this));
        this.fadeOutAnimator = ValueAnimator.ofFloat(new float[]{1.0f, 0.0f});
        this.fadeOutAnimator.setInterpolator(new LinearInterpolator());
        this.fadeOutAnimator.setDuration(this.fadeOutDuration);
        this.fadeOutAnimator.addUpdateListener(new FadeOutUpdateListener(this));
        this.unlockAnimator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        this.unlockAnimator.setInterpolator(new FlareInterpolator(this));
        this.unlockAnimator.setDuration(this.unlockDuration);
        this.unlockAnimator.addUpdateListener(new UnlockUpdateListener(this));
        this.rotateAnimator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        this.rotateAnimator.setInterpolator(new LinearInterpolator());
        this.rotateAnimator.setRepeatCount(10000);
        this.rotateAnimator.setDuration(this.rotateDuration);
        this.rotateAnimator.addUpdateListener(new RotateUpdateListener(this));
        this.hoverExpandAnimator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        this.hoverExpandAnimator.setInterpolator(new EaseInterpolator(this, Ease.OUT, 8.0f));
        this.hoverExpandAnimator.setDuration(this.hoverExpandDuration);
        this.hoverExpandAnimator.addUpdateListener(new HoverUpdateListener(this));
        this.hoverCollapseAnimator = ValueAnimator.ofFloat(new float[]{1.0f, 0.0f});
        this.hoverCollapseAnimator.setInterpolator(new FlareInterpolator(this));
        this.hoverCollapseAnimator.setDuration(this.hoverCollapseDuration);
        this.hoverCollapseAnimator.addUpdateListener(new CollapseUpdateListener(this));
        // Flash ends at flashMaxAlpha, where linger begins.
        this.flashAnimator = ValueAnimator.ofFloat(new float[]{0.0f, this.flashMaxAlpha});
        this.flashAnimator.setInterpolator(new LinearInterpolator());
        this.flashAnimator.setDuration(this.flashDuration);
        this.flashAnimator.addUpdateListener(new FlashUpdateListener(this));
        this.lingerAnimator = ValueAnimator.ofFloat(new float[]{this.flashMaxAlpha, 0.0f});
        this.lingerAnimator.setInterpolator(new LinearInterpolator());
        this.lingerAnimator.setDuration(this.lingerDuration);
        this.lingerAnimator.addUpdateListener(new LingerUpdateListener(this));
    }

    /**
     * hexagonCount comes from the length of the id array, so adding an id resizes all parallel
     * arrays. Each themed drawable must exist, because getResourceEntryName throws
     * Resources.NotFoundException for an id of 0. Each hexagon starts hidden with a random tilt of
     * 0 to 20 degrees.
     */
    private void createHexagons() {
        this.hexagonResIds = new int[]{getThemedDrawableId("keyguard_flare_hexagon_blue"), getThemedDrawableId("keyguard_flare_hexagon_orange"), getThemedDrawableId("keyguard_flare_hexagon_blue"), getThemedDrawableId("keyguard_flare_hexagon_orange"), getThemedDrawableId("keyguard_flare_hexagon_green"), getThemedDrawableId("keyguard_flare_hexagon_green")};
        this.hexagonCount = this.hexagonResIds.length;
        this.hexagons = new FlareImageView[this.hexagonCount];
        this.hexagonRotations = new int[this.hexagonCount];
        this.hexagonScaleList = new ArrayList<>();
        this.hexagonScales = new float[this.hexagonCount];
        for (int i = 0; i < this.hexagonCount; i++) {
            FlareImageView flareImageView = new FlareImageView(this.context, this.context.getResources().getResourceEntryName(this.hexagonResIds[i]));
            flareImageView.setImageResource(this.hexagonResIds[i]);
            float random = (float) (20.0d * Math.random());
            setAlphaAndVisibility(flareImageView, 0.0f);
            flareImageView.setRotation(random);
            hexagonLayer.addView(flareImageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.hexagons[i] = flareImageView;
        }
    }

    /**
     * Starts at scale 0, so it stays invisible until the expand animator scales it up.
     */
    private void createHoverLight() {
        hoverLight = new FlareImageView(this.context, this.context.getResources().getResourceEntryName(getThemedDrawableId("keyguard_flare_hoverlight")));
        this.hoverLight.setImageResource(getThemedDrawableId("keyguard_flare_hoverlight"));
        this.hoverLight.setScaleX(0.0f);
        this.hoverLight.setScaleY(0.0f);
        addView(hoverLight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds new small-hexagon arrays on every call. With randomizeEach false, all seven share one
     * angle and lie along one ray at random distances up to tapRandomMax; with true, each gets its
     * own angle. Each small hexagon becomes visible at once with alpha 0.5 to 1 and a scale factor
     * of 0.3 to 1.1.
     */
    private void setHexagonRandomTarget(boolean randomizeEach) {
        this.hexagonOffsets = new Point[this.smallHexagonCount];
        this.smallHexagonScales = new float[this.smallHexagonCount];
        this.hexagonRotation = (int) (360.0d * Math.random());
        for (int i = 0; i < this.smallHexagonCount; i++) {
            if (randomizeEach) {
                this.hexagonRotation = (int) (360.0d * Math.random());
            }
            int radius = (int) (this.tapRandomMax * Math.random());
            int offsetX = (int) ((float) Math.cos(this.hexagonRotation) * radius);
            int offsetY = (int) (radius * (float) Math.sin(this.hexagonRotation));
            this.hexagonOffsets[i] = new Point(offsetX, offsetY);
            this.smallHexagonScales[i] = 0.3f + (float) (0.8f * Math.random());
            float random = ((float) Math.random()) * 0.5f;
            setAlphaAndVisibility(this.smallHexagons[i], random + 0.5f);
        }
        // Hexagon fractions start at 0.2, 0.44, 0.68, 0.92, 1.16 and 1.40, each shifted by up to
        // ±0.2, then shuffled so index no longer sets the order. With a shift of +0.1 at index 2
        // the fraction is 0.78, and the hexagon's scale is 0.2 more, 0.98.
        if (!randomizeEach) {
            if (this.hexagonScaleList != null) {
                this.hexagonScaleList.clear();
            }
            for (int i = 0; i < this.hexagonCount; i++) {
                float jitter = 0.4f * (((float) Math.random()) - 0.5f);
                this.hexagonScaleList.add(jitter + (0.24f * i + 0.2f));
            }
            Collections.shuffle(this.hexagonScaleList);
            for (int i = 0; i < this.hexagonCount; i++) {
                FlareImageView flareImageView = this.hexagons[i];
                // Every hexagon currently takes this branch and stays on the flare line.
                if (i < this.hexagonCount + 0) {
                    this.hexagonRotations[i] = 0;
                    this.hexagonScales[i] = 0.2f + this.hexagonScaleList.get(i);
                } else {
                    this.hexagonRotations[i] = (int) (360.0d * Math.random());
                    this.hexagonScales[i] = 0.6f + (float) Math.random();
                }
                flareImageView.setScaleX(this.hexagonScales[i]);
                flareImageView.setScaleY(this.hexagonScales[i]);
            }
            this.particleView.setRotation(this.hexagonRotation);
        }
    }

    /**
     * Any pending sound callback is cancelled first. When lockscreen sound is off, only
     * soundEnabled is cleared and any existing pool is kept, so playSound stays silent until sound
     * is turned back on.
     */
    private void setSound(boolean forceReload) {
        int streamType;
        cancelPendingSound();
        if (GlobalSettings.isLockscreenSoundEnabled(this.context.getApplicationContext())) {
            this.soundEnabled = true;
            streamType = GlobalSettings.getStreamType(this.context.getApplicationContext());
            // A new pool is built only when none exists, a reload is forced, or the stream type
            // has changed. Otherwise the loaded sound ids stay valid. A replaced pool is released.
            if (this.soundPool == null || forceReload || streamType != this.mStreamType) {
                if (this.soundPool != null) {
                    this.soundPool.release();
                }
                // SoundPool with up to 10 streams on the configured stream type. Loading is
                // asynchronous, and the returned ids are kept for playSound.
                this.soundPool = new SoundPool(10, streamType, 0);
                this.tapSoundId = this.soundPool.load(this.context, getThemedRawId("lens_flare_tap"), 1);
                this.unlockSoundId = this.soundPool.load(this.context, getThemedRawId("lens_flare_unlock"), 1);
                LogUtil.d(this.tag, "LensFlare sound : load");
                this.mStreamType = streamType;
            }
            return;
        }
        this.soundEnabled = false;
    }

    /**
     * The vignette is decoded as ALPHA_8, one byte per pixel with only the alpha channel, and
     * stretched with FIT_XY over the whole layout. Unlike the other images it is not themed.
     * Everything is added hidden, so nothing shows until an animation sets an alpha.
     */
    private void createCenterViews() {
        vignetteView = new ImageView(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        vignetteView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.keyguard_flare_vignetting, options));
        vignetteView.setScaleType(ImageView.ScaleType.FIT_XY);
        vignetteView.setAlpha(0.0f);
        addView(vignetteView);
        centerLight = new FlareImageView(this.context, this.context.getResources().getResourceEntryName(getThemedDrawableId("keyguard_flare_light_00040")));
        centerLight.setImageResource(getThemedDrawableId("keyguard_flare_light_00040"));
        addView(centerLight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setAlphaAndVisibility(this.centerLight, 0.0f);
        hexagonLayer = new FrameLayout(context);
        addView(hexagonLayer);
        smallHexagonLayer = new FrameLayout(context);
        addView(smallHexagonLayer);
        ringView = new FlareImageView(this.context, this.context.getResources().getResourceEntryName(getThemedDrawableId("keyguard_flare_ring")));
        this.ringView.setImageResource(getThemedDrawableId("keyguard_flare_ring"));
        addView(ringView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setAlphaAndVisibility(this.ringView, 0.0f);
        longFlareView = new FlareImageView(this.context, this.context.getResources().getResourceEntryName(getThemedDrawableId("keyguard_flare_long")));
        this.longFlareView.setImageResource(getThemedDrawableId("keyguard_flare_long"));
        addView(longFlareView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setAlphaAndVisibility(this.longFlareView, 0.0f);
        this.particleView = new FlareImageView(this.context, this.context.getResources().getResourceEntryName(getThemedDrawableId("keyguard_flare_particle")));
        this.particleView.setImageResource(getThemedDrawableId("keyguard_flare_particle"));
        addView(this.particleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setAlphaAndVisibility(this.particleView, 0.0f);
        this.rainbowView = new FlareImageView(this.context, this.context.getResources().getResourceEntryName(getThemedDrawableId("keyguard_flare_rainbow")));
        this.rainbowView.setImageResource(getThemedDrawableId("keyguard_flare_rainbow"));
        addView(this.rainbowView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setAlphaAndVisibility(this.rainbowView, 0.0f);
    }

    /**
     * Colors cycle blue, orange, green by index. Seven views give blue, orange, green, blue,
     * orange, green, blue, each with a random rotation of 0 to 359 degrees.
     */
    private void createSmallHexagons() {
        this.smallHexagons = new FlareImageView[this.smallHexagonCount];
        for (int i = 0; i < this.smallHexagonCount; i++) {
            int resId;
            switch (i % 3) {
                case 0:
                    resId = getThemedDrawableId("keyguard_flare_hexagon_blue");
                    break;
                case 1:
                    resId = getThemedDrawableId("keyguard_flare_hexagon_orange");
                    break;
                case 2:
                    resId = getThemedDrawableId("keyguard_flare_hexagon_green");
                    break;
                default:
                    resId = 0;
                    break;
            }
            FlareImageView flareImageView = new FlareImageView(this.context, this.context.getResources().getResourceEntryName(resId));
            flareImageView.setImageResource(resId);
            setAlphaAndVisibility(flareImageView, 0.0f);
            flareImageView.setRotation((int) (360.0d * Math.random()));
            smallHexagonLayer.addView(flareImageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.smallHexagons[i] = flareImageView;
        }
    }

    /**
     * Nothing is done when the lock screen is shown; setup happens in show and onScreenTurnedOn.
     */
    @Override
    public void onLockscreenShown() {
    }

    /**
     * Removes the posted callback, if any, so it cannot run after sound has been set up again.
     */
    private void cancelPendingSound() {
        if (this.pendingSoundRunnable != null) {
            removeCallbacks(this.pendingSoundRunnable);
            this.pendingSoundRunnable = null;
        }
    }

    /**
     * A move with no touch in progress starts a new flare at that point. While the touch-down
     * animator runs, the alpha refresh here is skipped, and during the 6 second sweep the position
     * refresh is skipped; the target and distance are still updated.
     */
    public void moveFlare(float x, float y) {
        if (!this.touching) {
            startFlare(x, y);
        } else {
            this.targetX = this.xOffset + x;
            this.targetY = y + this.yOffset;
            updateDistance(this.targetX, this.targetY);
            if (!this.touchDownAnimator.isRunning()) {
                updateFlareAlpha();
            }
            if (!this.sweepAnimator.isRunning()) {
                updateFlarePosition();
            }
        }
    }

    /**
     * Removes the posted DelayedUnlockRunnable, if any, so it cannot start the affordance after a
     * touch or reset.
     */
    private void cancelDelayedUnlock() {
        LogUtil.d("LensFlare1", "remove delayed UnlockAffordance callback = " + this.unlockRunnable);
        if (unlockRunnable != null) {
            this.removeCallbacks(this.unlockRunnable);
            this.unlockRunnable = null;
        }
    }

    /**
     * Views are reset while they still exist, then removed and rebuilt with new animators. Sound
     * is then forced to reload into a new pool.
     */
    private void resetState() {
        resetViews();
        playAffordance = false;
        cancelDelayedUnlock();
        removeAllViews();
        initViews(true);
        setSound(true);
    }

    /**
     * Runs only after the screen has turned on and before any touch down. The unlock point is the
     * center of the rect using integer division, so (100,200,300,260) gives (200,230). A new
     * request replaces any pending one.
     */
    @Override
    public void showUnlockAffordance(long delay, Rect rect) {
        LogUtil.i("LensFlare1", "showUnlockAffordance: " + rect + ", startDelay: " + delay + ", isPlayAffordance: " + this.playAffordance);
        if (playAffordance && !touchDown) {
            cancelDelayedUnlock();
            this.unlockPoint.x = rect.left + (rect.right - rect.left) / 2;
            this.unlockPoint.y = rect.top + (rect.bottom - rect.top) / 2;
            this.unlockRunnable = new DelayedUnlockRunnable(this);
            postDelayed(this.unlockRunnable, delay);
        }
    }

    /**
     * Fixed delay of 350 ms.
     */
    @Override
    public long getUnlockDelay() {
        return 350L;
    }

    /**
     * Always returns false, so hover events are never consumed. Before init they are ignored.
     * ACTION_CANCEL collapses the light just as hover exit does.
     */
    @Override
    public boolean handleHoverEvent(MotionEvent motionEvent) {
        LogUtil.d(this.tag, "handleHoverEvent");
        if (this.beforeInit) {
            LogUtil.d(this.tag, "Return handleTouchEvent!!! Becuase isBeforeInit is true");
            return false;
        }
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_HOVER_EXIT:
                stopHover();
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                moveHover(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                startHover(motionEvent.getX(), motionEvent.getY());
                break;
        }
        return false;
    }

    /**
     * Always returns true, so the touch stream is consumed even before init. On a down, startFlare
     * runs before touchDown is set. Other actions, such as extra pointers going down, are ignored.
     */
    @Override
    public boolean handleTouchEvent(View view, MotionEvent motionEvent) {
        if (this.beforeInit) {
            LogUtil.d(this.tag, "Return handleTouchEvent!!! Becuase isBeforeInit is true");
            return true;
        }
        // Moves are followed only when the action index is 0.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startFlare(motionEvent.getX(), motionEvent.getY());
            LogUtil.i(this.tag, "down......");
            this.touchDown = true;
        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE && motionEvent.getActionIndex() == 0) {
            moveFlare(motionEvent.getX(), motionEvent.getY());
        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            releaseFlare();
            LogUtil.i(this.tag, "up......");
        }
        return true;
    }

    /**
     * Lifting the finger fades the flare through fadeOutAnimator. touchDown stays set until reset.
     */
    public void releaseFlare() {
        this.touching = false;
        cancelAnimator(this.touchDownAnimator);
        this.fadeOutAnimator.start();
    }

    /**
     * Distance is zeroed and the target set to the anchor before updateFlarePosition, so the
     * center light starts at scale 1 and every hexagon sits on the anchor. setHexagonRandomTarget
     * must run first because it fills the arrays updateFlarePosition reads. Each animator is
     * cancelled before it starts so all restart from the beginning. Flash and linger are stopped
     * and not restarted.
     */
    public void startFlare(float x, float y) {
        this.touching = true;
        cancelDelayedUnlock();
        this.distance = 0.0d;
        this.normalizedDistance = 0.0f;
        this.anchorX = this.xOffset + x;
        this.anchorY = y + yOffset;
        this.targetX = this.anchorX;
        this.targetY = this.anchorY;
        setHexagonRandomTarget(false);
        updateFlarePosition();
        positionView(this.ringView, this.anchorX, this.anchorY, this.anchorX, this.anchorY, 1.0f);
        positionView(this.longFlareView, this.anchorX, this.anchorY, this.anchorX, this.anchorY, 1.0f);
        positionView(this.particleView, this.anchorX, this.anchorY, this.anchorX, this.anchorY, 1.0f);
        positionView(this.centerLight, this.anchorX, this.anchorY, this.anchorX, this.anchorY, 1.0f);
        cancelAnimator(this.fadeOutAnimator);
        cancelAnimator(this.sweepAnimator);
        cancelAnimator(this.touchDownAnimator);
        cancelAnimator(this.affordanceAnimator);
        cancelAnimator(this.flashAnimator);
        cancelAnimator(this.lingerAnimator);
        this.sweepAnimator.start();
        this.touchDownAnimator.start();
        this.affordanceAnimator.start();
        this.playSound(this.tapSoundId);
    }

    /**
     * Before init this only builds the views, with no sound or animation. Otherwise the rainbow is
     * turned to the drag direction minus 40 degrees: a drag to the right gives 0 - 40 = -40, and a
     * drag straight down gives 90 - 40 = 50. atan2(0,0) gives 0 when nothing was dragged.
     */
    @Override
    public void handleUnlock(View view, MotionEvent motionEvent) {
        LogUtil.d(this.tag, "handleUnlock");
        if (this.beforeInit) {
            LogUtil.d(this.tag, "unlock before init");
            this.initViews(false);
        } else {
            this.playSound(this.unlockSoundId);
            float angle = (float) ((180.0d * Math.atan2(this.targetY - this.anchorY, this.targetX - this.anchorX)) / Math.PI);
            this.rainbowView.setRotation(angle - 40.0f);
            this.unlockAnimator.start();
        }
    }

    /**
     * Has no effect before init. Clearing touchDown lets a later showUnlockAffordance schedule
     * again.
     */
    @Override
    public void reset() {
        LogUtil.d(this.tag, "reset");
        if (!this.beforeInit) {
            this.resetViews();
            this.playAffordance = false;
            this.cancelDelayedUnlock();
            this.touchDown = false;
        }
    }

    /**
     * Arms the next showUnlockAffordance call.
     */
    @Override
    public void onScreenTurnedOn() {
        LogUtil.d("LensFlare1", "screenTurnedOn");
        this.playAffordance = true;
    }

    /**
     * Disarms the affordance until the screen turns on again. Before init it posts
     * DelayedShowRunnable once; initViews clears the field afterward. setSound(false) keeps the
     * current pool unless the stream type has changed.
     */
    @Override
    public void show() {
        LogUtil.d(this.tag, "show");
        this.playAffordance = false;
        if (this.beforeInit) {
            LogUtil.d(this.tag, "isBeforeInit is true");
            if (this.delayedShowRunnable == null) {
                this.delayedShowRunnable = new DelayedShowRunnable(this);
                LogUtil.d(this.tag, "this.postDelayed, createdDelaytime = " + this.createdDelay);
                this.postDelayed(this.delayedShowRunnable, this.createdDelay);
            }
        }
        this.setSound(false);
    }

}
