/*
 * Background task that asks DownloadManager to remove the downloaded tracks of a container when
 * run. call returns null as its Void result.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.util.DaggerAsyncTask;

import domain.models.Track;
import domain.models.TracksContainer;

import javax.inject.Inject;

public class RemoveDownloadTask extends DaggerAsyncTask<Void> {

    private final TracksContainer container;

    private final ImmutableList<Track> tracks = null;

    @Inject
    DownloadManager downloadManager;

    public RemoveDownloadTask(Context context, TracksContainer container) {
        super(context);
        // checkNotNull throws NullPointerException at construction, so the container is non-null
        // whenever call runs.
        this.container = Preconditions.checkNotNull(container);
    }

    @Override
    public Void call() throws Exception {
        // Because tracks is initialised to null, removal goes through removeTracks(container).
        if (tracks != null) {
            downloadManager.removeTracks(tracks);
        } else if (container != null) {
            downloadManager.removeTracks(container);
        }

        return null;
    }
}
