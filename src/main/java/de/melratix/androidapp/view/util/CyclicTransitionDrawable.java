/*
 * A drawable of exactly two layers that, while not stopped, cross-fades from the current layer to
 * the other over a fixed duration and then swaps them. While stopped, it draws only the current
 * layer. Each finished fade advances the index and restarts the clock. In the STOPPING state, it
 * settles to STOPPED once layer 0 is current again. Each frame calls invalidateSelf to request the
 * next one.
 */
package de.melratix.androidapp.view.util;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.common.base.Preconditions;

public final class CyclicTransitionDrawable extends LayerDrawable implements Drawable.Callback {

	private final long duration;

    private TransitionState transitionStatus;

	private final Drawable[] drawables;

	private int currentDrawableIndex;

	private long startTimeMillis;

    private final ReversibleInterpolator interpolator;

	public CyclicTransitionDrawable(Drawable[] layers, int durationMillis) {
		super(layers);
        interpolator = new ReversibleInterpolator(new LinearInterpolator());
        // Guava's check throws IllegalArgumentException unless there are exactly two layers.
        Preconditions.checkArgument(layers.length == 2);
		this.drawables = layers;
		this.duration = durationMillis;
		// Uses the same uptime clock that draw measures elapsed time against.
		startTimeMillis = SystemClock.uptimeMillis();
        transitionStatus = TransitionState.STOPPED;
		currentDrawableIndex = 0;
	}

	@Override
	public void draw(Canvas canvas) {
        if (transitionStatus == TransitionState.STOPPED) {
            getDrawable(currentDrawableIndex).draw(canvas);
            return;
        }

		// The elapsed fraction is clamped to 0..1. For example, with a 1000 ms duration and 250 ms
		// elapsed, it is 0.25, so alpha is (int) 63.75 = 63, and the current layer is drawn at
		// 192.
		final float normalized = (float) (SystemClock.uptimeMillis() - startTimeMillis) / duration;
		final float clamp2 = Math.max(Math.min(1.0f, normalized), 0.0f);
        final boolean done = clamp2 >= 1.0f;
        final int alpha = (int) (255 * interpolator.getInterpolation(clamp2));

        final int fromIndex = currentDrawableIndex;
        final int toIndex = (currentDrawableIndex + 1) % drawables.length;

        final Drawable fromDrawable = getDrawable(fromIndex);
        final Drawable toDrawable = getDrawable(toIndex);

        // Cross-fade: the current layer fades out while the next one fades in.
        fromDrawable.setAlpha(255 - alpha);
        fromDrawable.draw(canvas);
        // Alpha is restored to 255 after drawing, so the stopped path later draws the layer fully
        // opaque.
        fromDrawable.setAlpha(255);

        // At alpha 0 the incoming layer would be invisible, so it is not drawn.
        if (alpha > 0) {
            toDrawable.setAlpha(alpha);
            toDrawable.draw(canvas);
            toDrawable.setAlpha(255);
        }

        // With two layers, the index alternates 0, 1, 0, and restarting the clock makes the next
        // fade run back the other way.
        if (done) {
			currentDrawableIndex = toIndex;
			startTimeMillis = SystemClock.uptimeMillis();
            // Stopping waits until layer 0 is current, so the drawable always comes to rest on the
            // first layer.
            if (transitionStatus == TransitionState.STOPPING && currentDrawableIndex == 0) {
                transitionStatus = TransitionState.STOPPED;
            }
		}

		invalidateSelf();
	}

    /**
     * Interpolator wrapper that can be reversed at any time during the interpolation.
     */
    private final class ReversibleInterpolator implements Interpolator {
        private final Interpolator interpolator;
        private boolean reversed = false;

        public ReversibleInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }

        /**
         * Each call toggles the direction, so the wrapped output changes from v to 1 - v or back.
         */
        public void reverse() {
            reversed = !reversed;
        }

        @Override
        public float getInterpolation(float input) {
            final float value = interpolator.getInterpolation(input);
            return reversed ? (1.0f - value) : value;
        }
    }

    protected static enum TransitionState {
        STOPPED,
        STOPPING,
        RUNNING,
        PAUSED
    }
}
