/*
 * An ImageView that pictures a DownloadStatus. At construction init builds one StateListDrawable
 * that maps each custom state attribute to a pie drawable of a chosen colour and size, or to a
 * cached icon, and sets it as the image. setDownloadState stores the status, updates content
 * description and visibility, then calls refreshDrawableState; onCreateDrawableState adds the
 * state attribute matching the status so the StateListDrawable selects the matching picture.
 * setProgress drives the sweep of the downloading pie through the drawable level.
 */
package de.melratix.androidapp.view.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Preconditions;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.DownloadStatus;

/**
 * A view that shows a download state.
 */
public class DownloadStateIndicator extends ImageView {

    /**
     * One-entry state sets, one per status the view can show; each serves both as a key in the
     * StateListDrawable built by init and as the extra state merged in onCreateDrawableState, so
     * both places must use the same arrays.
     */
    private static final int[] QUEUED_STATE_SET = {R.attr.state_queued};

    private static final int[] DOWNLOADING_STATE_SET = {R.attr.state_downloading};

    private static final int[] DOWNLOADED_STATE_SET = {R.attr.state_downloaded};

    private static final int[] ERROR_STATE_SET = {R.attr.state_error};

    private static final int[] PARTIAL_STATE_SET = {R.attr.state_partial};

    private static final int[] UNAVAILABLE_STATE_SET = {R.attr.state_unavailable};

    private static final int[] PARTIAL_CACHED_STATE_SET = {R.attr.state_partial_cached};

    private static final int[] CACHED_STATE_SET = {R.attr.state_cached};

    private static final int[] OFFLINE_STATE_SET = {R.attr.state_offline};

    private static final int[] PARTIAL_OFFLINE_STATE_SET = {R.attr.state_partially_offline};

    /**
     * The TEMP_ sets mirror the sets above, and init gives each one a drawable built the same way
     * as its counterpart.
     */
    private static final int[] TEMP_QUEUED_STATE_SET = {R.attr.temp_state_queued};

    private static final int[] TEMP_DOWNLOADING_STATE_SET = {R.attr.temp_state_downloading};

    private static final int[] TEMP_DOWNLOADED_STATE_SET = {R.attr.temp_state_downloaded};

    private static final int[] TEMP_ERROR_STATE_SET = {R.attr.temp_state_error};

    private static final int[] TEMP_PARTIAL_STATE_SET = {R.attr.temp_state_partial};

    private static final int[] TEMP_UNAVAILABLE_STATE_SET = {R.attr.temp_state_unavailable};

    private static final int[] TEMP_PARTIAL_CACHED_STATE_SET = {R.attr.temp_state_partial_cached};

    private static final int[] TEMP_CACHED_STATE_SET = {R.attr.temp_state_cached};

    private static final int[] TEMP_OFFLINE_STATE_SET = {R.attr.temp_state_offline};

    private static final int[] TEMP_PARTIAL_OFFLINE_STATE_SET =
            {R.attr.temp_state_partially_offline};

    /**
     * Starts as UNKNOWN, so a first setDownloadState(UNKNOWN) changes nothing, visibility
     * included.
     */
    private DownloadStatus downloadStatus = DownloadStatus.UNKNOWN;

    /**
     * Every constructor ends in init, so the state drawable exists however the view is created;
     * with null attrs the styleable defaults are used.
     */
    public DownloadStateIndicator(final Context context) {
        super(context);
        init(context, null);
    }

    public DownloadStateIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DownloadStateIndicator(final Context context, final AttributeSet attrs,
                                  final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        final StateListDrawable drawable = new StateListDrawable();

        final Resources resources = context.getResources();

        // Reads the TrackStateImageView attributes from the given XML attributes, falling back to
        // the defaults below when an attribute is missing.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                com.melratix.R.styleable.TrackStateImageView);

        // Index 0 gives the stroke width, 1 the full pie radius and 2 the small pie radius, each
        // defaulting to 1 pixel when unset.
        final float strokeWidth = typedArray.getDimension(0, 1.0f);
        final float smallPieSize = typedArray.getDimension(2, 1.0f);
        final float fullPieSize = typedArray.getDimension(1, 1.0f);

        // Recycled once the three values are read; the array must not be used afterwards.
        typedArray.recycle();

        final int partialColor = resources.getColor(com.solo.v2.android.R.color.grey);
        final int downloadingColor = resources.getColor(com.solo.v2.android.R.color.melratix_blue);
        final int unavailableColor = resources.getColor(com.solo.v2.android.R.color.red);

        // These two drawables are single instances, each shared by a normal cached state and its
        // TEMP counterpart.
        final Drawable cachedDrawable = getResources().getDrawable(R.drawable.cached_blue);
        final Drawable partialCachedDrawable =
                getResources().getDrawable(R.drawable.cached_partial);

        // Small partialColor full circles go to queued, partial, error and partially offline;
        // full-size downloadingColor circles to downloaded and offline; full-size unavailableColor
        // to unavailable.
        drawable
                .addState(QUEUED_STATE_SET,
                        new PieDrawable.FullPieDrawable(partialColor, smallPieSize, strokeWidth));
        drawable
                .addState(PARTIAL_STATE_SET,
                        new PieDrawable.FullPieDrawable(partialColor, smallPieSize, strokeWidth));
        drawable
                .addState(ERROR_STATE_SET,
                        new PieDrawable.FullPieDrawable(partialColor, smallPieSize, strokeWidth));
        drawable
                .addState(DOWNLOADED_STATE_SET, new PieDrawable.FullPieDrawable(downloadingColor,
                        fullPieSize,
                        strokeWidth));
        // The only drawable whose look follows setProgress, since FullPieDrawable always sweeps a
        // full 360 degrees.
        drawable
                .addState(DOWNLOADING_STATE_SET,
                        new PieDrawable(downloadingColor, fullPieSize, strokeWidth));
        drawable
                .addState(UNAVAILABLE_STATE_SET, new PieDrawable.FullPieDrawable(unavailableColor,
                        fullPieSize,
                        strokeWidth));
        drawable.addState(PARTIAL_CACHED_STATE_SET, partialCachedDrawable);
        drawable.addState(CACHED_STATE_SET, cachedDrawable);
        drawable
                .addState(OFFLINE_STATE_SET, new PieDrawable.FullPieDrawable(downloadingColor,
                        fullPieSize,
                        strokeWidth));
        drawable
                .addState(PARTIAL_OFFLINE_STATE_SET,
                        new PieDrawable.FullPieDrawable(partialColor, smallPieSize, strokeWidth));
        drawable
                .addState(TEMP_QUEUED_STATE_SET,
                        new PieDrawable.FullPieDrawable(partialColor, smallPieSize, strokeWidth));
        drawable
                .addState(TEMP_PARTIAL_STATE_SET,
                        new PieDrawable.FullPieDrawable(partialColor, smallPieSize, strokeWidth));
        drawable
                .addState(TEMP_ERROR_STATE_SET,
                        new PieDrawable.FullPieDrawable(partialColor, smallPieSize, strokeWidth));
        drawable
                .addState(TEMP_DOWNLOADED_STATE_SET, new PieDrawable.FullPieDrawable(
                        downloadingColor,
                        fullPieSize,
                        strokeWidth));
        drawable
                .addState(TEMP_DOWNLOADING_STATE_SET,
                        new PieDrawable(downloadingColor, fullPieSize, strokeWidth));
        drawable
                .addState(TEMP_UNAVAILABLE_STATE_SET, new PieDrawable.FullPieDrawable(
                        unavailableColor,
                        fullPieSize,
                        strokeWidth));
        drawable.addState(TEMP_PARTIAL_CACHED_STATE_SET, partialCachedDrawable);
        drawable.addState(TEMP_CACHED_STATE_SET, cachedDrawable);
        drawable
                .addState(TEMP_OFFLINE_STATE_SET, new PieDrawable.FullPieDrawable(downloadingColor,
                        fullPieSize,
                        strokeWidth));
        drawable
                .addState(TEMP_PARTIAL_OFFLINE_STATE_SET,
                        new PieDrawable.FullPieDrawable(partialColor, smallPieSize, strokeWidth));

        // This StateListDrawable is what getDrawable returns later in setProgress.
        setImageDrawable(drawable);
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // Four slots more than requested are reserved; the single-entry set merged below uses one
        // of them.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);
        // A null status adds nothing, and values without a case, such as UNKNOWN and TEMP_UNKNOWN,
        // fall to default and add nothing either.
        if (downloadStatus != null) {
            switch (downloadStatus) {
                case DOWNLOADED:
                    mergeDrawableStates(drawableState, DOWNLOADED_STATE_SET);
                    break;
                case DOWNLOADING:
                    mergeDrawableStates(drawableState, DOWNLOADING_STATE_SET);
                    break;
                case QUEUED:
                    mergeDrawableStates(drawableState, QUEUED_STATE_SET);
                    break;
                case ERROR:
                    mergeDrawableStates(drawableState, ERROR_STATE_SET);
                    break;
                case PARTIAL:
                    mergeDrawableStates(drawableState, PARTIAL_STATE_SET);
                    break;
                case UNAVAILABLE:
                    mergeDrawableStates(drawableState, UNAVAILABLE_STATE_SET);
                    break;
                case PARTIAL_CACHED:
                    mergeDrawableStates(drawableState, PARTIAL_CACHED_STATE_SET);
                    break;
                case CACHED:
                    mergeDrawableStates(drawableState, CACHED_STATE_SET);
                    break;
                case OFFLINE:
                    mergeDrawableStates(drawableState, OFFLINE_STATE_SET);
                    break;
                case PARTIALLY_OFFLINE:
                    mergeDrawableStates(drawableState, PARTIAL_OFFLINE_STATE_SET);
                    break;
                case TEMP_QUEUED:
                    mergeDrawableStates(drawableState, TEMP_QUEUED_STATE_SET);
                    break;
                case TEMP_DOWNLOADING:
                    mergeDrawableStates(drawableState, TEMP_DOWNLOADING_STATE_SET);
                    break;
                case TEMP_DOWNLOADED:
                    mergeDrawableStates(drawableState, TEMP_DOWNLOADED_STATE_SET);
                    break;
                case TEMP_ERROR:
                    mergeDrawableStates(drawableState, TEMP_ERROR_STATE_SET);
                    break;
                case TEMP_PARTIAL:
                    mergeDrawableStates(drawableState, TEMP_PARTIAL_STATE_SET);
                    break;
                case TEMP_UNAVAILABLE:
                    mergeDrawableStates(drawableState, TEMP_UNAVAILABLE_STATE_SET);
                    break;
                case TEMP_PARTIAL_CACHED:
                    mergeDrawableStates(drawableState, TEMP_PARTIAL_CACHED_STATE_SET);
                    break;
                case TEMP_CACHED:
                    mergeDrawableStates(drawableState, TEMP_CACHED_STATE_SET);
                    break;
                case TEMP_OFFLINE:
                    mergeDrawableStates(drawableState, TEMP_OFFLINE_STATE_SET);
                    break;
                case TEMP_PARTIALLY_OFFLINE:
                    mergeDrawableStates(drawableState, TEMP_PARTIAL_OFFLINE_STATE_SET);
                    break;
                default:
                    break;
            }
        }
        return drawableState;
    }

    /**
     * Does nothing when the status is unchanged, so repeated calls with the same value keep the
     * current progress level. A null argument always differs from the current status and fails in
     * checkNotNull before any field changes.
     */
    public void setDownloadState(final DownloadStatus downloadStatus) {
        if (downloadStatus != this.downloadStatus) {
            this.downloadStatus = Preconditions.checkNotNull(downloadStatus);

            if (downloadStatus == DownloadStatus.DOWNLOADING) {
                // Entering DOWNLOADING resets the pie to an empty sweep so no level left from
                // before is drawn.
                setProgress(0);
            }

            // The content description text comes from the status's own string resource.
            setContentDescription(getContext().getString(downloadStatus.contentDescriptionResId));

            // Both unknown states hide the view as GONE, so it takes no layout space.
            if (downloadStatus == DownloadStatus.UNKNOWN
                    || downloadStatus == DownloadStatus.TEMP_UNKNOWN) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
            // Triggers onCreateDrawableState, which merges the new status's state so the
            // StateListDrawable switches picture.
            refreshDrawableState();
        }
    }

    /**
     * Maps a percentage to a drawable level: clamped to 0..100 and multiplied by 100, so 42 gives
     * 4200 and 150 gives 10000, the top level; PieDrawable draws 4200 as a 151.2 degree sweep.
     */
    public void setProgress(final int value) {
        final int level = Math.max(0, Math.min(100, value)) * 100;
        getDrawable().setLevel(level);
    }
}
