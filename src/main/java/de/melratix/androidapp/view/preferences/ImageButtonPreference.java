/*
 * An image-button preference row. Each time its widget layout is bound, the button gets the image
 * resource and click listener that were fixed at construction. No preference name is given, so
 * nothing is saved.
 */
package de.melratix.androidapp.view.preferences;

import android.view.View;
import android.widget.ImageButton;

import com.google.common.base.Preconditions;
import com.solo.v2.android.R;

/**
 * A settings entry with a text label on its left and an image button at its right.
 * 
 */
public class ImageButtonPreference extends Preference {
    private final int buttonImageResId;
    private final View.OnClickListener onClickListener;

    public ImageButtonPreference(final String title, final String description,
            final int imageResId, final View.OnClickListener onClickListener) {
        super(title, description, null, R.layout.preference_widget_image_button);

        buttonImageResId = imageResId;
        // A null listener fails at construction, not later when the row is bound.
        this.onClickListener = Preconditions.checkNotNull(onClickListener);
    }

    @Override
    public void bindView(final View view) {
        final ImageButton button = (ImageButton) view
                .findViewById(R.id.buttonWidget);
        button.setImageResource(buttonImageResId);
        button.setOnClickListener(onClickListener);
    }
}
