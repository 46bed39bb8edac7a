package de.melratix.androidapp.widget;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * Contains the definitions for interfaces used in the widgets.
 */
public class WidgetDefinitions {

    /**
     * Handles click events from DialogFragment via it's positive, neutral or negative button.
     */
    public interface OnDialogFragmentClickListener {
        /**
         * which carries the DialogInterface button constant for the positive, neutral or negative
         * button.
         */
        public void onDialogFragmentClick(DialogFragment dialogFragment, DialogInterface dialog, int which);
    }

    /**
     * Handles the DialogFragment dismiss event (e.g. after the dialog was cancelled by the user).
     */
    public interface OnDialogFragmentDismissListener {
        /**
         * dialog is the DialogInterface that was dismissed, passed along with its owning fragment.
         */
        public void onDialogFragmentDismiss(DialogFragment dialogFragment, DialogInterface dialog);
    }
}
