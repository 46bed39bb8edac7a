/*
 * Loads the tracks that currently have an active download, reading them from the download manager
 * in a single stage. While started it listens on the event bus for track status changes and marks
 * its content changed when the new status disagrees with what the cached track data records, or
 * when a track is queued, so that the loader reloads.
 */
package de.melratix.androidapp.view.loading;

import android.content.Context;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.TrackStatusChangedEvent;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.view.loading.two_stage.TwoStageEntityListLoader;

import domain.exceptions.ApiException;
import domain.models.Track;

import events.Bus;

import javax.inject.Inject;

public class ActiveDownloadsLoader extends TwoStageEntityListLoader<Track> {

    @Inject
    DownloadManager downloadManager;

    @Inject
    Bus bus;

    public ActiveDownloadsLoader(Context context, CachedTrackData cachedTrackData) {
        super(context, cachedTrackData);
    }

    @Override
    protected ImmutableList<Track> doFirstEntityLoad() throws DbException {
        ImmutableMap<Track, DownloadStatus> activeDownloads = downloadManager.getActiveDownloads();
        // Keys of the active-download map, in the map's iteration order.
        return activeDownloads.keySet().asList();
    }

    @Override
    protected ImmutableList<Track> doSecondEntityLoad() throws DbException, ApiException {
        // Not reached while hasSecondStage returns false; an unexpected call fails with an
        // exception instead of returning data.
        throw new IllegalStateException("no second stage");
    }

    @Override
    protected boolean hasSecondStage() {
        return false;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Registered only while started, so status events arriving when stopped or abandoned do
        // not trigger reloads.
        bus.register(this);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        bus.unregister(this);
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        bus.unregister(this);
    }

    @Subscribe
    public void downloadStatusChanged(TrackStatusChangedEvent e) {
        // A finished status (unknown, downloaded or cached) for a track the cached data still
        // records, or an unfinished status for one it does not record, marks the list stale. For
        // example a track turning DOWNLOADED while cachedTrackData still holds a status for it
        // triggers a reload.
        if (((e.status == DownloadStatus.UNKNOWN)
                || (e.status == DownloadStatus.DOWNLOADED)
                || (e.status == DownloadStatus.CACHED))
                == cachedTrackData.hasDownloadStatusFor(e.track)) {
            onContentChanged();
        } else if (e.status == DownloadStatus.QUEUED) {
            // A queued track always reloads, even when cachedTrackData already holds a status for
            // it.
            onContentChanged();
        }
    }
}
