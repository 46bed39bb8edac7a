package caching;

import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.ClearDownloadStatusEvent;
import de.melratix.androidapp.downloadservice.events.TrackStatusChangedEvent;
import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.FavoritedStatusChangedEvent;

import events.Bus;

public class CachedTrackDataStimuli {

    private final CachedTrackData cachedTrackData;

    public CachedTrackDataStimuli(CachedTrackData cachedTrackData, Bus bus) {
        this.cachedTrackData = cachedTrackData;
        bus.register(this);
    }

    @Subscribe
    public void downloadStatusChanged(TrackStatusChangedEvent event) {
        cachedTrackData.update(event.track, event.status);
    }

    @Subscribe
    public void favoriteStatusChanged(FavoritedStatusChangedEvent event) {
        if (event.favorited) {
            cachedTrackData.markAsFavorite(event.favoriteable);
        } else {
            cachedTrackData.markAsNotFavorite(event.favoriteable);
        }
    }

    @Subscribe
    public void containerDownloadStatusChanged(TracksContainerDownloadStatusChangedEvent event) {
        cachedTrackData.update(event.container, event.status);
    }

    @Subscribe
    public void clearDownloadStatus(ClearDownloadStatusEvent event) {
        cachedTrackData.clearDownloadStatus();
    }
}
