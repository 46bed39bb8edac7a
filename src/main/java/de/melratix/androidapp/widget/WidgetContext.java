/*
 * Keeps one WidgetState snapshot in step with the player, the playlist, login and download status
 * by receiving bus events, and after each change posts a WidgetUpdateRequiredEvent so that
 * subscribed widgets redraw from getWidgetState(). Track, mode and login changes run through
 * updateTrackInfo, which fills the text fields and starts a LoadCoverImageTask for the current,
 * previous and next covers. Only the most recently started task may write covers, which is checked
 * under the WidgetContext monitor. While the player is playing, a main-looper handler re-sends
 * message 1555 each second to refresh the position. The constructor injects, registers and
 * restores state; cleanup() has to be called to unregister from the bus and stop polling and cover
 * loading.
 */
package de.melratix.androidapp.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.NotificationListener;
import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.playerservice.PlaybackProgress;
import de.melratix.androidapp.playerservice.PlayerService;
import de.melratix.androidapp.playerservice.PlayerStatus;
import de.melratix.androidapp.playerservice.RepeatMode;
import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.playerservice.events.PlayerModeChangedEvent;
import de.melratix.androidapp.playerservice.events.PlayerStateChangedEvent;
import de.melratix.androidapp.playerservice.events.PlaylistChangedEvent;
import de.melratix.androidapp.util.DaggerAsyncTask;
import de.melratix.androidapp.util.Injector;

import domain.models.Track;
import domain.models.TracksContainer;

import events.Bus;

import images.Aspect;
import images.Images;
import images.SimpleManagedImageView;
import images.SizeHint;

import io.InputSupplier;

import java.io.BufferedInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

import util.IO;

/**
 * Widget context class that acts as a mediator between the application and it's widgets.
 */
public final class WidgetContext {

    /**
     * Filled by the application's Injector at the start of the constructor; every injected field
     * is null before that call.
     */
    @Inject Connectivity connectivity;
    @Inject PlayerService playerService;
    @Inject Bus bus;
    @Inject NotificationListener notificationListener;
    @Inject DownloadManager downloadManager;
    @Inject ExecutorService executorService;
    @Inject SharedPreferences sharedPreferences;

    /**
     * Holds the application context rather than the caller's, and cleanup() sets it to null.
     */
    private Context mContext = null;
    private Resources mResources;
    /**
     * Starts as true until a login or logout event says otherwise.
     */
    private boolean mIsLoggedIn = true;
    private Track mCurrentTrack = null;
    /**
     * Index into mCurrentPlaylist; logout passes -1 instead of this value, and updateCovers treats
     * -1 as 0.
     */
    private int mCurrentTrackIndex = 0;
    private List<Track> mCurrentPlaylist = null;
    private TracksContainer mCurrentPlaylistContainer = null;
    /**
     * The one state object that widgets read; it is written from bus callbacks, the progress
     * handler and both background tasks.
     */
    private final WidgetState mWidgetState = new WidgetState();
    /**
     * The most recently started cover task, replaced on each updateCovers and cleared by cleanup,
     * both under this object's monitor.
     */
    private LoadCoverImageTask mLoadCoverImageTask = null;
    private final Handler mPlaybackUpdateHandler = new PlaybackUpdateHandler();
    /**
     * Containers last seen with status DOWNLOADED; an entry is dropped when its container goes
     * back to queued, downloading or partial. Membership uses TracksContainerInfoHolder equality
     * on id and type.
     */
    private final Set<TracksContainerInfoHolder> mNotifiedDownloads = new HashSet<TracksContainerInfoHolder>();

    /**
     * Selects which of the three cover slots a bitmap is written to.
     */
    public static enum TargetCover {
        MAIN,
        PREV,
        NEXT;
    }

    /**
     * Posted on the bus after every state change; the reason separates the once-per-second
     * progress ticks from all other changes.
     */
    public static class WidgetUpdateRequiredEvent {
        public static enum WidgetUpdateReason {
            PLAYBACK_PROGRESS_CHANGED,
            UNKNOWN;
        }

        public final WidgetUpdateReason updateReason;

        public WidgetUpdateRequiredEvent(WidgetUpdateReason updateReason) {
            this.updateReason = updateReason;
        }
    }

    /**
     * Constructor. Creates a new WidgetContext instance that handles event registration.
     * @param context The context that will be used by this widget context.
     */
    public WidgetContext(final Context context) {
        ((Injector) context.getApplicationContext()).inject(this);

        mContext = context.getApplicationContext();
        mResources = context.getResources();

        // Registration makes the @Subscribe methods below receive events; the notification
        // listener is registered here and unregistered in cleanup() as a pair.
        bus.register(this);
        bus.register(notificationListener);

        (new RestoreWidgetStateTask(mContext)).execute();

        // Posts an update at once with the default state, so widgets draw before the restore task
        // has run.
        updateWidgets();
    }

    /**
     * Cleans up this instances bus subscribers and releases context references.
     */
    public void cleanup() {
        this.notificationListener.cancelNotification();

        this.bus.unregister(this);
        this.bus.unregister(this.notificationListener);

        // Stops the progress polling loop; 1555 is the only message code the handler uses.
        mPlaybackUpdateHandler.removeMessages(1555);
        // Locked so that clearing the task cannot interleave with a task's own cover write; once
        // the field is null, every write the old task attempts fails its identity check.
        synchronized (this) {
            if (null != mLoadCoverImageTask) {
                mLoadCoverImageTask.cancel(true);
                mLoadCoverImageTask = null;
            }
        }

        this.mResources = null;
        this.mContext = null;
    }

    /**
     * Returns true, if a user is currently logged in, false otherwise.
     * @return True if a user is currently logged in, false otherwise.
     */
    public boolean isLoggedIn() {
        return this.mIsLoggedIn;
    }

    /**
     * Returns this widgets current state.
     * @return This widgets current state.
     */
    public WidgetState getWidgetState() {
        return mWidgetState;
    }

    /**
     * Returns the current playlist if it was set.
     * @return The current playlist.
     */
    public List<Track> getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    /**
     * Informs this widget context that the widget state has been updated.
     */
    public void widgetStateUpdated() {
        updateWidgets();
    }

    /**
     * Called when the state of the media player has changed.
     *
     * @param event Provides the information about the state change.
     */
    @Subscribe
    public void playerStateChanged(final PlayerStateChangedEvent event) {
        // Duration and position are read from the player service when the event arrives, not taken
        // from the event.
        final PlaybackProgress progress = this.playerService.getPlaybackProgress();
        mWidgetState.setPlaying(PlayerStatus.Playing == event.newStatus);
        mWidgetState.setDuration(progress.duration);
        mWidgetState.setPosition(progress.position);

        // Removing pending messages before sending a new one keeps a single polling chain, so
        // repeated Playing events do not speed up the one-second rate.
        mPlaybackUpdateHandler.removeMessages(1555);

        // Only Playing restarts polling; every other status leaves it stopped.
        switch (event.newStatus) {
            case Playing: {
                mPlaybackUpdateHandler.sendEmptyMessage(1555);
            } break;
            default:
                break;
        }

        updateWidgets();
    }

    /**
     * Called when the track has changed that is currently being played.
     *
     * @param event Provides the information about the new track that is currently being played.
     */
    @Subscribe
    public void currentTrackChanged(final CurrentTrackChangedEvent event) {
        // When the event has no track but a playlist exists, the first playlist entry is used as
        // the track while the event's index is kept. For example, with 3 tracks, a null track and
        // index 2, the text shows entry 0 but updateCovers takes entry 2 as the main cover.
        if (null == event.track && null != mCurrentPlaylist && 0 < mCurrentPlaylist.size()) {
            mCurrentTrack = mCurrentPlaylist.get(0);
            mCurrentTrackIndex = event.index;

            updateTrackInfo(mCurrentPlaylist, mCurrentTrack, mCurrentTrackIndex, false);
        } else {
            // The launch message is set only when there is no playlist; if a track is still given
            // and the user is logged in, updateTrackInfo replaces it with an empty message.
            if (null == mCurrentPlaylist || 0 == mCurrentPlaylist.size()) {
                mWidgetState.setMessage(this.mResources.getString(R.string.widget_launch_app_message));
            }

            mCurrentTrack = event.track;
            mCurrentTrackIndex = event.index;

            updateTrackInfo(mCurrentPlaylist, mCurrentTrack, mCurrentTrackIndex, false);
        }

        // With a known container, the cached flag is left to the asynchronous status request
        // rather than set here; without one, it is cleared.
        if (null != mCurrentPlaylistContainer) {
            downloadManager.notifyStatusAsync(mCurrentPlaylistContainer);
        } else {
            mWidgetState.setCached(false);
        }

        updateWidgets();
    }

    /**
     * Called when the download status of a TracksContainer has changed.
     *
     * @param event Provides the information about the changed download status.
     */
    @SuppressWarnings("deprecation")
    @Subscribe
    public void containerDownloadStatusChanged(final TracksContainerDownloadStatusChangedEvent event) {
        // Queued, downloading and partial count as downloading, and any status except UNKNOWN
        // counts as cached, so a queued container is already shown as cached.
        final boolean isDownloading =
                (DownloadStatus.QUEUED == event.status ||
                DownloadStatus.DOWNLOADING == event.status ||
                DownloadStatus.PARTIAL == event.status) ? true : false;
        final boolean isCached = (DownloadStatus.UNKNOWN != event.status) ? true : false;

        if (null != mCurrentPlaylistContainer) {
            // A container matches only when both type and id are equal; events for other
            // containers still update mNotifiedDownloads and still post a widget update.
            if ((mCurrentPlaylistContainer.getContainerType() == event.container.getContainerType()) &&
                (event.container.getId() == mCurrentPlaylistContainer.getId())) {
                mWidgetState.setCached(isCached);
            }
        }

        final TracksContainerInfoHolder info = new TracksContainerInfoHolder(event.container.getId(), event.container.getContainerType());
        // Only DOWNLOADED adds an entry and only the three downloading statuses remove one; any
        // other status leaves the set unchanged.
        if (event.status == DownloadStatus.DOWNLOADED) {
            if (!mNotifiedDownloads.contains(info)) {
                mNotifiedDownloads.add(info);
            }
        } else if (isDownloading)  {
            mNotifiedDownloads.remove(info);
        }

        updateWidgets();
    }

    /**
     * Called when the player's shuffle or repeat mode has changed.
     *
     * @param event Provides the new shuffle and repeat mode.
     */
    @Subscribe
    public void persistPlayerMode(final PlayerModeChangedEvent event) {
        mWidgetState.setShuffle(event.shuffle);
        mWidgetState.setRepeatMode(event.repeatMode);
        // Rebuilds the track info so the prev and next covers follow the new shuffle mode; with
        // shuffle on, both neighbours become the shuffle placeholder.
        updateTrackInfo(mCurrentPlaylist, mCurrentTrack, mCurrentTrackIndex, false);

        updateWidgets();
    }

    /**
     * Called when a new playlist has been set up for playback. This does not start the playback of
     * the playlist!
     *
     * @param event Provides the information about the new playlist and it's origin container.
     */
    @Subscribe
    public void persistPlaylist(final PlaylistChangedEvent event) {
        // A non-empty playlist is stored without resetting the current track or index; covers
        // change on the next track or mode event.
        mCurrentPlaylist = event.playlist;
        mCurrentPlaylistContainer = event.container;

        // A null or empty playlist clears the current track and resets the index to 0, so
        // updateTrackInfo blanks every text field and cover slot.
        if (null == mCurrentPlaylist || 0 == mCurrentPlaylist.size()) {
            mWidgetState.setMessage(this.mResources.getString(R.string.widget_launch_app_message));
            mCurrentTrack = null;
            mCurrentTrackIndex = 0;
            updateTrackInfo(mCurrentPlaylist, mCurrentTrack, mCurrentTrackIndex, false);
        } else {
            updateWidgets();
        }
    }

    /**
     * Informs about the fact that a user has just logged in.
     *
     * @param event The login event.
     */
    @Subscribe
    public void loggedIn(final AuthenticationManager.LoginEvent event) {
        mIsLoggedIn = true;
        mWidgetState.setLoggedIn(true);

        // Refills the fields that were blanked while logged out, using the track and playlist kept
        // in memory.
        updateTrackInfo(mCurrentPlaylist, mCurrentTrack, mCurrentTrackIndex, false);
        updateWidgets();
    }

    /**
     * Called when the user has been logged out.
     *
     * @param event The logout event.
     */
    @Subscribe
    public void loggedOut(final AuthenticationManager.LogoutEvent event) {
        mIsLoggedIn = false;
        mWidgetState.setLoggedIn(false);
        // With a null track the clear branch runs, and updateCovers starts no task, so all three
        // covers stay null.
        updateTrackInfo(null, null, -1, true);

        mPlaybackUpdateHandler.removeMessages(1555);

        // Set after updateTrackInfo so the launch message is not overwritten.
        mWidgetState.setMessage(this.mResources.getString(R.string.widget_launch_app_message));
        updateWidgets();
    }

    /************************************** Helpers **************************************************/
    private void updateWidgets() {
        // Every change except the progress ticks is posted with reason UNKNOWN.
        bus.post(new WidgetUpdateRequiredEvent(WidgetUpdateRequiredEvent.WidgetUpdateReason.UNKNOWN));
    }

    private void updateWidgets(final WidgetUpdateRequiredEvent.WidgetUpdateReason updateReason) {
        bus.post(new WidgetUpdateRequiredEvent(updateReason));
    }

    /**
     * Synchronized on WidgetContext, which also makes the task replacement in updateCovers atomic
     * with respect to cleanup and the tasks' cover writes. Text fields are filled only when logged
     * in and the track is non-null; otherwise every field is reset, including the cached flag and
     * all covers.
     */
    private synchronized void updateTrackInfo(final List<Track> playlist, final Track track, int trackIndex, final boolean isPlaylistChanged) {
        if (this.isLoggedIn() && null != track) {
            mWidgetState.setTrackName(track.getTitle());
            mWidgetState.setArtistName(track.getArtist().getName());
            mWidgetState.setAlbumName(track.getAlbum().getTitle());

            // Progress is read again here, so the duration and position match the track just
            // applied.
            final PlaybackProgress progress = playerService.getPlaybackProgress();
            mWidgetState.setDuration(progress.duration);
            mWidgetState.setPosition(progress.position);

            // An empty message replaces any launch message once a real track is shown.
            mWidgetState.setMessage("");
            mWidgetState.setTrack(track);
        } else {
            mWidgetState.setTrackName("");
            mWidgetState.setArtistName("");
            mWidgetState.setAlbumName("");
            mWidgetState.setDuration(0);
            mWidgetState.setPosition(0);
            mWidgetState.setCached(false);
            mWidgetState.setMainCover(null);
            mWidgetState.setPrevCover(null);
            mWidgetState.setNextCover(null);

            mWidgetState.setTrack(null);
        }

        updateCovers(playlist, track, trackIndex);
    }

    /**
     * Runs only with a track and a non-empty playlist. The previous task is cancelled and then
     * replaced, and because the replacement happens here, a result that arrives late from the old
     * task fails the identity check in its setCoverImage.
     */
    private void updateCovers(final List<Track> playlist, final Track track, int trackIndex) {
        if (null != track && null != playlist && 0 < playlist.size()) {
            if (null != mLoadCoverImageTask) {
                mLoadCoverImageTask.cancel(true);
            }

            // Maps the logout index -1 to 0 so playlist.get does not fail.
            trackIndex = (-1 == trackIndex) ? 0 : trackIndex;

            Track prevTrack = null;
            Track currentTrack = playlist.get(trackIndex);
            Track nextTrack = null;

            // Neighbours wrap around the playlist. With 4 tracks, index 0 gives prev 3 and next 1,
            // and index 3 gives prev 2 and next 0; with a single track, prev and next are both
            // that track. In shuffle mode both stay null because the next track is not known.
            if (!mWidgetState.isShuffle()) {
                if (0 < trackIndex) {
                    prevTrack = playlist.get(trackIndex - 1);
                } else {
                    prevTrack = playlist.get(playlist.size() - 1);
                }

                if (trackIndex < playlist.size() - 1) {
                    nextTrack = playlist.get(trackIndex + 1);
                } else {
                    nextTrack = playlist.get(0);
                }
            }

            // The new task is stored before execute() so that its identity check passes for its
            // own writes.
            mLoadCoverImageTask = new LoadCoverImageTask(mContext, currentTrack, prevTrack, nextTrack);
            mLoadCoverImageTask.execute();
        }
    }

    /**
     * Maps a slot to its setter; the task reaches this only through its wrapper, which checks that
     * it is still the current task.
     */
    private synchronized void setCoverImage(final Bitmap bitmap, final TargetCover targetCover) {
        if (TargetCover.MAIN == targetCover) {
            mWidgetState.setMainCover(bitmap);
        } else if (TargetCover.PREV == targetCover) {
            mWidgetState.setPrevCover(bitmap);
        } else if (TargetCover.NEXT == targetCover) {
            mWidgetState.setNextCover(bitmap);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Class LoadCoverImageTask">
    /**
     * LoadCoverImageTask is responsible for loading album covers in an asynchronous
     * manner. If the album cover can not be loaded a simple empty cover image will be
     * loaded instead.
     */
    public class LoadCoverImageTask extends DaggerAsyncTask<Void> {

        private Context context;
        private Track currentTrack;
        private Track prevTrack;
        private Track nextTrack;
        /**
         * Written by the anonymous image view's callbacks; getLoadedImage resets it and reads it
         * right after loadPhotoObject returns, so it only sees bitmaps delivered during that call.
         */
        Bitmap hackedBitmapLoadedImage = null;

        public LoadCoverImageTask(Context context, Track currentTrack, Track prevTrack, Track nextTrack) {
            super(context);

            this.context = context;
            this.currentTrack = currentTrack;
            this.prevTrack = prevTrack;
            this.nextTrack = nextTrack;
        }

        @Override
        public Void call() throws Exception {
            // Loading happens in two passes. The first fills all three slots with an available
            // image or a placeholder and posts once; the second fetches the slots whose first
            // lookup failed and posts after each one.
            Bitmap mainBitmap = this.getLoadedImage(currentTrack);
            if (null == mainBitmap) {
                this.setEmptyImage(TargetCover.MAIN);
            } else {
                setCoverImage(mainBitmap, TargetCover.MAIN);
            }

            Bitmap prevBitmap = null;
            if (null != prevTrack) {
                prevBitmap = this.getLoadedImage(prevTrack);
                if (null == prevBitmap) {
                    this.setEmptyImage(TargetCover.PREV);
                } else {
                    setCoverImage(prevBitmap, TargetCover.PREV);
                }
            } else {
                // A null neighbour only happens in shuffle mode; the shuffle placeholder makes
                // prevBitmap non-null, so the second pass skips this slot.
                prevBitmap = this.getShufflePlaceholder();
                setCoverImage(prevBitmap, TargetCover.PREV);
            }

            Bitmap nextBitmap = null;
            if (null != nextTrack) {
                nextBitmap = this.getLoadedImage(nextTrack);
                if (null == nextBitmap) {
                    this.setEmptyImage(TargetCover.NEXT);
                } else {
                    setCoverImage(nextBitmap, TargetCover.NEXT);
                }
            } else {
                nextBitmap = this.getShufflePlaceholder();
                setCoverImage(nextBitmap, TargetCover.NEXT);
            }

            // This post lets the widget show the first-pass images or placeholders before any
            // slower second-pass fetch completes.
            updateWidgets();

            // loadCoverImage always returns a bitmap, falling back to the album placeholder, so
            // each retried slot ends with an image. The tracks used here are never null, because a
            // null neighbour was already given a non-null placeholder.
            if (null == mainBitmap) {
                mainBitmap = this.loadCoverImage(currentTrack);
                setCoverImage(mainBitmap, TargetCover.MAIN);
                updateWidgets();
            }

            if (null == prevBitmap) {
                prevBitmap = this.loadCoverImage(prevTrack);
                setCoverImage(prevBitmap, TargetCover.PREV);
                updateWidgets();
            }

            if (null == nextBitmap) {
                nextBitmap = this.loadCoverImage(nextTrack);
                setCoverImage(nextBitmap, TargetCover.NEXT);
                updateWidgets();
            }

            return null;
        }

        /**
         * First asks the Images loader for a LIST-size square image for the album; if nothing
         * comes back during that call and the device is online, it streams and decodes a GRID-size
         * image instead. Any exception in the stream path yields null.
         */
        private Bitmap getLoadedImage(final Track track) {
            Bitmap loadedBitmap = null;
            // Both sides of the requested square use the platform notification large-icon height.
            final int height = this.context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

            // The view reports the same size for width and height; placeholders and final images
            // both go to the shared field, so a placeholder from the loader counts as a result,
            // and the last one delivered wins.
            SimpleManagedImageView managedImageView = new SimpleManagedImageView() {
                @Override
                public int getWidth() {
                    return height;
                }

                @Override
                public int getHeight() {
                    return height;
                }

                @SuppressWarnings("deprecation")
                @Override
                public void setPlaceholder(Bitmap bitmap) {
                    this.addBitmapToNotification(bitmap);
                }

                private void addBitmapToNotification(final Bitmap bitmap) {
                    hackedBitmapLoadedImage = bitmap;
                }

                @Override
                public void setImage(Bitmap bitmap) {
                    addBitmapToNotification(bitmap);
                }
            };

            // call() uses the shared field for all three tracks, so without this reset a bitmap
            // from the previous track would be taken as this track's result.
            hackedBitmapLoadedImage = null;
            Main.get(Images.class).loadPhotoObject(managedImageView, track.getAlbum(), Aspect.Square, SizeHint.LIST);

            if (null != hackedBitmapLoadedImage) {
                loadedBitmap = hackedBitmapLoadedImage;
            } else {
                // When offline the method returns null, which gives the slot the album placeholder
                // and a retry in the second pass of call().
                if (connectivity.isOnline()) {
                    BufferedInputStream bis = null;
                    try {
                        final InputSupplier inputSupplier = Main.get(Images.class).streamPhotoObject(track.getAlbum(), Aspect.Square, SizeHint.GRID);
                        bis = new BufferedInputStream(inputSupplier.getInputStream());
                        // decodeStream returns null for data it cannot decode, which the caller
                        // treats like a failed load.
                        loadedBitmap = BitmapFactory.decodeStream(bis);
                    } catch (Exception ex) {
                    } finally {
                        // Runs on success and failure; bis is still null if obtaining the stream
                        // threw.
                        IO.closeQuietly(bis);
                    }
                }
            }

            return loadedBitmap;
        }

        /**
         * Unlike getLoadedImage, this does not check connectivity; any failure returns the album
         * placeholder.
         */
        private Bitmap loadCoverImage(final Track track) {
            Bitmap bitmap = null;
            BufferedInputStream bis = null;
            try {
                final InputSupplier inputSupplier = Main.get(Images.class).streamPhotoObject(track.getAlbum(), Aspect.Square, SizeHint.GRID);
                bis = new BufferedInputStream(inputSupplier.getInputStream());
                bitmap = BitmapFactory.decodeStream(bis);
            } catch (Exception ex) {
            } finally {
                IO.closeQuietly(bis);
            }

            // Never returns null, so the second pass of call() always sets some image.
            return (null != bitmap) ? bitmap : getPlaceholder();
        }

        /**
         * The lock and the identity check together drop the writes of a task that was superseded
         * by a newer updateCovers or cleared by cleanup.
         */
        private void setCoverImage(final Bitmap bitmap, final TargetCover targetCover) {
            synchronized (WidgetContext.this) {
                if (mLoadCoverImageTask == this) {
                    WidgetContext.this.setCoverImage(bitmap, targetCover);
                }
            }
        }

        private void setEmptyImage(final TargetCover targetCover) {
            setCoverImage(getPlaceholder(), targetCover);
        }

        /**
         * Both placeholders are read from the task's context resources and cast to BitmapDrawable
         * to get the bitmap.
         */
        private Bitmap getPlaceholder() {
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.placeholder_album_256)).getBitmap();
        }

        private Bitmap getShufflePlaceholder() {
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.widget_placeholder_shuffle_256)).getBitmap();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Class RestoreWidgetStateTask">
    /**
     * RestoreWidgetStateTask restores the widget state on application / service start.
     */
    public class RestoreWidgetStateTask extends DaggerAsyncTask<Void> {

        /**
         * Unlike LoadCoverImageTask, it runs on the injected executor.
         */
        public RestoreWidgetStateTask(Context context) {
            super(context, executorService);
        }

        @Override
        public Void call() throws Exception {
            // Restores shuffle and repeat mode from the stored preferences, defaulting to false
            // and REPEAT_OFF; RepeatMode.valueOf throws IllegalArgumentException for a stored name
            // that matches no constant.
            mWidgetState.setShuffle(sharedPreferences.getBoolean("PlayerShuffleEnabled", false));
            mWidgetState.setRepeatMode(RepeatMode.valueOf(sharedPreferences.getString("PlayerRepeatMode", RepeatMode.REPEAT_OFF.toString())));

            // Requests a download status only if a playlist event has already set the container by
            // the time this task runs.
            if (null != mCurrentPlaylistContainer) {
                downloadManager.notifyStatusAsync(mCurrentPlaylistContainer);
            }

            updateWidgets();
            return null;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="playback update handler">
    private class PlaybackUpdateHandler extends Handler {

        /**
         * Bound to the main looper, so handleMessage runs on the main thread whichever thread
         * constructs WidgetContext.
         */
        public PlaybackUpdateHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message posts a progress update and schedules the next one 1000 ms later. The
            // loop ends only when removeMessages(1555) runs in playerStateChanged, loggedOut or
            // cleanup.
            final PlaybackProgress playbackProgress = playerService.getPlaybackProgress();
            mWidgetState.setDuration(playbackProgress.duration);
            mWidgetState.setPosition(playbackProgress.position);

            updateWidgets(WidgetUpdateRequiredEvent.WidgetUpdateReason.PLAYBACK_PROGRESS_CHANGED);

            // Poll the playback progress again in one second
            sendEmptyMessageDelayed(1555, 1000l);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Class TracksContainerInfoHolder">
    private static final class TracksContainerInfoHolder {

        /**
         * Key for mNotifiedDownloads, compared by id and container type.
         */
        private long mId;
        private TracksContainer.ContainerType mContainerType;

        public TracksContainerInfoHolder(long id, TracksContainer.ContainerType containerType) {
            mId = id;
            mContainerType = containerType;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int and adds 31 and the hash of the type's string form;
            // for id 5, (5 ^ 0) + 31 = 36 plus that string hash. Equal holders have the same type
            // and so the same string, which keeps this consistent with equals; a null type would
            // throw here.
            int result = (int) (mId ^ (mId >>> 32)) + 31;
            return mContainerType.toString().hashCode() + result;
        }

        @Override
        public boolean equals(Object obj) {
            final boolean equal;

            // Null or a different class is unequal; otherwise id and container type are both
            // compared with ==.
            if (null != obj) {
                if (this == obj) {
                    equal = true;
                } else if (getClass() != obj.getClass()) {
                    equal = false;
                } else {
                    final TracksContainerInfoHolder other = (TracksContainerInfoHolder) obj;
                    equal = (mId == other.mId &&
                             mContainerType == other.mContainerType) ? true : false;
                }
            } else {
                equal = false;
            }

            return equal;
        }
    }
    // </editor-fold>
}
