package de.melratix.androidapp.downloadservice.events;

import domain.models.Track;

/**
 * A track's download reached a new whole percentage, 0 to 100.
 */
public class DownloadProgressEvent {

    public final Track track;
    public final int progress;

    public DownloadProgressEvent(Track track, int progress) {
        this.track = track;
        this.progress = progress;
    }
}
