/*
 * Stand-in for TintableImageButton (com.kdombrovsky.tintableimagebutton), which no served package
 * provides. Written from this app's callers: an ImageButton whose image takes the colour that its
 * tint list (android:tint, a colour or a colour selector) gives for the button's current state, so
 * that pressed, selected and disabled buttons look apart.
 */
package com.kdombrovsky.tintableimagebutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class TintableImageButton extends ImageButton {

    private ColorStateList tint;

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.tint }, android.R.attr.imageButtonStyle, 0);
        tint = a.getColorStateList(0);
        a.recycle();
        updateTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateTint();
    }

    private void updateTint() {
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        }
    }
}
