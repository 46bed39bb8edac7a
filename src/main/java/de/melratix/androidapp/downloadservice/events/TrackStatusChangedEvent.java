/*
 * Immutable event that pairs a track with its new download status and, when one was given, the
 * container the track belongs to. toString lists all three fields, including a null container.
 */
package de.melratix.androidapp.downloadservice.events;

import com.google.common.base.Objects;

import de.melratix.androidapp.model.DownloadStatus;

import domain.models.Track;
import domain.models.TracksContainer;

public class TrackStatusChangedEvent {

	public final Track track;
	public final DownloadStatus status;
	public final TracksContainer container;

	/**
	 * This form sets container to null, so subscribers must null-check container before using it.
	 */
	public TrackStatusChangedEvent(Track track, DownloadStatus status) {
		this.track = track;
		this.status = status;
		this.container = null;
	}

	public TrackStatusChangedEvent(Track track, DownloadStatus status, TracksContainer container) {
		this.track = track;
		this.status = status;
		this.container = container;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("track", track).add("status", status).add("container", container).toString();
	}

}
