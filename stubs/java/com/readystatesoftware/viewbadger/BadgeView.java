/*
 * Stand-in for BadgeView of the android-viewbadger library (com.readystatesoftware.viewbadger),
 * which no served package provides. Written from this app's callers: a small rounded label, such as
 * a count, laid over a corner of another view. The target view is put into a frame in its own place
 * in the layout, and the badge lies in that frame above it; more badges on the same target share
 * the frame. The badge stays hidden until show().
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    /** The one position callers ask for besides the default, top right. */
    private static final int POSITION_BOTTOM_LEFT = 3;

    /** The frame that takes the target's place. */
    private static final class BadgeFrame extends FrameLayout {
        BadgeFrame(Context context) {
            super(context);
        }
    }

    private int badgePosition;
    private int horizontalMargin;
    private int verticalMargin;
    private int badgeColor = Color.RED;

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        final int padding = dip(4);
        setPadding(padding, 0, padding, 0);
        setVisibility(GONE);
        attachTo(target);
    }

    private void attachTo(View target) {
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }
        final ViewGroup parent = (ViewGroup) target.getParent();
        final FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (parent instanceof BadgeFrame) {
            parent.addView(this, badgeParams);
            return;
        }
        final BadgeFrame frame = new BadgeFrame(getContext());
        final int index = parent.indexOfChild(target);
        final ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);
        parent.addView(frame, index, targetParams);
        frame.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this, badgeParams);
    }

    /** 3 bottom left, else top right (the default). */
    public void setBadgePosition(int position) {
        this.badgePosition = position;
    }

    /** Distances from the target's edges, in dip; negative ones let the badge stand out. */
    public void setBadgeMargin(int horizontal, int vertical) {
        this.horizontalMargin = dip(horizontal);
        this.verticalMargin = dip(vertical);
    }

    public void setBadgeBackgroundColor(int color) {
        this.badgeColor = color;
    }

    public void show() {
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.gravity = badgePosition == POSITION_BOTTOM_LEFT ? Gravity.LEFT | Gravity.BOTTOM : Gravity.RIGHT | Gravity.TOP;
            params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            setLayoutParams(params);
        }
        final GradientDrawable background = new GradientDrawable();
        background.setColor(badgeColor);
        background.setCornerRadius(dip(10));
        setBackground(background);
        setVisibility(VISIBLE);
    }

    private int dip(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
