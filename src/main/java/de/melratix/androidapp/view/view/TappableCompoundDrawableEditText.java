/*
 * An EditText that lets a listener be attached to each of its four compound drawables and calls it
 * when a tap lands on that drawable. Every touch event first goes through a GestureDetector whose
 * listener looks up the registered drawable under the touch point. onDown claims the down event
 * when it hits such a drawable, and onSingleTapUp calls the matching listener, whose result
 * decides whether the tap is consumed. Events the detector does not consume go on to the normal
 * EditText handling.
 */
package de.melratix.androidapp.view.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.EditText;

public class TappableCompoundDrawableEditText extends EditText {

    /**
     * Indexed by enum ordinal; getCompoundDrawables returns left, top, right, bottom, so the enum
     * must keep that order.
     */
    private final OnCompoundDrawableTapListener[] compoundTouchListeners = new OnCompoundDrawableTapListener[CompoundDrawableLocation.values().length];
    GestureDetector detector = new GestureDetector(new MySimpleOnGestureListener());

    public static enum CompoundDrawableLocation {
        Left,
        Top,
        Right,
        Bottom
    }

    public static abstract interface OnCompoundDrawableTapListener {
        public abstract boolean onCompoundDrawableTap();
    }

    public TappableCompoundDrawableEditText(Context context) {
        super(context);
    }

    public TappableCompoundDrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TappableCompoundDrawableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each location holds one listener; setting another replaces it and null removes it.
     */
    public void setCompoundDrawableTouchListener(CompoundDrawableLocation location, OnCompoundDrawableTapListener listener) {
        compoundTouchListeners[location.ordinal()] = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // A handled event, such as a down on a registered drawable or a tap its listener accepts,
        // skips EditText's own touch handling.
        if(detector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            OnCompoundDrawableTapListener listener = listenerForEventLocation(event);
            // The tap is consumed only when a listener sits under the touch and returns true.
            return listener != null && listener.onCompoundDrawableTap();
        }

        @Override
        public boolean onDown(MotionEvent event) {
            OnCompoundDrawableTapListener listener = listenerForEventLocation(event);
            // A hit on a registered drawable consumes the down event so EditText does not also
            // start handling it.
            return listener != null;
        }

        private OnCompoundDrawableTapListener listenerForEventLocation(MotionEvent event) {
            Drawable[] compoundDrawables = TappableCompoundDrawableEditText.this.getCompoundDrawables();
            // Locations are checked in Left, Top, Right, Bottom order, so where hit areas overlap,
            // as at corners, the earlier one wins; drawables without a listener are skipped.
            for (CompoundDrawableLocation location : CompoundDrawableLocation.values()) {
                int ordinal = location.ordinal();
                Drawable drawable = compoundDrawables[ordinal];
                OnCompoundDrawableTapListener listener = compoundTouchListeners[ordinal];
                if ((drawable == null) || (listener == null))
                    continue;
                int x = (int)event.getX();
                int y = (int)event.getY();
                Rect drawableBounds = drawable.getBounds();

                // The hit area is the strip of the drawable's size along the matching edge, inside
                // the padding lines, widened by 10 pixels on each side.
                int width = TappableCompoundDrawableEditText.this.getWidth();
                int height = TappableCompoundDrawableEditText.this.getHeight();
                int paddingLeft = TappableCompoundDrawableEditText.this.getPaddingLeft();
                int paddingTop = TappableCompoundDrawableEditText.this.getPaddingTop();
                double hitLeft = paddingLeft - 10.0;
                double hitRight = width - TappableCompoundDrawableEditText.this.getPaddingRight() + 10.0;
                double hitTop = paddingTop - 10.0;
                double hitBottom = height - TappableCompoundDrawableEditText.this.getPaddingBottom() + 10.0;
                // Each case narrows one edge of the padded box; with width 400, height 100,
                // padding 20 and a 48-pixel right drawable, the area is x 342 to 390 and y 10 to
                // 90, so a touch at 360,50 hits.
                switch (location) {
                    case Left: hitRight = paddingLeft + drawableBounds.width() + 10.0; break;
                    case Right: hitLeft = width - drawableBounds.width() - 10.0; break;
                    case Top: hitBottom = paddingTop + drawableBounds.height() + 10.0; break;
                    case Bottom: hitTop = hitBottom - 20.0 - drawableBounds.height(); break;
                }
                if ((x < hitLeft) || (x > hitRight) || (y < hitTop) || (y > hitBottom)) {
                    continue;
                }
                return listener;
            }
            return null;
        }
    }
}
