package de.melratix.androidapp.view.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round image view that SidebarMenuAdapter shows below API 19. It draws the same way as
 * CircularImageView.
 */
public class CircularImageView3 extends CircularImageView {

    public CircularImageView3(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
