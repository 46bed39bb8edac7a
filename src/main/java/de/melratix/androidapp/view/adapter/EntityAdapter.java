/*
 * Backs an Android list of music entities such as tracks, albums, playlists, artists and fans, and
 * binds each row to its entity through a pluggable EntityDisplayStrategy. The shown list is a
 * ModeSwitchingList that points at one of three backing lists: originalEntities, filled by
 * replaceValues and appendValues; filteredEntities, filled by MyMusicFilterImpl from a snapshot of
 * the originals; and editedEntities, a working copy that the EditModeController reorders and
 * trims. Rows now on screen are kept in currentViews by entity id, so the Otto event handlers for
 * favorites, downloads, progress and the playing track update only those rows. Sorting rewrites
 * originalEntities, then refilters and rebuilds the edit copy before notifying the list. mLock
 * guards the original and edited lists where the filter's worker thread copies them.
 */
package de.melratix.androidapp.view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import caching.CachedTrackData;

import com.google.common.base.CharMatcher;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.DownloadProgressEvent;
import de.melratix.androidapp.downloadservice.events.TrackStatusChangedEvent;
import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.util.FontUtils;
import de.melratix.androidapp.view.util.StaticAlphabetIndexer;
import de.melratix.androidapp.view.view.DownloadStateIndicator;
import de.melratix.androidapp.view.view.MelratixImageView;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Fan;
import domain.models.Favoriteable;
import domain.models.Track;
import domain.models.TrackToken;
import domain.models.TracksContainer;

import images.PhotoObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import main.Main;

/**
 * E must be both an EntityObject, which supplies ids, sort strings and filter text, and a
 * PhotoObject, which supplies the row image. SectionIndexer answers with real sections only while
 * the sort mode is ALPHABETIC.
 */
public final class EntityAdapter<E extends EntityObject & PhotoObject> extends BaseAdapter implements SectionIndexer {
    /**
     * Collects the collaborators for the adapter; only context, strategy and inflater are
     * required. Optional managers left unset stay null, and the filter and refreshStatuses then
     * treat entities as having no favorite or download status.
     */
    public static class Builder<F extends EntityObject & PhotoObject> {
        private final Context context;
        private final EntityDisplayStrategy<F> displayStrategy;
        private final LayoutInflater layoutInflater;
        private boolean fakeNotEmpty = false;
        private TracksContainer tracksContainer = null;
        private DownloadManager downloadManager = null;
        private MyMusicManager myMusicManager = null;
        private FavoritesManager favoritesManager = null;
        private CachedTrackData cachedTrackData = null;
        private DownloadDb downloadDb = null;
        /**
         * -1 means no configured height; getView only changes a row's layout params when this is
         * not -1.
         */
        private int height = -1;
        /**
         * -1 means no row limit; any other value caps getCount, e.g. maxRows 10 over 25 entities
         * gives 10 rows.
         */
        private int maxRows = -1;
        private boolean deletetest = false;
        private MelratixBaseActivity2 activity = null;
        private int total = 0;
        /**
         * Becomes the adapter's id; when it is nonzero, getView highlights the Track row whose id
         * matches.
         */
        private long trackid = 0;

        public Builder(final Context context, final EntityDisplayStrategy<F> displayStrategy, final LayoutInflater layoutInflater) {
            this.context = context;
            this.displayStrategy = displayStrategy;
            this.layoutInflater = layoutInflater;
        }

        /**
         * When no CachedTrackData was set, one is fetched from Main before the adapter is created;
         * the other optional collaborators are passed on as they are, null if unset.
         */
        public EntityAdapter<F> build() {
            if (cachedTrackData == null) {
                cachedTrackData = Main.get(CachedTrackData.class);
            }
            return new EntityAdapter<F>(context, displayStrategy, tracksContainer, downloadManager, myMusicManager, favoritesManager, cachedTrackData, downloadDb, layoutInflater, fakeNotEmpty, height, maxRows, deletetest, activity, trackid);
        }

        public Builder<F> fakeNotEmpty(final boolean fakeNotEmpty) {
            this.fakeNotEmpty = fakeNotEmpty;
            return this;
        }

        public Builder<F> tracksContainer(final TracksContainer tracksContainer) {
            this.tracksContainer = tracksContainer;
            return this;
        }

        public Builder<F> downloadManager(final DownloadManager downloadManager) {
            this.downloadManager = downloadManager;
            return this;
        }

        public Builder<F> myMusicManager(final MyMusicManager myMusicManager) {
            this.myMusicManager = myMusicManager;
            return this;
        }

        public Builder<F> favoritesManager(final FavoritesManager favoritesManager) {
            this.favoritesManager = favoritesManager;
            return this;
        }

        public Builder<F> cachedTrackData(final CachedTrackData cachedTrackData) {
            this.cachedTrackData = cachedTrackData;
            return this;
        }

        public Builder<F> downloadDb(final DownloadDb downloadDb) {
            this.downloadDb = downloadDb;
            return this;
        }

        public Builder<F> maxRows(final int maxRows) {
            this.maxRows = maxRows;
            return this;
        }

        public Builder<F> deletetest(final boolean deletetest) {
            this.deletetest = deletetest;
            return this;
        }

        public Builder<F> activity(final MelratixBaseActivity2 activity) {
            this.activity = activity;
            return this;
        }

        /**
         * Sets the value the adapter keeps as id for row highlighting; leaving it at 0 turns
         * highlighting off.
         */
        public Builder<F> id(final long trackidin) {
            this.trackid = trackidin;
            return this;
        }
    }

    /**
     * Selects which backing list ModeSwitchingList reads and writes: Original is the loaded data,
     * Filtered the last filter result, Edited the edit-mode working copy.
     */
    public static enum ListMode {
        Original,
        Filtered,
        Edited
    }

    /**
     * Picks one of the field orderings used by setSortEntityMode; the ALBUM modes need every
     * entity to be an Album and the SONG modes a Track, since their orderings cast each element.
     */
    public static enum SortEntityMode {
        ALBUM_ARTIST_SORT,
        ALBUM_NAME_SORT,

        SONG_ARTIST_SORT,
        SONG_NAME_SORT
    }

    /**
     * Carries a drawable and a string resource id for each mode; toggle flips between the two, so
     * ALPHABETIC.toggle() is MANUAL and MANUAL.toggle() is ALPHABETIC.
     */
    public static enum SortMode {
        ALPHABETIC(R.drawable.manual_sort, R.string.sorted_alphabetically),
        MANUAL(R.drawable.alpha_sort, R.string.sorted_manually);

        public final int sortIcon;
        public final int toastStringResId;

        SortMode(int sortIcon, int toastStringResId) {
            this.sortIcon = sortIcon;
            this.toastStringResId = toastStringResId;
        }

        public SortMode toggle() {
            return this == ALPHABETIC ? MANUAL : ALPHABETIC;
        }
    }

    /**
     * Supplies row text and per-row feature switches. getView reads hasSecondRow, showPhoto,
     * showRank and showProgressCount when it inflates a row to set visibility, and calls the text
     * and progress methods on every bind. A strategy that keeps hasSecondRow true must override
     * getSecondRow, as the default throws.
     */
    public static abstract class EntityDisplayStrategy<T extends EntityObject & PhotoObject> {
        /**
         * trackNumber is the 1-based row position, so the entity in the first row gets 1.
         */
        public abstract String getFirstRow(Resources resources, T entity, int trackNumber);

        public boolean hasSecondRow() {
            return true;
        }

        public boolean showPhoto() {
            return true;
        }

        /**
         * getProgress and getMaxProgress feed the play-count ProgressBar through setProgress and
         * setMax on every bind; with the defaults both are 0.
         */
        public int getProgress(T entity) {
            return 0;
        }

        public int getMaxProgress(T entity) {
            return 0;
        }

        public boolean showRank() {
            return false;
        }

        public boolean showProgressCount() {
            return false;
        }

        /**
         * When true and the row is playable, getView draws both text rows in black instead of the
         * layout's colors.
         */
        public boolean isTest() {
            return false;
        }

        public String getSecondRow(Resources resources, T entity) {
            throw new IllegalArgumentException("Must override getSecondRow if hasSecondRow returns true");
        }

        /**
         * While this is false, getView never greys a row out, whatever its track token says.
         */
        public boolean supportsTrackTokens() {
            return false;
        }
    }

    /**
     * Flags plus lowercase text tokens of the current filter; all flags off and no tokens counts
     * as empty, and performFiltering then returns null so the original list is shown.
     */
    public static final class FilterState {
        private boolean FavoritesEnabled = false;
        private boolean DownloadsEnabled = false;
        private boolean CachedEnabled = false;
        private ImmutableSet<String> filterTokens = ImmutableSet.of();

        private FilterState() {
        }

        /**
         * The token set is immutable, so sharing the reference still gives an independent copy;
         * edit mode relies on this copy to park the filter and restore it later.
         */
        private FilterState(final FilterState copyFrom) {
            FavoritesEnabled = copyFrom.FavoritesEnabled;
            DownloadsEnabled = copyFrom.DownloadsEnabled;
            CachedEnabled = copyFrom.CachedEnabled;
            filterTokens = copyFrom.filterTokens;
        }

        public boolean isEmpty() {
            return !FavoritesEnabled && !DownloadsEnabled && !CachedEnabled && filterTokens.isEmpty();
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(this)
                .add("FavoritesEnabled", FavoritesEnabled)
                .add("DownloadsEnabled", DownloadsEnabled)
                .add("CachedEnabled", CachedEnabled)
                .add("filterTokens", filterTokens)
                .toString();
        }
    }

    /**
     * Each setter changes the filter state and then starts an asynchronous refilter.
     */
    public static interface MyMusicFilter {
        void setFilterFlags(boolean favoriteFilter, boolean downloadFilter, boolean cachedFilter);

        void setFilterString(String filterString);
    }

    /**
     * Drives editing: enableEditMode copies the originals into editedEntities and shows them, swap
     * and remove change the shown list, then commit keeps the result or abort returns to the
     * originals. An active filter is parked on entry and restored on exit, since filtering is
     * refused while editing.
     */
    public class EditModeController {
        /**
         * Filter state that was active when edit mode began, or null if none was; commit and abort
         * restore it and then clear it.
         */
        private FilterState previousFilterState;
        /**
         * Snapshot of the list as edit mode began, before any swap or remove, so callers can
         * compare it with the edited result.
         */
        private ImmutableList<E> preEditEntities;

        public EditModeController() {
        }

        public ImmutableList<E> getPreEditEntities() {
            return preEditEntities;
        }

        public void enableEditMode(final boolean allowSorting, final boolean allowRemoving) {
            // A non-empty filter is saved and replaced by an empty one, so editing starts from the
            // full unfiltered list.
            if (filter != null && !filter.filterState.isEmpty()) {
                previousFilterState = new FilterState(filter.filterState);
                filter.setFilterState(new FilterState());
            }

            // The copy is made under mLock because the filter's worker thread snapshots
            // originalEntities under the same lock.
            synchronized (mLock) {
                editedEntities.clear();
                editedEntities.addAll(originalEntities);
            }
            // Taken after the copy and before any edit, so it holds the starting order.
            preEditEntities = ImmutableList.copyOf(editedEntities);
            entityDelegateList.setMode(ListMode.Edited);
            editModeEnabled = true;
            EntityAdapter.this.allowSorting = allowSorting;
            EntityAdapter.this.allowRemoving = allowRemoving;

            // Rows already on screen are not rebound, so their handles, indicators and play icon
            // are switched here directly; rows bound later get the same state in getView through
            // editModeEnabled.
            final Resources resources = context.getResources();
            for (final View view : currentViews.values()) {
                final ViewHolder viewHolder = (ViewHolder) view.getTag(R.integer.view_holder_tag);
                viewHolder.dragHandle.setVisibility(allowSorting ? View.VISIBLE : View.GONE);
                viewHolder.removeHandle.setVisibility(allowRemoving ? View.VISIBLE : View.GONE);
                viewHolder.indicators.setVisibility(View.GONE);
                setPlaying(resources, viewHolder, false);
            }
        }

        /**
         * Moves one entity by removing it and inserting it at the target index of the shown list,
         * e.g. [A, B, C, D] with swap(0, 2) gives [B, C, A, D]. Setting changeStarted makes
         * replaceValues and appendValues ignore incoming data until commit or abort.
         */
        public void swap(final int from, final int to) {
            if (!editModeEnabled) {
                throw new IllegalStateException("swap called outside of edit mode");
            }
            changeStarted = true;
            entityDelegateList.add(to, entityDelegateList.remove(from));
            notifyDataSetChanged();
        }

        /**
         * Drops the entity at that index of the shown list and, like swap, sets changeStarted so
         * incoming data cannot replace the edit.
         */
        public void remove(final int which) {
            if (!editModeEnabled) {
                throw new IllegalStateException("remove called outside of edit mode");
            }
            changeStarted = true;
            entityDelegateList.remove(which);
            notifyDataSetChanged();
        }

        /**
         * Stays in Edited mode, so the edited order remains displayed. originalEntities takes the
         * edited order, so a restored filter works on it.
         */
        public void commit() {
            // Leaving edit mode and clearing changeStarted first lets later replaceValues and
            // appendValues apply again.
            editModeEnabled = false;
            changeStarted = false;
            // The shown list is taken, as a refresh in edit mode may have switched it to Original.
            final ImmutableList<E> shown = ImmutableList.copyOf(entityDelegateList);
            synchronized (mLock) {
                originalEntities.clear();
                originalEntities.addAll(shown);
            }
            // Restoring the parked filter refilters over the committed order; the saved state is
            // then dropped so it is not restored twice.
            if (filter != null && previousFilterState != null) {
                filter.setFilterState(previousFilterState);
            }
            previousFilterState = null;
            notifyDataSetChanged();
        }

        /**
         * Shows originalEntities again, leaving the edits only in editedEntities, which is not
         * shown until the next enableEditMode; a parked filter is restored as in commit.
         */
        public void abort() {
            editModeEnabled = false;
            changeStarted = false;
            entityDelegateList.setMode(ListMode.Original);
            if (filter != null && previousFilterState != null) {
                filter.setFilterState(previousFilterState);
            }
            previousFilterState = null;
            notifyDataSetChanged();
        }

        /**
         * Marks an edit as begun before any swap or remove, so incoming data is held off from this
         * point on; it throws outside edit mode.
         */
        public void changeStarted() {
            if (!editModeEnabled) {
                throw new IllegalStateException("changeStarted called outside of edit mode");
            }
            changeStarted = true;
        }

        /**
         * Called through updateLists in edit mode, so new data or a sort reaches the working copy;
         * this replaces any reordering already made in editedEntities.
         */
        private void update() {
            synchronized (mLock) {
                editedEntities.clear();
                editedEntities.addAll(originalEntities);
            }
        }
    }

    /**
     * Android Filter whose performFiltering runs off the UI thread and whose publishResults runs
     * on it; the constraint text is ignored, as all criteria live in filterState.
     */
    public class MyMusicFilterImpl extends Filter implements MyMusicFilter {
        private final FilterState filterState = new FilterState();

        /**
         * Starts a refilter with an empty constraint; only filterState decides the result.
         */
        public void update() {
            filter("");
        }

        @Override
        protected FilterResults performFiltering(final CharSequence c) {
            // Filtering is refused in edit mode; publishResults also drops results that arrive
            // after edit mode has begun.
            if (editModeEnabled) {
                throw new IllegalArgumentException("Cannot filter in edit mode");
            }

            final FilterResults results;
            // Null results tell publishResults to show originalEntities unchanged.
            if (filterState.isEmpty()) {
                results = null;
            } else {
                results = new Filter.FilterResults();
                final ImmutableList<E> values;
                // The list is copied under mLock so the worker thread walks a snapshot while the
                // UI thread may change the originals.
                synchronized (mLock) {
                    values = ImmutableList.copyOf(originalEntities);
                }
                final ArrayList<E> list = new ArrayList<E>();

                for (final E value : values) {
                    final boolean isFavorite;
                    boolean isDownloaded = false;
                    boolean isCached = false;

                    // Only Favoriteable entities can be favorites; any other type, or a missing
                    // manager, counts as not favorite.
                    if (favoritesManager != null && value instanceof Favoriteable) {
                        isFavorite = favoritesManager.isFavorited(value);
                    } else {
                        isFavorite = false;
                    }

                    // Each status counts as downloaded, as cached or as neither; with no download
                    // manager both stay false, so a download or cached filter then rejects every
                    // entity.
                    if (downloadManager != null) {
                        final DownloadStatus downloadStatus = downloadManager.getDownloadStatus(value);

                        isDownloaded = downloadStatus == DownloadStatus.DOWNLOADED ||
                                downloadStatus == DownloadStatus.OFFLINE ||
                                downloadStatus == DownloadStatus.PARTIALLY_OFFLINE ||
                                downloadStatus == DownloadStatus.TEMP_DOWNLOADED ||
                                downloadStatus == DownloadStatus.TEMP_OFFLINE ||
                                downloadStatus == DownloadStatus.TEMP_PARTIALLY_OFFLINE;

                        isCached = downloadStatus == DownloadStatus.CACHED ||
                                downloadStatus == DownloadStatus.PARTIAL_CACHED ||
                                downloadStatus == DownloadStatus.TEMP_CACHED ||
                                downloadStatus == DownloadStatus.TEMP_PARTIAL_CACHED;
                    }

                    // Decides the flag part of the filter. Favorites alone passes any favorite;
                    // favorites with downloads passes a favorite that is downloaded; favorites
                    // with downloads and cached passes a favorite that is downloaded or cached;
                    // downloads with cached, without favorites, passes anything downloaded or
                    // cached. Tokens are checked afterwards.
                    boolean passesFilter = false;

                    if (filterState.isEmpty()) {
                        passesFilter = true;
                    } else if (!filterState.FavoritesEnabled && !filterState.DownloadsEnabled && !filterState.CachedEnabled && !filterState.filterTokens.isEmpty()) {
                        // Only a text filter is set; the token check below decides
                        passesFilter = true;
                    } else if (filterState.FavoritesEnabled) {
                        if (isFavorite) {
                            if (filterState.DownloadsEnabled) {
                                passesFilter = isDownloaded;
                            }
                            if (filterState.CachedEnabled && !passesFilter) {
                                passesFilter = isCached;
                            }
                            if (!filterState.DownloadsEnabled && !filterState.CachedEnabled) {
                                passesFilter = true;
                            }
                        }
                    } else {
                        if (filterState.DownloadsEnabled) {
                            passesFilter = isDownloaded;
                        }
                        if (filterState.CachedEnabled && !passesFilter) {
                            passesFilter = isCached;
                        }
                    }
                    // Every token must appear somewhere in the lowercased filterable string, in
                    // any order; e.g. tokens {live, foo} match "Foo Bar (Live)" but tokens {foo,
                    // baz} do not.
                    if (passesFilter && !filterState.filterTokens.isEmpty()) {
                        final String filterableString = value.getFilterableString().toLowerCase();
                        passesFilter = Iterables.all(filterState.filterTokens, new Predicate<String>() {
                            @Override
                            public boolean apply(final String input) {
                                return filterableString.contains(input);
                            }
                        });
                    }

                    if (passesFilter) {
                        list.add(value);
                    }
                }

                results.values = list;
                results.count = list.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            if (editModeEnabled) {
                return;
            }
            // Null values come from an empty filter state and mean no filtering, so the original
            // list is shown.
            if (results == null || results.values == null) {
                entityDelegateList.setMode(ListMode.Original);
            } else {
                // filteredEntities is refilled in place, because ModeSwitchingList reads this same
                // list object.
                filteredEntities.clear();
                filteredEntities.addAll((ArrayList<E>) results.values);
                entityDelegateList.setMode(ListMode.Filtered);
            }
            notifyDataSetChanged();
        }

        @Override
        public void setFilterFlags(final boolean favoriteFilter, final boolean downloadFilter, final boolean cachedFilter) {
            filterState.FavoritesEnabled = favoriteFilter;
            filterState.DownloadsEnabled = downloadFilter;
            filterState.CachedEnabled = cachedFilter;
            update();
        }

        @Override
        public void setFilterString(final String filterString) {
            // Text is lowercased and split on whitespace, e.g. "  Foo  BAR foo " gives {foo, bar};
            // repeated words collapse in the set, and a blank string gives no tokens, leaving only
            // the flags in effect.
            filterState.filterTokens = ImmutableSet.copyOf(FILTER_SPLITTER.split(filterString.toLowerCase()));
            update();
        }

        /**
         * Copies field by field into the filter's own FilterState, so the object passed in stays
         * unchanged and can be reused.
         */
        public void setFilterState(final FilterState filterState) {
            this.filterState.DownloadsEnabled = filterState.DownloadsEnabled;
            this.filterState.FavoritesEnabled = filterState.FavoritesEnabled;
            this.filterState.CachedEnabled = filterState.CachedEnabled;
            this.filterState.filterTokens = filterState.filterTokens;
            update();
        }
    }

    /**
     * List whose backing list is chosen anew on every call from listMode, so getCount, getItem and
     * the edit controller's swap and remove act on whichever list the current mode names. Its
     * calls are not made under mLock.
     */
    private class ModeSwitchingList extends ForwardingList<E> {
        private ListMode listMode = ListMode.Original;

        public void setMode(final ListMode listMode) {
            Preconditions.checkNotNull(listMode);
            this.listMode = listMode;
        }

        @Override
        protected List<E> delegate() {
            final List<E> list;
            if (listMode == ListMode.Original) {
                list = originalEntities;
            } else if (listMode == ListMode.Filtered) {
                list = filteredEntities;
            } else if (listMode == ListMode.Edited) {
                list = editedEntities;
            } else {
                throw new IllegalArgumentException("Unexpected mode: " + listMode);
            }
            return list;
        }
    }

    /**
     * Child views of one inflated row, found once and stored under the row's view_holder_tag so
     * recycled rows skip the lookups. firstRowColors and secondRowColors keep the layout's own
     * text colors so a greyed or blackened row can get them back.
     */
    private static class ViewHolder {
        public TextView firstRow;
        public TextView secondRow;
        public ColorStateList firstRowColors;
        public ColorStateList secondRowColors;
        public DownloadStateIndicator downloadStatusIndicator;
        public ImageView favoriteIndicator;
        public View indicators;
        public MelratixImageView resultImage;
        public View dragHandle;
        public View removeHandle;
        public TextView rankView;
        public ProgressBar playCountView;
        public View divider;
        public RelativeLayout relEntity;
        public RelativeLayout relPlaceholderPlayHistory;
        public RelativeLayout relMyMusicFilter;
        public RelativeLayout relPlaceholderCharts;
        public RelativeLayout relSuggestionHeader;
        public RelativeLayout relResultsHeader;
        public RelativeLayout relMbRequestsHeader;
        public RelativeLayout relMbActivityHeader;
    }

    /**
     * Splits on any whitespace, trims and drops empty pieces, e.g. "  a  b " gives [a, b] and an
     * empty string gives nothing.
     */
    private static final Splitter FILTER_SPLITTER = Splitter.on(CharMatcher.WHITESPACE).trimResults().omitEmptyStrings();
    /**
     * Immutable multimap from entity type to several download statuses; each putAll adds all the
     * listed statuses for that type.
     */
    private static final ImmutableMultimap<Entity, DownloadStatus> DOWNLOAD_FILTER_STATUSES = ImmutableMultimap.<Entity, DownloadStatus> builder()
            .putAll(Entity.Track, DownloadStatus.DOWNLOADED, DownloadStatus.CACHED)
            .putAll(Entity.Album, DownloadStatus.DOWNLOADED, DownloadStatus.PARTIAL, DownloadStatus.PARTIAL_CACHED)
            .putAll(Entity.Playlist, DownloadStatus.DOWNLOADED, DownloadStatus.PARTIAL, DownloadStatus.PARTIAL_CACHED,
                    DownloadStatus.TEMP_DOWNLOADED, DownloadStatus.TEMP_PARTIAL, DownloadStatus.TEMP_PARTIAL_CACHED)
            .build();

    /**
     * Read by setPlaylistRow, which getView calls only for rows that show a photo and are neither
     * tracks nor fans.
     */
    private boolean dividerVisible = true;
    private Context context = null;
    /**
     * Indexes the shown list under "#" and the letters A to Z; it reads entityDelegateList, so its
     * sections follow whichever mode is active.
     */
    private final StaticAlphabetIndexer<E> staticAlphabetIndexer = new StaticAlphabetIndexer<E>("#ABCDEFGHIJKLMNOPQRSTUVWXYZ");

    /**
     * Null-tolerant ordering by getSortString: identical references are equal, a null sorts before
     * any entity, and otherwise the sort strings are compared with String.compareTo, which is
     * case-sensitive.
     */
    private static final Ordering<EntityObject> ALPHABETIC_ORDERING = new Ordering<EntityObject>() {
        @Override
        public int compare(final EntityObject left, final EntityObject right) {
            return left == right ? 0
                    : left == null ? -1
                            : right == null ? 1 : left.getSortString().compareTo(right.getSortString());
        }
    };

    /**
     * Orders albums by their artist's name only; Collections.sort is stable, so albums by one
     * artist keep their current relative order. Every element must be an Album, or the cast fails.
     */
    private static final Ordering<EntityObject> ALBUM_ARTIST_TITLE_ORDERING = new Ordering<EntityObject>() {
        @Override
        public int compare(final EntityObject left, final EntityObject right) {
            final Album albumLeft = (Album) left;
            final Album albumRight = (Album) right;
            return albumLeft == albumRight ? 0
                    : albumLeft == null ? -1
                            : albumRight == null ? 1
                                    : albumLeft.getArtist().getName().compareTo(albumRight.getArtist().getName());
        }
    };

    /**
     * Orders albums by title with the same null handling; every element must be an Album.
     */
    private static final Ordering<EntityObject> ALBUM_TITLE_ORDERING = new Ordering<EntityObject>() {
        @Override
        public int compare(final EntityObject left, final EntityObject right) {
            final Album albumLeft = (Album) left;
            final Album albumRight = (Album) right;
            return albumLeft == albumRight ? 0
                    : albumLeft == null ? -1
                            : albumRight == null ? 1 : albumLeft.getTitle().compareTo(albumRight.getTitle());
        }
    };

    /**
     * Orders tracks by their artist's name only, so tracks by one artist keep their current
     * relative order; every element must be a Track.
     */
    private static final Ordering<EntityObject> TRACK_ARTIST_TITLE_ORDERING = new Ordering<EntityObject>() {
        @Override
        public int compare(final EntityObject left, final EntityObject right) {
            final Track trackLeft = (Track) left;
            final Track trackRight = (Track) right;
            return trackLeft == trackRight ? 0
                    : trackLeft == null ? -1
                            : trackRight == null ? 1 : trackLeft.getArtist().getName().compareTo(trackRight.getArtist().getName());
        }
    };

    /**
     * Orders tracks by title with the same null handling; every element must be a Track.
     */
    private static final Ordering<EntityObject> TRACK_TITLE_ORDERING = new Ordering<EntityObject>() {
        @Override
        public int compare(final EntityObject left, final EntityObject right) {
            final Track trackLeft = (Track) left;
            final Track trackRight = (Track) right;
            return trackLeft == trackRight ? 0
                    : trackLeft == null ? -1
                            : trackRight == null ? 1 : trackLeft.getTitle().compareTo(trackRight.getTitle());
        }
    };
    /**
     * Maps each entity id to the row views now bound to it; a LinkedListMultimap, so one id can
     * map to several rows, such as a track listed twice. getView keeps it current as rows are
     * recycled, and the event handlers use it to reach only visible rows.
     */
    private final Multimap<Long, View> currentViews = LinkedListMultimap.create();
    /**
     * Guards originalEntities and editedEntities wherever they are cleared, refilled, sorted or
     * copied for the filter.
     */
    private final Object mLock = new Object();
    private final ModeSwitchingList entityDelegateList = new ModeSwitchingList();
    private final ArrayList<E> filteredEntities = new ArrayList<E>();
    private final ArrayList<E> editedEntities = new ArrayList<E>();
    private final ArrayList<E> originalEntities = new ArrayList<E>();
    private final TracksContainer tracksContainer;
    private final EntityDisplayStrategy<E> displayStrategy;
    private final DownloadManager downloadManager;
    private final MyMusicManager myMusicManager;
    private final FavoritesManager favoritesManager;
    private final CachedTrackData cachedTrackData;
    private final DownloadDb downloadDb;
    private final LayoutInflater layoutInflater;
    private final boolean fakeNotEmpty;
    private final int height;
    private final int maxRows;
    private boolean deletetest;

    /**
     * True from enableEditMode until commit or abort; while set, getView shows handles and hides
     * indicators, setPlaying clears the play icon, and filtering is refused.
     */
    private boolean editModeEnabled = false;
    /**
     * Set by the first swap, remove or changeStarted call in edit mode and cleared by commit or
     * abort; while true, replaceValues and appendValues do nothing.
     */
    private boolean changeStarted = false;
    /**
     * Copied from enableEditMode; getView shows the drag and remove handles only when edit mode is
     * on and these allow it.
     */
    private boolean allowSorting = true;
    private boolean allowRemoving = true;

    /**
     * Explicit ordering over serverValues that MANUAL sorting uses to restore the loaded order;
     * null until replaceValues runs. Guava's explicit ordering cannot compare an entity absent
     * from serverValues.
     */
    private Ordering<E> serverOrdering;
    /**
     * Loaded entities in arrival order without duplicates, since Ordering.explicit rejects
     * duplicate values.
     */
    private ImmutableSet<E> serverValues = ImmutableSet.of();
    private SortMode sortMode = SortMode.MANUAL;

    private MyMusicFilterImpl filter;
    private EditModeController editModeController;

    /**
     * Last now-playing event that changed something; getView uses it to mark rows bound later.
     */
    private CurrentTrackChangedEvent nowPlayingEvent;
    /**
     * When nonzero, getView highlights the Track row with this id and gives other Track rows the
     * normal background.
     */
    public long id = 0;
    public MelratixBaseActivity2 activity;

    private EntityAdapter(final Context context, final EntityDisplayStrategy<E> displayStrategy, final TracksContainer tracksContainer, final DownloadManager downloadManager,
            final MyMusicManager myMusicManager, final FavoritesManager favoritesManager,
            final CachedTrackData cachedTrackData, final DownloadDb downloadDb, final LayoutInflater layoutInflater, final boolean fakeNotEmpty, final int height, final int maxRows,
            final boolean deletetest, MelratixBaseActivity2 activity, long id) {
        this.context = context;
        this.tracksContainer = tracksContainer;
        this.displayStrategy = displayStrategy;
        this.downloadManager = downloadManager;
        this.myMusicManager = myMusicManager;
        this.favoritesManager = favoritesManager;
        this.cachedTrackData = cachedTrackData;
        this.downloadDb = downloadDb;
        this.layoutInflater = layoutInflater;
        this.fakeNotEmpty = fakeNotEmpty;
        this.height = height;
        this.maxRows = maxRows;
        this.deletetest = deletetest;
        this.activity = activity;
        this.id = id;

        // The indexer reads the mode-switching list and, registered as a data set observer, is
        // told of every notifyDataSetChanged, so its sections follow the shown entities.
        staticAlphabetIndexer.setEntities(this.entityDelegateList);
        registerDataSetObserver(staticAlphabetIndexer);
    }

    @Override
    public Object[] getSections() {
        // Sections match list positions only while sorted by sort string, so in MANUAL mode none
        // are offered and every lookup answers 0.
        return sortMode == SortMode.ALPHABETIC ? staticAlphabetIndexer.getSections() : new Object[] {};
    }

    @Override
    public int getPositionForSection(final int section) {
        return sortMode == SortMode.ALPHABETIC ? staticAlphabetIndexer.getPositionForSection(section) : 0;
    }

    @Override
    public int getSectionForPosition(final int position) {
        return sortMode == SortMode.ALPHABETIC ? staticAlphabetIndexer.getSectionForPosition(position) : 0;
    }

    @Override
    public int getCount() {
        // -1 means no cap; otherwise the smaller count wins, e.g. 25 entities with maxRows 10 give
        // 10 and 4 entities give 4.
        return maxRows != -1 ? Math.min(entityDelegateList.size(), maxRows) : entityDelegateList.size();
    }

    @Override
    public E getItem(final int position) {
        return entityDelegateList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position serves as the id, so ids do not follow an entity when the list is reordered
        // or filtered.
        return position;
    }

    @Override
    public boolean isEmpty() {
        // With fakeNotEmpty set the adapter never reports empty, even with no entities.
        return !fakeNotEmpty && super.isEmpty();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final E currentEntity = getItem(position);

        final View row;
        final Resources resources = context.getResources();
        ViewHolder viewHolder;
        // A new row is inflated and its ViewHolder built; visibility of the second row, photo,
        // rank and play count depends only on the strategy, so it is set once here.
        if (convertView == null) {
            row = layoutInflater.inflate(R.layout.entity_row_play_history_placeholder, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.firstRow = (TextView) row.findViewById(R.id.first_row);
            viewHolder.secondRow = (TextView) row.findViewById(R.id.second_row);
            viewHolder.firstRowColors = viewHolder.firstRow.getTextColors();
            viewHolder.secondRowColors = viewHolder.secondRow.getTextColors();
            viewHolder.resultImage = (MelratixImageView) row.findViewById(R.id.result_image);
            viewHolder.downloadStatusIndicator = (DownloadStateIndicator) row.findViewById(R.id.track_indicator);
            viewHolder.favoriteIndicator = (ImageView) row.findViewById(R.id.favorite_indicator);
            viewHolder.indicators = row.findViewById(R.id.indicators);
            viewHolder.dragHandle = row.findViewById(R.id.drag_handle);
            viewHolder.removeHandle = row.findViewById(R.id.remove_icon);
            viewHolder.rankView = (TextView) row.findViewById(R.id.rank);
            viewHolder.playCountView = (ProgressBar) row.findViewById(R.id.progressBarPlayCount);
            viewHolder.divider = row.findViewById(R.id.divider);

            viewHolder.secondRow.setVisibility(displayStrategy.hasSecondRow() ? View.VISIBLE : View.GONE);
            viewHolder.resultImage.setVisibility(displayStrategy.showPhoto() ? View.VISIBLE : View.GONE);
            viewHolder.rankView.setVisibility(displayStrategy.showRank() ? View.VISIBLE : View.GONE);
            viewHolder.playCountView.setVisibility(displayStrategy.showProgressCount() ? View.VISIBLE : View.GONE);

            viewHolder.relEntity = (RelativeLayout) row.findViewById(R.id.relEntity);
            viewHolder.relPlaceholderPlayHistory = (RelativeLayout) row.findViewById(R.id.relPlaceholderPlayHistory);
            viewHolder.relMyMusicFilter = (RelativeLayout) row.findViewById(R.id.relMyMusicFilter);
            viewHolder.relPlaceholderCharts = (RelativeLayout) row.findViewById(R.id.relPlaceholderCharts);
            viewHolder.relSuggestionHeader = (RelativeLayout) row.findViewById(R.id.relSuggestionHeader);
            viewHolder.relResultsHeader = (RelativeLayout) row.findViewById(R.id.relResultsHeader);
            viewHolder.relMbRequestsHeader = (RelativeLayout) row.findViewById(R.id.relMbRequestsHeader);
            viewHolder.relMbActivityHeader = (RelativeLayout) row.findViewById(R.id.relMbActivityHeader);

            // Without a photo, the remove handle keeps only its left padding.
            if (!displayStrategy.showPhoto()) {
                final int leftPadding = viewHolder.removeHandle.getPaddingLeft();
                viewHolder.removeHandle.setPadding(leftPadding, 0, 0, 0);
            }

            row.setTag(R.integer.view_holder_tag, viewHolder);

            // Below Honeycomb the Roboto font is applied to the new row explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                FontUtils.setRobotoFont(context, row);
            }

        } else {
            row = convertView;

            // The row's old id mapping is removed before the new one is added, so events for the
            // previous entity no longer reach this row. Every row this adapter inflates gets an
            // entity tag before it is returned, so previousEntity is set for them.
            final EntityObject previousEntity = (EntityObject) row.getTag(R.integer.entity_tag);
            currentViews.remove(previousEntity.getId(), row);
            viewHolder = (ViewHolder) row.getTag(R.integer.view_holder_tag);

            // Cancel any pending image downloads
            final Future<?> downloadingImage = (Future<?>) viewHolder.resultImage.getTag();
            // Cancels a still-running image load started for the previous entity; a
            // CancellationException from cancel is ignored.
            if (downloadingImage != null && !downloadingImage.isDone()) {
                try {
                    downloadingImage.cancel(true);
                } catch (final CancellationException e) {
                    // Best effort cancellation, ignoring this is fine.
                }
            }
        }
        // Tags bind the row to its entity and position; currentTrackChanged compares the index tag
        // with the playing index.
        row.setTag(R.integer.entity_tag, currentEntity);
        row.setTag(R.integer.index_tag, position);
        currentViews.put(currentEntity.getId(), row);

        viewHolder.dragHandle.setVisibility(editModeEnabled && allowSorting ? View.VISIBLE : View.GONE);
        viewHolder.removeHandle.setVisibility(editModeEnabled && allowRemoving ? View.VISIBLE : View.GONE);

        // Photo choice: the "More Tracks..." entry shows its own photo, other tracks show their
        // album's, fans show their own after clearing the old one, and any other entity gets
        // playlist styling and its own photo.
        if (displayStrategy.showPhoto()) {
            if (currentEntity instanceof Track) {
                if (((Track) currentEntity).getTitle().equals("More Tracks...")) {
                    viewHolder.resultImage.setPhotoObject(((Track) currentEntity));
                } else {
                    viewHolder.resultImage.setPhotoObject(((Track) currentEntity).getAlbum());
                }
            } else if ((currentEntity instanceof Fan)) {
                viewHolder.resultImage.setPhotoObject(null);
                viewHolder.resultImage.setPhotoObject(((PhotoObject) currentEntity));
            } else {
                setPlaylistRow(position, viewHolder);

                viewHolder.resultImage.setPhotoObject(((PhotoObject) currentEntity));
            }
        }

        if (displayStrategy.hasSecondRow()) {
            viewHolder.secondRow.setText(displayStrategy.getSecondRow(resources, currentEntity));
        }

        // Position is passed 1-based, e.g. row 0 is number 1 and its rank reads #1.
        viewHolder.firstRow.setText(displayStrategy.getFirstRow(resources, currentEntity, position + 1));
        viewHolder.rankView.setText("#" + (position + 1));
        viewHolder.playCountView.setMax(displayStrategy.getMaxProgress(currentEntity));
        viewHolder.playCountView.setProgress(displayStrategy.getProgress(currentEntity));

        // The download indicator is hidden first, so a recycled row shows none unless cached data
        // reports a known status. Download visibility is set before favorite visibility because
        // each helper reads the other indicator to decide whether the shared container shows.
        setDownloadIndicatorVisible(viewHolder, false);

        if (cachedTrackData != null) {
            final DownloadStatus downloadStatus = cachedTrackData.getDownloadStatusFor(currentEntity);
            viewHolder.downloadStatusIndicator.setDownloadState(downloadStatus);
            setDownloadIndicatorVisible(viewHolder, downloadStatus != DownloadStatus.UNKNOWN && downloadStatus != DownloadStatus.TEMP_UNKNOWN);

            setFavoriteIndicatorVisible(viewHolder, cachedTrackData.isFavorite(currentEntity));
        }

        // A track row counts as playing only when it is the event's track at the event's position
        // and, if this adapter has a container, the event's container is equal; a container row
        // counts as playing when it equals the event's container.
        if (nowPlayingEvent != null) {
            boolean isNowPlaying = false;
            if (currentEntity instanceof Track) {
                isNowPlaying = Objects.equal(nowPlayingEvent.track, currentEntity) &&
                        position == nowPlayingEvent.index &&
                        (tracksContainer == null || Objects.equal(tracksContainer, nowPlayingEvent.tracksContainer));
            } else if (currentEntity instanceof TracksContainer) {
                isNowPlaying = Objects.equal(currentEntity, nowPlayingEvent.tracksContainer);
            }

            setPlaying(resources, viewHolder, isNowPlaying);
        }

        // A row is greyed only when the strategy supports track tokens and a token exists that is
        // not playable; a missing token leaves the row enabled.
        if (cachedTrackData != null) {
            final TrackToken trackToken = cachedTrackData.getTrackTokenFor(currentEntity);
            final boolean enabled = !displayStrategy.supportsTrackTokens() || trackToken == null || trackToken.isPlayable();
            if (!enabled)           // grey out entities that cannot be played
            {
                viewHolder.firstRow.setTextColor(Color.parseColor("#A3A3A3"));
                viewHolder.secondRow.setTextColor(Color.parseColor("#A3A3A3"));
            } else if (displayStrategy.isTest()) {
                viewHolder.firstRow.setTextColor(Color.BLACK);
                viewHolder.secondRow.setTextColor(Color.BLACK);
            } else {
                viewHolder.firstRow.setTextColor(viewHolder.firstRowColors);
                viewHolder.secondRow.setTextColor(viewHolder.secondRowColors);
            }
        }

        // When a height was configured, the row's layout height is set to its current height.
        if (height != -1) {
            final ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
            layoutParams.height = row.getHeight();
            row.setLayoutParams(layoutParams);
        }

        // Entities with reserved titles or names act as placeholders and headers, each showing one
        // overlay layout. Placeholder and filter rows keep the other layouts INVISIBLE, so they
        // still take space, while header rows use GONE so only the header is laid out.
        if (currentEntity instanceof Track && ((Track) currentEntity).getTitle().equals("PlayHistoryPlaceholder")) {
            viewHolder.relEntity.setVisibility(View.INVISIBLE);
            viewHolder.relPlaceholderPlayHistory.setVisibility(View.VISIBLE);
            viewHolder.relMyMusicFilter.setVisibility(View.INVISIBLE);
            viewHolder.relPlaceholderCharts.setVisibility(View.INVISIBLE);
            viewHolder.relSuggestionHeader.setVisibility(View.INVISIBLE);
            viewHolder.relResultsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbRequestsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbActivityHeader.setVisibility(View.INVISIBLE);
        } else if (currentEntity instanceof Track && ((Track) currentEntity).getTitle().equals("Track Filter...")) {
            viewHolder.relEntity.setVisibility(View.INVISIBLE);
            viewHolder.relPlaceholderPlayHistory.setVisibility(View.INVISIBLE);
            viewHolder.relMyMusicFilter.setVisibility(View.VISIBLE);
            viewHolder.relPlaceholderCharts.setVisibility(View.INVISIBLE);
            viewHolder.relSuggestionHeader.setVisibility(View.INVISIBLE);
            viewHolder.relResultsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbRequestsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbActivityHeader.setVisibility(View.INVISIBLE);
        } else if (currentEntity instanceof Album && ((Album) currentEntity).getTitle().equals("Album Filter...")) {
            viewHolder.relEntity.setVisibility(View.INVISIBLE);
            viewHolder.relPlaceholderPlayHistory.setVisibility(View.INVISIBLE);
            viewHolder.relMyMusicFilter.setVisibility(View.VISIBLE);
            viewHolder.relPlaceholderCharts.setVisibility(View.INVISIBLE);
            viewHolder.relSuggestionHeader.setVisibility(View.INVISIBLE);
            viewHolder.relResultsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbRequestsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbActivityHeader.setVisibility(View.INVISIBLE);
        } else if (currentEntity instanceof Playlist && ((Playlist) currentEntity).getTitle().equals("Playlist Filter...")) {
            viewHolder.relEntity.setVisibility(View.INVISIBLE);
            viewHolder.relPlaceholderPlayHistory.setVisibility(View.INVISIBLE);
            viewHolder.relMyMusicFilter.setVisibility(View.VISIBLE);
            viewHolder.relPlaceholderCharts.setVisibility(View.INVISIBLE);
            viewHolder.relSuggestionHeader.setVisibility(View.INVISIBLE);
            viewHolder.relResultsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbRequestsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbActivityHeader.setVisibility(View.INVISIBLE);
        } else if (currentEntity instanceof Track && ((Track) currentEntity).getTitle().equals("ChartsPlaceholder")) {
            viewHolder.relEntity.setVisibility(View.INVISIBLE);
            viewHolder.relPlaceholderPlayHistory.setVisibility(View.INVISIBLE);
            viewHolder.relMyMusicFilter.setVisibility(View.INVISIBLE);
            viewHolder.relPlaceholderCharts.setVisibility(View.VISIBLE);
            viewHolder.relSuggestionHeader.setVisibility(View.INVISIBLE);
            viewHolder.relResultsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbRequestsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbActivityHeader.setVisibility(View.INVISIBLE);
        } else if (currentEntity instanceof Artist && ((Artist) currentEntity).getName().equals("Suggestion Header...")) {
            viewHolder.relEntity.setVisibility(View.GONE);
            viewHolder.relPlaceholderPlayHistory.setVisibility(View.GONE);
            viewHolder.relMyMusicFilter.setVisibility(View.GONE);
            viewHolder.relPlaceholderCharts.setVisibility(View.GONE);
            viewHolder.relSuggestionHeader.setVisibility(View.VISIBLE);
            viewHolder.relResultsHeader.setVisibility(View.GONE);
            viewHolder.relMbRequestsHeader.setVisibility(View.GONE);
            viewHolder.relMbActivityHeader.setVisibility(View.GONE);
        } else if ((currentEntity instanceof Artist && ((Artist) currentEntity).getName().equals("Results Header...")) ||
                (currentEntity instanceof Album && ((Album) currentEntity).getArtist().getName().equals("Results Header...")) ||
                (currentEntity instanceof Track && ((Track) currentEntity).getTitle().equals("Results Header...")) ||
                (currentEntity instanceof Fan && ((Fan) currentEntity).getFanUsername().equals("Results Header..."))) {
            // One results header layout serves four entity types; its text comes from the entity's
            // type, with any non-Artist, non-Album, non-Track entity shown as friends.
            final TextView tvResultsHeader = (TextView) viewHolder.relResultsHeader.findViewById(R.id.tvSearchResults);
            if (currentEntity instanceof Artist)
                tvResultsHeader.setText("ARTISTS");
            else if (currentEntity instanceof Album)
                tvResultsHeader.setText("ALBUMS");
            else if (currentEntity instanceof Track)
                tvResultsHeader.setText("SONGS");
            else
                tvResultsHeader.setText("FRIENDS");


            viewHolder.relEntity.setVisibility(View.GONE);
            viewHolder.relPlaceholderPlayHistory.setVisibility(View.GONE);
            viewHolder.relMyMusicFilter.setVisibility(View.GONE);
            viewHolder.relPlaceholderCharts.setVisibility(View.GONE);
            viewHolder.relSuggestionHeader.setVisibility(View.GONE);
            viewHolder.relResultsHeader.setVisibility(View.VISIBLE);
            viewHolder.relMbRequestsHeader.setVisibility(View.GONE);
            viewHolder.relMbActivityHeader.setVisibility(View.GONE);
        } else if (currentEntity instanceof Fan && ((Fan) currentEntity).getFanUsername().equals("FanRequestsHeader...")) {
            viewHolder.relEntity.setVisibility(View.GONE);
            viewHolder.relPlaceholderPlayHistory.setVisibility(View.GONE);
            viewHolder.relMyMusicFilter.setVisibility(View.GONE);
            viewHolder.relPlaceholderCharts.setVisibility(View.GONE);
            viewHolder.relSuggestionHeader.setVisibility(View.GONE);
            viewHolder.relResultsHeader.setVisibility(View.GONE);
            viewHolder.relMbRequestsHeader.setVisibility(View.VISIBLE);
            viewHolder.relMbActivityHeader.setVisibility(View.GONE);
        } else if (currentEntity instanceof Fan && ((Fan) currentEntity).getFanUsername().equals("FanActionsHeader...")) {
            viewHolder.relEntity.setVisibility(View.GONE);
            viewHolder.relPlaceholderPlayHistory.setVisibility(View.GONE);
            viewHolder.relMyMusicFilter.setVisibility(View.GONE);
            viewHolder.relPlaceholderCharts.setVisibility(View.GONE);
            viewHolder.relSuggestionHeader.setVisibility(View.GONE);
            viewHolder.relResultsHeader.setVisibility(View.GONE);
            viewHolder.relMbRequestsHeader.setVisibility(View.GONE);
            viewHolder.relMbActivityHeader.setVisibility(View.VISIBLE);
        } else {
            // A normal entity row shows relEntity and keeps every overlay invisible, which also
            // resets a recycled header or placeholder row.
            viewHolder.relEntity.setVisibility(View.VISIBLE);
            viewHolder.relPlaceholderPlayHistory.setVisibility(View.INVISIBLE);
            viewHolder.relMyMusicFilter.setVisibility(View.INVISIBLE);
            viewHolder.relPlaceholderCharts.setVisibility(View.INVISIBLE);
            viewHolder.relSuggestionHeader.setVisibility(View.INVISIBLE);
            viewHolder.relResultsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbRequestsHeader.setVisibility(View.INVISIBLE);
            viewHolder.relMbActivityHeader.setVisibility(View.INVISIBLE);

        }
        // With a nonzero id, the Track whose id matches gets the highlight background and other
        // Track rows get the normal selector back, which also clears a highlight left on a
        // recycled row.
        if (id != 0) {
            if (currentEntity instanceof Track) {
                if (id == currentEntity.getId())
                    setHighlighted(viewHolder, resources);
                else
                    viewHolder.relEntity.setBackgroundDrawable(resources.getDrawable(R.drawable.noise_bg_selector));
            }
        }
        return row;
    }

    /**
     * Shows or hides the divider per dividerVisible and pads the image by 8 dp on each side,
     * converted with the display density, e.g. 16 pixels at density 2.0.
     */
    private void setPlaylistRow(final int position, ViewHolder viewHolder) {

        if (dividerVisible) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.GONE);
        }

        float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (8 * scale);
        viewHolder.resultImage.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
    }

    /**
     * Created on first use; the same controller is returned afterwards, and updateLists only
     * reaches it once it exists.
     */
    public EditModeController getEditModeController() {
        if (editModeController == null) {
            editModeController = new EditModeController();
        }
        return editModeController;
    }

    /**
     * Copies whichever list the current mode shows, so in Filtered mode only matching entities are
     * returned; the copy is not capped by maxRows.
     */
    public ImmutableList<E> getAllEntities() {
        return ImmutableList.copyOf(entityDelegateList);
    }

    public boolean isFilterCreated() {
        // Lets callers tell whether a filter exists without creating one through getFilter.
        return filter != null ? true : false;
    }

    /**
     * Created on first use; until then updateLists and enableEditMode have no filter to refresh or
     * park.
     */
    public MyMusicFilter getFilter() {
        if (filter == null) {
            filter = new MyMusicFilterImpl();
        }
        return filter;
    }

    /**
     * Takes effect for rows bound afterwards; nothing is redrawn here.
     */
    public void setDividerVisible(final boolean visible) {
        dividerVisible = visible;
    }

    /**
     * Ignored while an edit is under way. Otherwise replaces the originals, records their order
     * for MANUAL sorting, shows the Original list, and lets the filter and edit copy rebuild from
     * it. The sort mode is not reapplied, so the new data shows in the given order.
     */
    public void replaceValues(final List<E> values) {
        if (!changeStarted) {
            // appendValues extends this ordering with the values it adds.
            serverValues = ImmutableSet.copyOf(values);
            // The set has already dropped duplicates, which explicit ordering rejects, e.g. [A, B,
            // A] gives the order A, B.
            serverOrdering = Ordering.explicit(serverValues.asList());
            synchronized (mLock) {
                originalEntities.clear();
                originalEntities.addAll(values);
            }
            // Original is shown at once; if a filter is active, its asynchronous result later
            // switches the list to Filtered.
            entityDelegateList.setMode(ListMode.Original);
            updateLists();
            notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the derived lists after originalEntities changed: the filter refilters
     * asynchronously, and in edit mode the edited copy is rebuilt from the originals.
     */
    private void updateLists() {
        if (filter != null) {
            filter.update();
        }
        if (editModeEnabled && editModeController != null) {
            editModeController.update();
        }
    }

    /**
     * Extends serverOrdering, once set, with the appended values.
     */
    public void appendValues(final List<E> values) {
        // Ignored while an edit is under way.
        if (!changeStarted) {
            // Before any replaceValues there is no ordering to extend, and appended values are
            // then not recorded for MANUAL sorting. Values already present are skipped by the set
            // builder and keep their first position.
            if (serverOrdering != null) {
                serverValues = ImmutableSet.<E>builder().addAll(serverValues).addAll(values).build();
                serverOrdering = Ordering.explicit(serverValues.asList());
            }
            synchronized (mLock) {
                originalEntities.addAll(values);
            }
            updateLists();
            notifyDataSetChanged();
        }
    }

    /**
     * Asks each manager present to report the status of every loaded entity asynchronously,
     * including entities the filter hides, since it walks originalEntities. The iteration does not
     * take mLock.
     */
    public void refreshStatuses() {
        for (final E entity : originalEntities) {
            if (favoritesManager != null) {
                favoritesManager.notifyStatusAsync(entity);
            }
            if (downloadManager != null) {
                downloadManager.notifyStatusAsync(entity);
            }
        }
    }

    /**
     * Updates only rows now bound to the event's entity id; rows bound later read favorite state
     * from CachedTrackData in getView.
     */
    @Subscribe
    public void favoriteStatusChanged(final FavoritedStatusChangedEvent event) {
        for (final View view : currentViews.get(event.favoriteable.getId())) {
            final ViewHolder holder = (ViewHolder) view.getTag(R.integer.view_holder_tag);
            setFavoriteIndicatorVisible(holder, event.favorited);
        }
    }

    /**
     * Container rows show the new status; the indicator is hidden for UNKNOWN and TEMP_UNKNOWN.
     */
    @Subscribe
    public void containerDownloadStatusChanged(final TracksContainerDownloadStatusChangedEvent event) {
        for (final View view : currentViews.get(event.container.getId())) {
            final ViewHolder holder = (ViewHolder) view.getTag(R.integer.view_holder_tag);
            holder.downloadStatusIndicator.setDownloadState(event.status);
            setDownloadIndicatorVisible(holder, event.status != DownloadStatus.UNKNOWN && event.status != DownloadStatus.TEMP_UNKNOWN);
        }
    }

    /**
     * Track rows show the new status; unlike the container handler, only UNKNOWN hides the
     * indicator here.
     */
    @Subscribe
    public void downloadStatusChanged(final TrackStatusChangedEvent event) {
        for (final View view : currentViews.get(event.track.getId())) {
            final ViewHolder holder = (ViewHolder) view.getTag(R.integer.view_holder_tag);
            holder.downloadStatusIndicator.setDownloadState(event.status);
            setDownloadIndicatorVisible(holder, event.status != DownloadStatus.UNKNOWN);
        }
    }

    /**
     * Each progress event puts the track's visible rows into the DOWNLOADING state with the
     * event's progress.
     */
    @Subscribe
    public void progressChanged(final DownloadProgressEvent event) {
        final Track track = event.track;
        if (currentViews.containsKey(track.getId())) {
            for (final View view : currentViews.get(track.getId())) {
                final ViewHolder holder = (ViewHolder) view.getTag(R.integer.view_holder_tag);
                holder.downloadStatusIndicator.setDownloadState(DownloadStatus.DOWNLOADING);
                holder.downloadStatusIndicator.setProgress(event.progress);
            }
        }
    }

    @Subscribe
    public void currentTrackChanged(final CurrentTrackChangedEvent event) {
        // Acts only when track, index or container differ from the last stored event, so a
        // repeated event changes nothing.
        if (nowPlayingEvent == null ||
                !Objects.equal(nowPlayingEvent.track, event.track) ||
                nowPlayingEvent.index != event.index ||
                !Objects.equal(nowPlayingEvent.tracksContainer, event.tracksContainer)) {

            final Resources resources = context.getResources();
            // Play icons are cleared from every visible row of the previous track, whatever its
            // position.
            if (nowPlayingEvent != null && nowPlayingEvent.track != null) {
                for (final View v : currentViews.get(nowPlayingEvent.track.getId())) {
                    final ViewHolder holder = (ViewHolder) v.getTag(R.integer.view_holder_tag);
                    setPlaying(resources, holder, false);
                }
            }
            // The new icon goes only to rows whose index tag equals the event index, and only if
            // this adapter has no container or one equal to the event's; e.g. a track listed at
            // positions 2 and 7 with index 7 marks only the row at 7.
            if ((tracksContainer == null || Objects.equal(tracksContainer, event.tracksContainer)) && event.track != null) {
                for (final View v : currentViews.get(event.track.getId())) {
                    final int viewIndex = (Integer) v.getTag(R.integer.index_tag);
                    if (viewIndex == event.index) {
                        final ViewHolder holder = (ViewHolder) v.getTag(R.integer.view_holder_tag);
                        setPlaying(resources, holder, true);
                    }
                }
            }
            // Stored even when no row matched, so getView marks the right row when it is bound
            // later.
            nowPlayingEvent = event;
        }
    }

    /**
     * ALPHABETIC sorts by sort string. MANUAL restores the order from the last replaceValues and
     * later appendValues, and does nothing if none arrived yet. Section indexing is offered only
     * in ALPHABETIC mode.
     */
    public void setSortMode(final SortMode sortMode) {
        this.sortMode = sortMode;
        if (sortMode == SortMode.ALPHABETIC) {
            // Both branches go through sort, which also refilters and rebuilds the edit copy
            // before redrawing.
            sort(ALPHABETIC_ORDERING);
        } else if (serverOrdering != null) {
            sort(serverOrdering);
        }
    }

    /**
     * Maps each entity mode to its field ordering; a mode that matches none of the four leaves the
     * list as it is.
     */
    public void setSortEntityMode(final SortEntityMode sortEntityMode) {
        if (sortEntityMode == SortEntityMode.ALBUM_ARTIST_SORT) {
            sortEntities(ALBUM_ARTIST_TITLE_ORDERING);
        } else if (sortEntityMode == SortEntityMode.ALBUM_NAME_SORT) {
            sortEntities(ALBUM_TITLE_ORDERING);
        } else if (sortEntityMode == SortEntityMode.SONG_ARTIST_SORT) {
            sortEntities(TRACK_ARTIST_TITLE_ORDERING);
        } else if (sortEntityMode == SortEntityMode.SONG_NAME_SORT) {
            sortEntities(TRACK_TITLE_ORDERING);
        }
    }

    public SortMode getSortMode() {
        return sortMode;
    }

    /**
     * Reorders originalEntities under mLock only; the filtered and edited lists and the views keep
     * their state until something else refreshes them.
     */
    private void sortEntities(final Comparator<? super E> comparator) {
        synchronized (mLock) {
            Collections.sort(originalEntities, comparator);
        }
    }

    /**
     * Sorts the originals under mLock, then rebuilds the filtered and edited lists from them and
     * redraws. Collections.sort is stable, so entities the comparator ties keep their order.
     */
    private void sort(final Comparator<? super E> comparator) {
        synchronized (mLock) {
            Collections.sort(originalEntities, comparator);
        }
        updateLists();
        notifyDataSetChanged();
    }

    /**
     * Puts a tinted play icon before the first row's text, square and sized to the text size, or
     * clears it; in edit mode the icon is always cleared. mutate gives this drawable its own
     * state, so the color filter does not tint other uses of the same resource.
     */
    private void setPlaying(final Resources resources, final ViewHolder holder, final boolean playing) {
        Drawable playDrawable = null;
        if (playing && !editModeEnabled) {
            final int textSize = (int) holder.firstRow.getTextSize();
            playDrawable = resources.getDrawable(R.drawable.player_play).mutate();
            playDrawable.setColorFilter(resources.getColor(R.color.melratix_blue), PorterDuff.Mode.MULTIPLY);
            playDrawable.setBounds(0, 0, textSize, textSize);
        }
        holder.firstRow.setCompoundDrawables(playDrawable, null, null, null);
    }

    /**
     * Only sets the background; getView puts the selector back on non-matching Track rows.
     */
    private void setHighlighted(final ViewHolder holder, final Resources resources) {
        holder.relEntity.setBackgroundColor(resources.getColor(R.color.lightgrey));
    }

    /**
     * The shared indicators container is hidden in edit mode or when neither indicator is visible;
     * e.g. favorite off with the download indicator visible keeps the container shown.
     */
    private void setFavoriteIndicatorVisible(final ViewHolder holder, final boolean visible) {
        final boolean downloadIndicatorVisible = holder.downloadStatusIndicator.getVisibility() == View.VISIBLE;
        holder.favoriteIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        holder.favoriteIndicator.setContentDescription(context.getString(visible ? R.string.cdesc_favorite_on : R.string.cdesc_favorite_off));
        holder.indicators.setVisibility(editModeEnabled || (!visible && !downloadIndicatorVisible) ? View.GONE : View.VISIBLE);
    }

    /**
     * Counterpart of setFavoriteIndicatorVisible for the download indicator, reading the favorite
     * indicator's current visibility to decide the shared container.
     */
    private void setDownloadIndicatorVisible(final ViewHolder holder, final boolean visible) {
        final boolean favoriteIndicatorVisible = holder.favoriteIndicator.getVisibility() == View.VISIBLE;
        holder.downloadStatusIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        holder.indicators.setVisibility(editModeEnabled || (!visible && !favoriteIndicatorVisible) ? View.GONE : View.VISIBLE);
    }
}
