/*
 * Shows a list of tracks, albums, playlists or other entities as rows with text, photo, rank,
 * progress bar and download and favorite indicators, for an Android list view. New data arrives
 * through replaceValues into the original list. A ModeSwitchingList forwards every read to the
 * original, filtered or edited list, depending on the current ListMode. The filter copies the
 * original list under mLock, builds a filtered list and switches the mode when it publishes its
 * results. Each bound row is recorded in currentViews under its entity id, so the Otto event
 * handlers can update the visible rows in place without a full refresh. Section indexing for fast
 * scrolling is active only while sorting alphabetically.
 */
package de.melratix.androidapp.view.adapter;

import android.content.Context;
import android.content.res.Resources;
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import caching.CachedTrackData;

import com.google.common.base.CharMatcher;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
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
import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.view.util.FontUtils;
import de.melratix.androidapp.view.util.StaticAlphabetIndexer;
import de.melratix.androidapp.view.view.DownloadStateIndicator;
import de.melratix.androidapp.view.view.MelratixImageView;

import domain.models.Album;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Favoriteable;
import domain.models.Track;
import domain.models.TrackToken;
import domain.models.TracksContainer;

import images.PhotoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import main.Main;

/**
 * Created only through Builder, since the constructor is private; E must be both an EntityObject
 * and a PhotoObject so a row can show text and an image for the same item.
 */
public final class EntityAdapter2<E extends EntityObject & PhotoObject> extends BaseAdapter implements SectionIndexer {
  public static enum ListMode {
    Original,
    Filtered,
    Edited
  }

  public static enum SortMode {
    ALPHABETIC(R.drawable.manual_sort, R.string.sorted_alphabetically), MANUAL(R.drawable.alpha_sort, R.string.sorted_manually);



    public final int sortIcon;
    public final int toastStringResId;

    SortMode(final int sortIcon, final int toastStringResId)
    {
      this.sortIcon = sortIcon;
      this.toastStringResId = toastStringResId;
    }
  };

  /**
   * Splits on any run of whitespace and drops empty pieces, so "  rock   pop " yields "rock" and
   * "pop".
   */
  private static final Splitter FILTER_SPLITTER = Splitter.on(CharMatcher.WHITESPACE).trimResults().omitEmptyStrings();

  /**
   * For each entity type, lists the download statuses that count as downloaded for that type;
   * playlists also accept the TEMP_ variants.
   */
  private static final ImmutableMultimap<Entity, DownloadStatus> DOWNLOAD_FILTER_STATUSES = new ImmutableMultimap.Builder<Entity, DownloadStatus>().putAll(
      Entity.Track, DownloadStatus.DOWNLOADED, DownloadStatus.CACHED)
      .putAll(Entity.Album, DownloadStatus.DOWNLOADED, DownloadStatus.PARTIAL, DownloadStatus.PARTIAL_CACHED)
      .putAll(Entity.Playlist, DownloadStatus.DOWNLOADED, DownloadStatus.PARTIAL, DownloadStatus.PARTIAL_CACHED,
          DownloadStatus.TEMP_DOWNLOADED, DownloadStatus.TEMP_PARTIAL, DownloadStatus.TEMP_PARTIAL_CACHED).build();

  /**
   * Identical references, including two nulls, compare equal, a null sorts before any entity, and
   * otherwise getSortString decides.
   */
  private static final Ordering<EntityObject> ALPHABETIC_ORDERING = new Ordering<EntityObject>() {
    @Override
    public int compare(EntityObject left, EntityObject right)
    {
      if (left == right)
      {
        return 0;
      }
      else if (left == null)
      {
        return -1;
      }
      else if (right == null)
      {
        return 1;
      }

      return left.getSortString().compareTo(right.getSortString());
    }
  };

  /**
   * Casts both sides to Album, so any non-album argument throws ClassCastException; non-null
   * albums are compared by their artist's name alone.
   */
  private static final Ordering<EntityObject> ALBUM_ARTIST_TITLE_ORDERING = new Ordering<EntityObject>() {
    @Override
    public int compare(EntityObject left, EntityObject right)
    {
      Album albumLeft = null, albumRight = null;
      albumLeft = (Album) left;
      albumRight = (Album) right;
      if (albumLeft == albumRight)
      {
        return 0;
      }
      else if (albumLeft == null)
      {
        return -1;
      }
      else if (albumRight == null)
      {
        return 1;
      }

      return albumLeft.getArtist().getName().compareTo(albumRight.getArtist().getName());
    }
  };

  /**
   * Same null handling as the artist ordering, but non-null albums are compared by their title.
   */
  private static final Ordering<EntityObject> ALBUM_TITLE_ORDERING = new Ordering<EntityObject>() {
    @Override
    public int compare(EntityObject left, EntityObject right)
    {
      Album albumLeft = null, albumRight = null;
      albumLeft = (Album) left;
      albumRight = (Album) right;
      if (albumLeft == albumRight)
      {
        return 0;
      }
      else if (albumLeft == null)
      {
        return -1;
      }
      else if (albumRight == null)
      {
        return 1;
      }

      return albumLeft.getTitle().compareTo(albumRight.getTitle());
    }
  };

  /**
   * Casts both sides to Track and compares non-null tracks by their artist's name; nulls sort
   * first.
   */
  private static final Ordering<EntityObject> TRACK_ARTIST_TITLE_ORDERING = new Ordering<EntityObject>() {
    @Override
    public int compare(EntityObject left, EntityObject right)
    {
      Track trackLeft = null, trackRight = null;
      trackLeft = (Track) left;
      trackRight = (Track) right;
      if (trackLeft == trackRight)
      {
        return 0;
      }
      else if (trackLeft == null)
      {
        return -1;
      }
      else if (trackRight == null)
      {
        return 1;
      }

      return trackLeft.getArtist().getName().compareTo(trackRight.getArtist().getName());
    }
  };

  /**
   * Casts both sides to Track and compares non-null tracks by title; nulls sort first.
   */
  private static final Ordering<EntityObject> TRACK_TITLE_ORDERING = new Ordering<EntityObject>() {
    @Override
    public int compare(EntityObject left, EntityObject right)
    {
      Track trackLeft = null, trackRight = null;
      trackLeft = (Track) left;
      trackRight = (Track) right;
      if (trackLeft == trackRight)
      {
        return 0;
      }
      else if (trackLeft == null)
      {
        return -1;
      }
      else if (trackRight == null)
      {
        return 1;
      }

      return trackLeft.getTitle().compareTo(trackRight.getTitle());
    }
  };

  /**
   * Read by setPlaylistRow each time a non-track row is bound, so a change shows only on rows
   * bound afterwards.
   */
  private boolean dividerVisible = true;

  /**
   * Collects the adapter's collaborators before construction; only context, strategy and inflater
   * are required, and every manager left unset stays null.
   */
  public static class Builder<F extends EntityObject & PhotoObject> {
    private final Context context;
    private final EntityDisplayStrategy<F> displayStrategy;
    private final LayoutInflater layoutInflater;

    /**
     * Passed to the adapter as fakeNotEmpty; when true, isEmpty reports false even with zero rows.
     */
    private boolean fakeNotEmpty = false;

    private TracksContainer tracksContainer = null;
    private DownloadManager downloadManager = null;
    private MyMusicManager myMusicManager = null;
    private FavoritesManager favoritesManager = null;
    private CachedTrackData cachedTrackData = null;
    private DownloadDb downloadDb = null;

    /**
     * -1 means unset: getView then keeps the inflated row height, and getCount does not cap the
     * row count.
     */
    private int height = -1;
    private int maxRows = -1;

    public Builder(Context context, EntityDisplayStrategy<F> displayStrategy, LayoutInflater layoutInflater) {
      this.context = context;
      this.displayStrategy = displayStrategy;
      this.layoutInflater = layoutInflater;
    }


    /**
     * Fills cachedTrackData from Main when none was given, so the built adapter always gets one
     * from there unless another was supplied.
     */
    public EntityAdapter2<F> build()
    {
      if (cachedTrackData == null)
      {
        cachedTrackData = Main.get(CachedTrackData.class);
      }

      return new EntityAdapter2<F>(context, displayStrategy, tracksContainer, downloadManager, myMusicManager,
          favoritesManager, cachedTrackData, downloadDb, layoutInflater, fakeNotEmpty, height, maxRows);
    }

    public Builder<F> downloadManager(DownloadManager downloadManager)
    {
      this.downloadManager = downloadManager;
      return this;
    }

    public Builder<F> myMusicManager(MyMusicManager myMusicManager)
    {
      this.myMusicManager = myMusicManager;
      return this;
    }

    public Builder<F> favoritesManager(FavoritesManager favoritesManager)
    {
      this.favoritesManager = favoritesManager;
      return this;
    }

    public Builder<F> cachedTrackData(CachedTrackData cachedTrackData)
    {
      this.cachedTrackData = cachedTrackData;
      return this;
    }

    public Builder<F> downloadDb(DownloadDb downloadDb)
    {
      this.downloadDb = downloadDb;
      return this;
    }

    public Builder<F> rowHeight(int height)
    {
      this.height = height;
      return this;
    }



  }

  /**
   * Decides what each row shows; subclasses must supply the first row, and every other hook has a
   * default that hides or zeroes its part.
   */
  public static abstract class EntityDisplayStrategy<T extends EntityObject & PhotoObject> {
    /**
     * position is 1-based, because getView passes position + 1.
     */
    public abstract String getFirstRow(Resources resources, T entity, int position);

    public boolean hasSecondRow()
    {
      return true;
    }

    public boolean showPhoto()
    {
      return true;
    }

    public int getProgress(T entity)
    {
      return 0;
    }

    public int getMaxProgress(T entity)
    {
      return 0;
    }

    public boolean showRank()
    {
      return false;
    }

    public boolean showProgressCount()
    {
      return false;
    }

    /**
     * Throws by default, so a subclass that keeps hasSecondRow returning true must override this
     * method, or getView fails on the first row.
     */
    public String getSecondRow(Resources resources, T entity)
    {
      throw new IllegalArgumentException("Must override getSecondRow if hasSecondRow returns true");
    }

    public boolean supportsTrackTokens()
    {
      return false;
    }

  }

  // Models
  private final TracksContainer tracksContainer;
  private final EntityDisplayStrategy<E> displayStrategy;
  private final DownloadManager downloadManager;
  private final MyMusicManager myMusicManager;
  private final FavoritesManager favoritesManager;
  private final CachedTrackData cachedTrackData;
  private final DownloadDb downloadDb;

  private final LayoutInflater layoutInflater;

  private CurrentTrackChangedEvent nowPlayingEvent;
  private Context context = null;

  private final boolean fakeNotEmpty;
  private final int height;
  private final int maxRows;

  /**
   * Fed the delegating list rather than one concrete list, so section positions follow whichever
   * list is currently shown.
   */
  private final StaticAlphabetIndexer<E> staticAlphabetIndexer = new StaticAlphabetIndexer<E>("#ABCDEFGHIJKLMNOPQRSTUVWXYZ");

  /**
   * Maps an entity id to every row view currently bound to it; a LinkedListMultimap allows several
   * rows for one id, for example a track listed twice.
   */
  private final Multimap<Long, View> currentViews = LinkedListMultimap.create();

  /**
   * Guards originalEntities and the copies made from it, because Filter.performFiltering runs on a
   * worker thread while replaceValues and the edit controller run on the caller's thread.
   */
  private final Object mLock = new Object();

  private MyMusicFilterImpl filter;

  /**
   * Explicit ordering in the order the values last arrived in replaceValues, one place per
   * distinct entity.
   */
  private Ordering<E> serverOrdering;

  /**
   * All adapter reads (getCount, getItem, the indexer) go through this list, so switching its mode
   * changes what the list view sees without copying any data.
   */
  private final ModeSwitchingList entityDelegateList = new ModeSwitchingList();

  /**
   * delegate() is resolved on every call, so a setMode takes effect on the next read.
   */
  private class ModeSwitchingList extends ForwardingList<E> {
    private ListMode listMode;

    {
      listMode = ListMode.Original;
    }

    public void setMode(ListMode listMode)
    {
      Preconditions.checkNotNull(listMode);

      this.listMode = listMode;
    }

    /**
     * Returns the live backing list itself, not a copy, so writes through the forwarding list
     * change that list.
     */
    @Override
    protected List<E> delegate()
    {
      List<E> entityList = null;

      if (listMode == ListMode.Original)
      {
        entityList = originalEntities;
      }
      else if (listMode == ListMode.Filtered)
      {
        entityList = filteredEntities;
      }
      else if (listMode == ListMode.Edited)
      {
        entityList = editedEntities;
      }
      else
      {
        throw new IllegalArgumentException("Unexpected mode: " + listMode);
      }

      return entityList;
    }
  }

  /**
   * Each list is only cleared and refilled and never replaced, so the references that the delegate
   * hands out stay valid.
   */
  private final ArrayList<E> filteredEntities = new ArrayList<E>();
  private final ArrayList<E> editedEntities = new ArrayList<E>();
  private final ArrayList<E> originalEntities = new ArrayList<E>();

  private boolean editModeEnabled = false;

  /**
   * While true, replaceValues ignores new data.
   */
  private boolean changeStarted = false;

  private boolean allowSorting = true;
  private boolean allowRemoving = true;

  /**
   * Defaults to MANUAL, so the section indexer stays inactive until the mode changes.
   */
  private SortMode sortMode = SortMode.MANUAL;

  private EditModeController editModeController;

  /**
   * Wires the indexer to the delegating list and registers it as an observer, so every
   * notifyDataSetChanged also refreshes its section positions.
   */
  private EntityAdapter2(Context context, EntityDisplayStrategy<E> displayStrategy, TracksContainer tracksContainer,
      DownloadManager downloadManager, MyMusicManager myMusicManager, FavoritesManager favoritesManager,
      CachedTrackData cachedTrackData, DownloadDb downloadDb, LayoutInflater layoutInflater, boolean fakeNotEmpty,
      int height, int maxRows) {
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

    staticAlphabetIndexer.setEntities(entityDelegateList);
    this.registerDataSetObserver(staticAlphabetIndexer);
  }

  /**
   * Outside alphabetic sorting it returns no sections and maps every section and position to 0,
   * which leaves fast-scroll labels empty.
   */
  @Override
  public Object[] getSections()
  {
    return sortMode == SortMode.ALPHABETIC ? staticAlphabetIndexer.getSections() : new Object[] {};
  }

  @Override
  public int getPositionForSection(int section)
  {
    return sortMode == SortMode.ALPHABETIC ? staticAlphabetIndexer.getPositionForSection(section) : 0;
  }

  @Override
  public int getSectionForPosition(int position)
  {
    return sortMode == SortMode.ALPHABETIC ? staticAlphabetIndexer.getSectionForPosition(position) : 0;
  }

  // ------------------------------------------------------------------------
  // ---- BaseAdapter interface
  // ------------------------------------------------------------------------

  @Override
  public int getCount()
  {
    // maxRows caps the visible rows: with 50 entities and maxRows 5 the list shows 5, and with -1
    // it shows all 50.
    return maxRows != -1 ? Math.min(entityDelegateList.size(), maxRows) : entityDelegateList.size();
  }

  @Override
  public E getItem(int position)
  {
    return entityDelegateList.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // The id is the position, so it does not follow an entity when the list is reordered or
    // filtered.
    return position;
  }

  @Override
  public boolean isEmpty()
  {
    // BaseAdapter.isEmpty is based on getCount() == 0; forcing false keeps a list view from
    // switching to its empty view.
    return fakeNotEmpty ? false : super.isEmpty();
  }

  /**
   * Rebinds every part of the row on each call, because a recycled view keeps the state of the
   * entity it showed before.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    E currentEntity = getItem(position);
    Resources resources = context.getResources();
    ViewHolder holder;
    if (v == null)
    {
      v = layoutInflater.inflate(R.layout.entity_row, parent, false);
      holder = new ViewHolder();
      holder.firstRow = (TextView) v.findViewById(R.id.first_row);
      holder.secondRow = (TextView) v.findViewById(R.id.second_row);
      holder.resultImage = (MelratixImageView) v.findViewById(R.id.result_image);
      holder.downloadStatusIndicator = (DownloadStateIndicator) v.findViewById(R.id.track_indicator);
      holder.favoriteIndicator = (ImageView) v.findViewById(R.id.favorite_indicator);
      holder.indicators = v.findViewById(R.id.indicators);
      holder.dragHandle = v.findViewById(R.id.drag_handle);
      holder.removeHandle = v.findViewById(R.id.remove_icon);
      holder.rankView = (TextView) v.findViewById(R.id.rank);
      holder.playCountView = (ProgressBar) v.findViewById(R.id.progressBarPlayCount);
      holder.divider = v.findViewById(R.id.divider);
      
      // The strategy is fixed for the adapter's lifetime, so these visibilities are set once at
      // inflation and recycled rows keep them.
      holder.secondRow.setVisibility(displayStrategy.hasSecondRow() ? View.VISIBLE : View.GONE);
      holder.resultImage.setVisibility(displayStrategy.showPhoto() ? View.VISIBLE : View.GONE);
      holder.rankView.setVisibility(displayStrategy.showRank() ? View.VISIBLE : View.GONE);
      holder.playCountView.setVisibility(displayStrategy.showProgressCount() ? View.VISIBLE : View.GONE);

      // without a photo, keep only the left padding of the remove handle
      if (displayStrategy.showPhoto() == false)
      {
        int paddingLeft = holder.removeHandle.getPaddingLeft();
        holder.removeHandle.setPadding(paddingLeft, 0, 0, 0);
      }

      // Tags use resource ids as keys, as View.setTag(int, Object) requires; the same view carries
      // the holder, the entity and the position.
      v.setTag(R.integer.view_holder_tag, holder);

      // Applies the Roboto font only on platform versions before Honeycomb.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
      {
        FontUtils.setRobotoFont(context, v);
      }
    }
    else
    {
      // Unlinks the recycled view from its previous entity's id, so events for that entity no
      // longer touch a row that now shows something else.
      EntityObject previousEntity = (EntityObject) v.getTag(R.integer.entity_tag);
      currentViews.remove(previousEntity.getId(), v);
      holder = (ViewHolder) v.getTag(R.integer.view_holder_tag);
      // The image view's tag holds the Future of an image load; an unfinished one for the previous
      // entity is cancelled before the row is rebound.
      Future<?> downloadingImage = (Future<?>) holder.resultImage.getTag();
      if (downloadingImage != null && !downloadingImage.isDone())
      {
        try
        {
          downloadingImage.cancel(true);
        }
        catch (CancellationException e)
        {
          // ignore
        }
      }
    }

    // Keeps the bound entity and position on the view; the next recycle and currentTrackChanged
    // read them back.
    v.setTag(R.integer.entity_tag, currentEntity);
    v.setTag(R.integer.index_tag, Integer.valueOf(position));
    currentViews.put(((PhotoObject) currentEntity).getId(), v);

    // The drag and remove handles appear only in edit mode, and each only when its action is
    // allowed.
    holder.dragHandle.setVisibility(editModeEnabled && allowSorting ? View.VISIBLE : View.GONE);
    holder.removeHandle.setVisibility(editModeEnabled && allowRemoving ? View.VISIBLE : View.GONE);

    if (displayStrategy.showPhoto())
    {
      if (currentEntity instanceof Track)
      {
        // A track row shows its album's image, while any other entity shows its own.
        holder.resultImage.setPhotoObject(((Track) currentEntity).getAlbum());
      }
      else
      {
        // Any non-track entity, not only playlists, gets the divider setting and the extra image
        // padding.
        setPlaylistRow(position, holder);
        holder.resultImage.setPhotoObject((PhotoObject) currentEntity);
      }
    }

    if (displayStrategy.hasSecondRow())
    {
      holder.secondRow.setText(displayStrategy.getSecondRow(resources, currentEntity));
    }
    holder.firstRow.setText(displayStrategy.getFirstRow(resources, currentEntity, position + 1));
    holder.rankView.setText("#" + (position + 1));
    holder.playCountView.setProgress(displayStrategy.getProgress(currentEntity));
    holder.playCountView.setMax(displayStrategy.getMaxProgress(currentEntity));
    
    // hide the download indicator by default
    setDownloadIndicatorVisible(holder, false);
    
    // Without CachedTrackData both indicators stay hidden; with it, the download indicator appears
    // unless the status is UNKNOWN or TEMP_UNKNOWN.
    if (cachedTrackData != null)
    {
      DownloadStatus downloadStatus = cachedTrackData.getDownloadStatusFor(currentEntity);
      holder.downloadStatusIndicator.setDownloadState(downloadStatus);
      setDownloadIndicatorVisible(holder, downloadStatus != DownloadStatus.UNKNOWN && downloadStatus != DownloadStatus.TEMP_UNKNOWN);
      setFavoriteIndicatorVisible(holder, cachedTrackData.isFavorite(currentEntity));
    }

    // Rows bound before any CurrentTrackChangedEvent keep whatever play icon they had.
    if (nowPlayingEvent != null)
    {
      boolean playing = false;
      if (currentEntity instanceof Track)
      {
        // A track row is marked only at the exact position that is playing, so a duplicate of the
        // same track elsewhere stays unmarked; a null tracksContainer matches any container.
        if (Objects.equal(nowPlayingEvent.track, currentEntity) && position == nowPlayingEvent.index
            && (tracksContainer == null || Objects.equal(tracksContainer, nowPlayingEvent.tracksContainer)))
        {
          playing = true;
        }
      }
      else if (currentEntity instanceof TracksContainer)
      {
        // A container row is marked when it is the container now playing, whatever track or index
        // is playing.
        playing = Objects.equal(currentEntity, nowPlayingEvent.tracksContainer);
      }

      setPlaying(resources, holder, playing);
    }
    
    if(cachedTrackData != null)
    {
      TrackToken trackToken = cachedTrackData.getTrackTokenFor(currentEntity);
      // Text is dimmed only when the strategy supports track tokens, a token exists and it is not
      // playable; in every other case the text stays enabled.
      boolean enabled = (!displayStrategy.supportsTrackTokens()) || trackToken == null || trackToken.isPlayable() ? true : false;
      holder.firstRow.setEnabled(enabled);
      holder.secondRow.setEnabled(enabled);
    }

    // Overrides the height the row got from inflation; with -1 the layout's own height stays.
    if (height != -1)
    {
      ViewGroup.LayoutParams parms = v.getLayoutParams();
      parms.height = height;
      v.setLayoutParams(parms);
    }

    return v;
  }

  /**
   * Sets the divider from dividerVisible and pads the image by 8 density-independent pixels.
   */
  private void setPlaylistRow(int position, ViewHolder holder)
  {
    if (dividerVisible)
    {
      holder.divider.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.divider.setVisibility(View.GONE);
    }

    Resources r = context.getResources();
    float scale = r.getDisplayMetrics().density;
    // Converts 8 dp to pixels: at density 2.0 this gives 16 px, and the cast truncates fractions,
    // so 8 × 1.5 gives 12 px.
    int padding = (int) (8 * scale);
    holder.resultImage.setPadding(padding, padding, padding, padding);

  }

  public void setDividerVisible(boolean visible)
  {
    this.dividerVisible = visible;
  }

  private static class ViewHolder {
    public TextView firstRow;
    public TextView secondRow;
    public MelratixImageView resultImage;
    public ImageView favoriteIndicator;
    public DownloadStateIndicator downloadStatusIndicator;
    public View indicators;
    public View dragHandle;
    public View removeHandle;
    public TextView rankView;
    public ProgressBar playCountView;
    public View divider;
  }

  // ------------------------------------------------------------------------
  // ---- Public methods
  // ------------------------------------------------------------------------

  public void replaceValues(List<E> values)
  {
    if (!changeStarted)
    {
      // Ordering.explicit rejects duplicate values, so the ImmutableSet first removes repeats
      // while keeping first-seen order: values a, b, a give the ordering a, b, though
      // originalEntities still keeps all three.
      this.serverOrdering = Ordering.explicit(FluentIterable.from(ImmutableSet.copyOf(values)).toList());
      // Holds the lock so a running filter never copies a half-cleared list.
      synchronized (mLock)
      {
        originalEntities.clear();
        originalEntities.addAll(values);
      }
      // Switches back to the original list before updateLists, so the new data shows even if the
      // filter later publishes a filtered list.
      entityDelegateList.setMode(ListMode.Original);
      updateLists();
      notifyDataSetChanged();
    }
  }

  /**
   * Reapplies the active filter and refreshes the edit copy from the new original data; neither
   * runs if its object is null, and the edit copy also needs edit mode.
   */
  private void updateLists()
  {
    if (filter != null)
    {
      filter.update();
    }

    if (editModeEnabled && editModeController != null)
    {
      editModeController.update();
    }
  }

  // ------------------------------------------------------------------------
  // ---- Event Listener
  // ------------------------------------------------------------------------

  @Subscribe
  public void favoriteStatusChanged(FavoritedStatusChangedEvent event)
  {
    // Only rows currently bound to the entity change; rows bound later read the favorite state
    // from cachedTrackData in getView.
    for (View v : currentViews.get(event.favoriteable.getId()))
    {
      ViewHolder holder = (ViewHolder) v.getTag(R.integer.view_holder_tag);
      setFavoriteIndicatorVisible(holder, event.favorited);
    }
  }

  @Subscribe
  public void containerDownloadStatusChanged(TracksContainerDownloadStatusChangedEvent event)
  {
    // Container rows hide the indicator for both UNKNOWN and TEMP_UNKNOWN, matching getView.
    for (View v : currentViews.get(event.container.getId()))
    {
      ViewHolder holder = (ViewHolder) v.getTag(R.integer.view_holder_tag);
      holder.downloadStatusIndicator.setDownloadState(event.status);
      setDownloadIndicatorVisible(holder, event.status != DownloadStatus.UNKNOWN && event.status != DownloadStatus.TEMP_UNKNOWN);
    }
  }

  @Subscribe
  public void downloadStatusChanged(TrackStatusChangedEvent event)
  {
    for (View v : currentViews.get(event.track.getId()))
    {
      ViewHolder holder = (ViewHolder) v.getTag(R.integer.view_holder_tag);
      holder.downloadStatusIndicator.setDownloadState(event.status);
      // For tracks only UNKNOWN hides the indicator, so TEMP_UNKNOWN stays visible here.
      setDownloadIndicatorVisible(holder, event.status != DownloadStatus.UNKNOWN);
    }
  }

  @Subscribe
  public void progressChanged(DownloadProgressEvent event)
  {
    final Track track = event.track;
    // Every matching row is forced into the DOWNLOADING state before the progress value is set.
    if (currentViews.containsKey(track.getId()))
    {
      for (View v : currentViews.get(track.getId()))
      {
        ViewHolder holder = (ViewHolder) v.getTag(R.integer.view_holder_tag);
        holder.downloadStatusIndicator.setDownloadState(DownloadStatus.DOWNLOADING);
        holder.downloadStatusIndicator.setProgress(event.progress);
      }
    }
  }


  /**
   * Holds the three status flags and the text tokens; the private constructor means only
   * EntityAdapter2 can create one.
   */
  public static final class FilterState {
    private boolean onlyDownloads = false;
    private boolean onlyFavorites = false;
    private boolean onlyCached = false;
    private ImmutableSet<String> filterTokens;

    {
      filterTokens = ImmutableSet.of();
    }

    private FilterState()
    {
    }

    /**
     * True when no flag is set and there are no tokens; performFiltering then returns null, and
     * the full list is shown.
     */
    public boolean isEmpty()
    {
      return !onlyFavorites && !onlyDownloads && !onlyCached && filterTokens.isEmpty();
    }

    @Override
    public String toString()
    {
      return Objects.toStringHelper(this).add("onlyFavorites", onlyFavorites).add("onlyDownloads", onlyDownloads)
          .add("onlyCached", onlyCached).add("filterTokens", filterTokens).toString();
    }

  }

  /**
   * The constraint text passed to filter() is never read; everything that decides the result comes
   * from filterState.
   */
  public class MyMusicFilterImpl extends Filter {

    private FilterState filterState;

    /**
     * re-applies the current filter state
     */
    public void update()
    {
      // Filter runs performFiltering on a worker thread and publishResults later on the thread
      // that delivers results, so the list changes asynchronously.
      filter("");
    }

    @Override
    protected FilterResults performFiltering(CharSequence ignoreMe)
    {
      // Filtering in edit mode is treated as a caller error and throws.
      if (editModeEnabled)
      {
        throw new IllegalArgumentException("Cannot filter in edit mode");
      }
      FilterResults results = null;

      if (!filterState.isEmpty())
      {
        results = new FilterResults();
        final ImmutableList<E> values;
        synchronized (mLock)
        {
          // Works on a snapshot taken under the lock, so a concurrent replaceValues cannot change
          // the list while the loop reads it.
          values = ImmutableList.copyOf(originalEntities);
        }
        final ArrayList<E> filteredValues = new ArrayList<E>();
        for (E value : values)
        {
          // Stays false without a FavoritesManager or when the value is not Favoriteable, so
          // onlyFavorites alone then removes every value.
          boolean favorited = favoritesManager != null && value instanceof Favoriteable
              && favoritesManager.isFavorited(value);
          boolean downloaded = false;
          boolean cached = false;
          if (downloadManager != null)
          {
            DownloadStatus downloadStatus = downloadManager.getDownloadStatus(value);

            // Permanent and TEMP_ statuses both count, and partial offline counts as downloaded,
            // while plain PARTIAL does not.
            downloaded = downloadStatus == DownloadStatus.DOWNLOADED || downloadStatus == DownloadStatus.OFFLINE
                || downloadStatus == DownloadStatus.PARTIALLY_OFFLINE
                || downloadStatus == DownloadStatus.TEMP_DOWNLOADED || downloadStatus == DownloadStatus.TEMP_OFFLINE
                || downloadStatus == DownloadStatus.TEMP_PARTIALLY_OFFLINE;

            cached = downloadStatus == DownloadStatus.CACHED || downloadStatus == DownloadStatus.PARTIAL_CACHED
                || downloadStatus == DownloadStatus.TEMP_CACHED || downloadStatus == DownloadStatus.TEMP_PARTIAL_CACHED;
          }
          boolean passesFilter = true;
          // Set flags combine with OR: with onlyDownloads and onlyFavorites, an entity passes if
          // it is favorited or downloaded, and it need not be both.
          if (filterState.onlyDownloads || filterState.onlyFavorites || filterState.onlyCached)
          {
            // All seven combinations of the three flags are covered; the final else is reached
            // only when onlyCached is the sole flag set.
            if (filterState.onlyDownloads && filterState.onlyFavorites && filterState.onlyCached)
            {
              passesFilter = favorited || downloaded || cached;
            }
            else if (filterState.onlyCached && filterState.onlyFavorites)
            {
              passesFilter = favorited || cached;
            }
            else if (filterState.onlyDownloads && filterState.onlyFavorites)
            {
              passesFilter = favorited || downloaded;
            }
            else if (filterState.onlyDownloads && filterState.onlyCached)
            {
              passesFilter = downloaded || cached;
            }
            else if (filterState.onlyDownloads)
            {
              passesFilter = downloaded;
            }
            else if (filterState.onlyFavorites)
            {
              passesFilter = favorited;
            }
            else
            {
              passesFilter = cached;
            }
          }

          // Text tokens narrow the result further: an entity needs every token, and tokens are
          // only checked if it passed the status flags.
          if (passesFilter && !filterState.filterTokens.isEmpty())
          {
            // Each token must occur somewhere in the lowercased filterable string: tokens "love"
            // and "beat" both match "Love Beats", since "love beats" contains both.
            final String filterableString = value.getFilterableString().toLowerCase();
            passesFilter = Iterables.all(filterState.filterTokens, new Predicate<String>() {
              @Override
              public boolean apply(String input)
              {
                return filterableString.contains(input);
              }
            });
          }

          if (passesFilter)
          {
            filteredValues.add(value);
          }
        }
        results.values = filteredValues;
        results.count = filteredValues.size();
      }

      return results;
    }


    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
      // A null result means the filter is empty, so the unfiltered original list is shown again.
      if (results == null || results.values == null)
      {
        entityDelegateList.setMode(ListMode.Original);
      }
      else
      {
        // Refills the existing list instead of replacing it, so the delegate keeps the same
        // reference.
        filteredEntities.clear();
        filteredEntities.addAll((ArrayList<E>) results.values);
        entityDelegateList.setMode(ListMode.Filtered);
      }

      notifyDataSetChanged();
    }
  }

  @Subscribe
  public void currentTrackChanged(CurrentTrackChangedEvent event)
  {
    // Repeated events for the same track, index and container do nothing.
    if (nowPlayingEvent == null || !Objects.equal(nowPlayingEvent.track, event.track)
        || nowPlayingEvent.index != event.index
        || !Objects.equal(nowPlayingEvent.tracksContainer, event.tracksContainer))
    {
      Resources resources = context.getResources();

      // Clears the icon from every bound row of the old track, at any position, before marking the
      // new one.
      if (nowPlayingEvent != null && nowPlayingEvent.track != null)
      {
        for (View v : currentViews.get(nowPlayingEvent.track.getId()))
        {
          ViewHolder holder = (ViewHolder) v.getTag(R.integer.view_holder_tag);
          setPlaying(resources, holder, false);
        }
      }

      // Marks only rows whose stored position equals the playing index, and only when this adapter
      // shows the playing container or has no container of its own.
      if ((tracksContainer == null || Objects.equal(tracksContainer, event.tracksContainer)) && event.track != null)
      {
        for (View v : currentViews.get(event.track.getId()))
        {
          int viewIndex = (Integer) v.getTag(R.integer.index_tag);
          // Reads the position saved by getView; a stale index would mark the wrong duplicate row.
          if (viewIndex == event.index)
          {
            ViewHolder holder = (ViewHolder) v.getTag(R.integer.view_holder_tag);
            setPlaying(resources, holder, true);
          }
        }
      }

      // Stored for getView, so rows bound later also show the current play state.
      nowPlayingEvent = event;
    }
  }

  // ------------------------------------------------------------------------
  // ---- Private methods
  // ------------------------------------------------------------------------

  private void setPlaying(Resources resources, ViewHolder holder, boolean playing)
  {
    Drawable icon = null;
    // In edit mode the icon is always removed, even for the playing row.
    if (playing && !editModeEnabled)
    {
      int textSize = (int) holder.firstRow.getTextSize();
      // mutate() gives this drawable its own state, so the color filter does not tint other
      // drawables loaded from the same resource.
      icon = resources.getDrawable(R.drawable.player_play).mutate();
      icon.setColorFilter(resources.getColor(R.color.melratix_blue), PorterDuff.Mode.MULTIPLY);
      icon.setBounds(0, 0, textSize, textSize);
    }
    holder.firstRow.setCompoundDrawables(icon, null, null, null);
  }

  private void setFavoriteIndicatorVisible(ViewHolder holder, boolean favorite)
  {
    // The shared indicators container is visible when either indicator is shown outside edit mode,
    // so each setter reads the other indicator's current visibility.
    final boolean downloadIndicatorVisible = holder.downloadStatusIndicator.getVisibility() == View.VISIBLE;
    holder.favoriteIndicator.setVisibility(favorite ? View.VISIBLE : View.GONE);
    holder.favoriteIndicator.setContentDescription(context.getString(favorite ? R.string.cdesc_favorite_on
        : R.string.cdesc_favorite_off));
    // Because the container depends on the download indicator's current state, getView sets the
    // download indicator before the favorite one.
    holder.indicators.setVisibility(!editModeEnabled && (favorite || downloadIndicatorVisible) ? View.VISIBLE
        : View.GONE);
  }

  private void setDownloadIndicatorVisible(ViewHolder holder, boolean visible)
  {
    // Mirror of setFavoriteIndicatorVisible: the container stays visible if the favorite indicator
    // is still showing.
    final boolean favoriteIndicatorVisible = holder.favoriteIndicator.getVisibility() == View.VISIBLE;
    holder.downloadStatusIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    holder.indicators.setVisibility(!editModeEnabled && (visible || favoriteIndicatorVisible) ? View.VISIBLE
        : View.GONE);
  }

  /**
   * The edited list starts as a full copy of the original data each time update runs.
   */
  public class EditModeController {
    private void update()
    {
      // Copies under the lock so a concurrent replaceValues or filter snapshot never sees a
      // half-filled list.
      synchronized (mLock)
      {
        editedEntities.clear();
        editedEntities.addAll(originalEntities);
      }
    }
  }

}
