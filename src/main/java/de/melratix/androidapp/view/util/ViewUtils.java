/*
 * Static helpers for building and adjusting views. They inflate header and list-row layouts,
 * applying a Roboto font helper on SDK levels below Honeycomb, and restart progress bar animations
 * across a view tree. They also bulk-replace adapter contents, format second counts as durations,
 * build a themed inflater, convert dp to pixels, show a toast hint near a view and fix a view's
 * drawn alpha through an animation. The methods share no state; each works only on its arguments.
 */
package de.melratix.androidapp.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solo.v2.android.R;

import java.util.ArrayList;
import java.util.List;

public final class ViewUtils {

    private ViewUtils() {
        // prevent instantiation
    }

    /**
     * Walks the view tree depth-first: a ProgressBar is handed to resumeProgressBarAnimation, a
     * ViewGroup has each child visited recursively, and any other view is left alone, so bars
     * nested at any depth are reached.
     */
    public static void resumeAnyProgressBarAnimations(final View view) {
        if (view instanceof ProgressBar) {
            resumeProgressBarAnimation((ProgressBar) view);
        } else if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                resumeAnyProgressBarAnimations(viewGroup.getChildAt(i));
            }
        }
    }

    public static View createSidebarHeader(final Context context, final LayoutInflater inflater,
                                           final String text) {
        // Inflated with a null root, so the header has no parent layout params until the caller
        // adds it somewhere.
        final View result = inflater.inflate(R.layout.search_results_header, null);
        final TextView headerText = (TextView) result.findViewById(R.id.header_text);

        // Below Honeycomb the Roboto font is applied explicitly through FontUtils; on newer levels
        // the text keeps the font the layout gives it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            FontUtils.setRobotoFont(context, headerText);
        }

        // The header text is always shown upper-cased using the default locale; a null text throws
        // here.
        headerText.setText(text.toUpperCase());

        return result;
    }

    /**
     * Builds a one-line row from the static entity layout: the second text row is hidden, the
     * first shows the string resource textId, the image shows imagesId, and tag is stored under
     * the static_tag key for later lookup with getTag(R.integer.static_tag).
     */
    public static View createStaticEntityRow(final Context context, final LayoutInflater inflater,
                                             final ViewGroup parent, final int textId,
                                             final int imagesId, final String tag) {
        final View result = inflater.inflate(R.layout.static_entity_row, parent, false);
        result.findViewById(R.id.second_row).setVisibility(View.GONE);
        final TextView firstText = (TextView) result.findViewById(R.id.first_row);
        firstText.setText(textId);
        final ImageView image = (ImageView) result.findViewById(R.id.image);
        image.setImageResource(imagesId);
        // The keyed setTag keeps this value separate from the view's plain tag, so neither
        // overwrites the other.
        result.setTag(R.integer.static_tag, tag);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // FontUtils receives the whole row here rather than a single TextView as in
            // createSidebarHeader.
            FontUtils.setRobotoFont(context, result);
        }

        return result;
    }

    /**
     * Same steps as createStaticEntityRow, but on the radio-row layout and with a literal string
     * instead of a string resource id.
     */
    public static View createStaticRadioEntityRow(final Context context,
                                                  final LayoutInflater inflater,
                                                  final ViewGroup parent, final String text,
                                                  final int imagesId, final String tag) {
        final View result = inflater.inflate(R.layout.static_entity_radio_row, parent, false);
        result.findViewById(R.id.second_row).setVisibility(View.GONE);
        final TextView firstText = (TextView) result.findViewById(R.id.first_row);
        firstText.setText(text);
        final ImageView image = (ImageView) result.findViewById(R.id.image);
        image.setImageResource(imagesId);
        result.setTag(R.integer.static_tag, tag);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            FontUtils.setRobotoFont(context, result);
        }

        return result;
    }

    /**
     * Builds a row from the same static entity layout that shows only a label and the progress
     * view: second row and image are hidden, progress is made visible, and the tag is fixed to
     * "progress" so it differs from tags given by createStaticEntityRow callers.
     */
    public static View createProgressEntityRow(final Context context,
                                               final LayoutInflater inflater,
                                               final ViewGroup parent, final int textId) {
        final View result = inflater.inflate(R.layout.static_entity_row, parent, false);
        final TextView firstText = (TextView) result.findViewById(R.id.first_row);
        firstText.setText(textId);
        result.findViewById(R.id.second_row).setVisibility(View.GONE);
        result.findViewById(R.id.image).setVisibility(View.GONE);
        result.findViewById(R.id.progress).setVisibility(View.VISIBLE);

        result.setTag(R.integer.static_tag, "progress");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            FontUtils.setRobotoFont(context, result);
        }

        return result;
    }

    /**
     * Toggling a visible bar to INVISIBLE and back makes it pass through its visibility-change
     * handling, where its animation is stopped and started again; bars that are not VISIBLE are
     * left untouched so hidden bars are not made visible.
     */
    public static void resumeProgressBarAnimation(final ProgressBar progressBar) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the adapter's whole content with newItems while notifications are off, then sends a
     * single notifyDataSetChanged, so attached views refresh once instead of after the clear and
     * after each add. A null list leaves the adapter unchanged; an empty list just clears it.
     */
    public static <E> void replaceInAdapter(final ArrayAdapter<E> adapter,
                                            final List<? extends E> newItems) {
        if (newItems != null) {
            adapter.setNotifyOnChange(false);
            adapter.clear();
            for (final E item : newItems) {
                adapter.add(item);
            }
            // ArrayAdapter's notifyDataSetChanged sets the notify-on-change flag back to true, so
            // it does not need restoring separately.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Splits a duration in seconds into an hours entry and a minutes entry, each a plural string
     * from resources, dropping the seconds. Example: 3725 gives hours 1 and minutes 2 (3725 % 3600
     * = 125, 125 / 60 = 2), so two entries; 125 gives only a minutes entry; anything under 60
     * gives an empty list.
     */
    public static List<String> formatDurationForHeader(final int duration, final Resources res) {
        final int minutes = duration % 3600 / 60;
        final int hours = duration / 3600;

        final List<String> ret = new ArrayList<String>(2);

        if (hours > 0) {
            ret.add(res.getQuantityString(R.plurals.hours_abbrev, hours, hours));
        }
        // Minutes are added whenever hours are present, even at zero, so 3600 yields the hours
        // entry plus a zero-minute entry.
        if (hours > 0 || minutes > 0) {
            ret.add(res.getQuantityString(R.plurals.minutes_abbrev, minutes, minutes));
        }
        return ret;
    }

    /**
     * Whole minutes only, with no hour split: 3725 seconds becomes 62 minutes and anything under
     * 60 becomes 0.
     */
    public static String formatDurationForEntity(final int duration, final Resources res) {
        final int minutes = (duration / 60);
        return res.getQuantityString(R.plurals.minutes_abbrev, minutes, minutes);
    }

    /**
     * Formats seconds as a clock string, e.g. 3725 gives 1:02:05 and 125 gives 2:05; minutes are
     * zero-padded only when hours are shown.
     */
    public static String formatDuration(final int duration) {
        final int seconds = duration % 60;
        final int minutes = duration % 3600 / 60;
        final int hours = duration / 3600;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    /**
     * Creates a {@link LayoutInflater} for a local context e.g. a dialog.
     *
     * @param context The context which is used to customize the context of the returned
     *                {@link LayoutInflater}.
     * @param style   A resource id which identifies the style which should be applied to the new
     *                local context.
     * @return A {@link LayoutInflater} for the local context.
     */
    public static LayoutInflater buildLocalInflater(final Context context, final int style) {
        // Wrapping the context applies style on top of the caller's theme; cloneInContext then
        // gives an inflater whose views are created with that themed context, while the system
        // inflater itself stays unchanged.
        final ContextThemeWrapper themedContext = new ContextThemeWrapper(context, style);
        final LayoutInflater globalInflater =
                (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return globalInflater.cloneInContext(themedContext);
    }

    /**
     * Multiplies by display density without rounding, e.g. 16 dp at density 2.0 gives 32.0 px.
     */
    public static float pxFromDp(final Context context, final float dps) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return dps * metrics.density;
    }

    /**
     * Shows the view's content description as a short toast placed next to the view and always
     * returns true, the value a long-click listener returns to mark the click as consumed.
     */
    public static boolean showActionBarHint(final View v) {

        final int[] screenPos = new int[2];
        final Rect displayFrame = new Rect();
        v.getLocationOnScreen(screenPos);
        v.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = v.getContext();
        final int width = v.getWidth();
        final int height = v.getHeight();
        // midy is the view's vertical centre in screen coordinates; comparing it with the visible
        // frame height chooses top or bottom placement.
        final int midy = screenPos[1] + height / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        final Toast cheatSheet = Toast.makeText(context, v.getContentDescription(),
                Toast.LENGTH_SHORT);
        // In the top case the x offset counts from the right screen edge, screenWidth minus the
        // view's left minus half its width, so the toast's right side lines up with the view's
        // centre: screen 1080, left 900, width 100 gives an offset of 130. The y offset of one
        // view height keeps it just below the top.
        if (midy < displayFrame.height()) {
            // Show along the top; follow action buttons
            cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT, screenWidth - screenPos[0] - width /
                    2,
                    height);
        } else {
            // Show along the bottom center
            cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
        }
        cheatSheet.show();
        return true;
    }

    /**
     * Fixes the view's drawn opacity with a zero-length AlphaAnimation whose end value is kept by
     * setFillAfter; only drawing changes, the view's alpha property stays as it was, and any later
     * animation started on the view replaces this one.
     */
    public static void setAlpha(final View v, final float alpha) {

        final Animation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }
}
