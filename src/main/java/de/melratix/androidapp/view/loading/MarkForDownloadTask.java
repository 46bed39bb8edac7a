package de.melratix.androidapp.view.loading;

import Permissions.AccessDeniedEvent;
import Permissions.PermissionPolicy;
import Permissions.UserPermissions;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Preconditions;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.util.DaggerAsyncTask;
import de.melratix.androidapp.util.Preferences;

import domain.models.TracksContainer;

import events.Bus;

import javax.inject.Inject;

/**
 * <p>AsyncTask that tries to download a list of tracks when a storage medium is set.</p>
 */
public class MarkForDownloadTask extends DaggerAsyncTask<Void> {

    private final TracksContainer container;
    @Inject
    MyMusicManager myMusicManager;
    @Inject
    Bus bus;
    @Inject
    SharedPreferences sharedPreferences;
    @Inject
    DownloadManager downloadManager;
    @Inject
    PermissionPolicy permissions;

    /**
     * <p>Constructor.</p>
     *
     * @param context     of this task.
     * @param container to mark for downloading.
     */
    public MarkForDownloadTask(Context context, TracksContainer container) {
        super(context);
        // A null container fails here at construction instead of later in call().
        this.container = Preconditions.checkNotNull(container);
        // The bus is used right after super(context), so the injected fields must already be set
        // by then.
        bus.register(this);
    }

    @Override
    public Void call() throws Exception {
        // Check that the container is either not a playlist or a playlist of the current user.
        if (!(container instanceof Playlist) || myMusicManager.isMyPlaylist((Playlist) container)) {
            // Sanity check.
            if (permissions.isAllowed(UserPermissions.CanDownload) == false) {
                // Without CanDownload only the event is posted and nothing is downloaded.
                bus.post(new AccessDeniedEvent(UserPermissions.CanDownload));
            } else if (sharedPreferences.getInt("storage_medium",
                    Preferences.StorageMedium.Internal.getValue()) != Preferences.StorageMedium.None.getValue()) {
                // Downloads run only when the storage medium is not None. With no saved value, the
                // Internal default counts as set.
                downloadManager.downloadTracks(container);
            }
        }

        return null;
    }

}
