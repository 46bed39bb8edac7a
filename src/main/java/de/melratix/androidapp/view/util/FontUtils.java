package de.melratix.androidapp.view.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Applies the Roboto family ("sans-serif") to text views. No font file ships with the app, so the
 * system's own Roboto is used.
 */
public final class FontUtils {
    private static Typeface roboto;

    private FontUtils() {
    }

    /**
     * A TextView (buttons included) gets Roboto in its current style; a ViewGroup passes the call
     * on to each of its children. Any other view is left as it is.
     */
    public static void setRobotoFont(final Context context, final View view) {
        if (roboto == null) {
            roboto = Typeface.create("sans-serif", Typeface.NORMAL);
        }

        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final Typeface current = textView.getTypeface();
            textView.setTypeface(roboto, current == null ? Typeface.NORMAL : current.getStyle());
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setRobotoFont(context, group.getChildAt(i));
            }
        }
    }
}
