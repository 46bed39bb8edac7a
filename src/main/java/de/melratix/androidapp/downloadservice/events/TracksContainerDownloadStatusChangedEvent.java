/*
 * Immutable event that reports a download status for a whole track container rather than for a
 * single track. It holds the container and the status, both public and final.
 */
package de.melratix.androidapp.downloadservice.events;

import com.google.common.base.Objects;

import de.melratix.androidapp.model.DownloadStatus;

import domain.models.TracksContainer;

public class TracksContainerDownloadStatusChangedEvent {

	public final TracksContainer container;
	public final DownloadStatus status;

	public TracksContainerDownloadStatusChangedEvent(TracksContainer container, DownloadStatus status) {
		this.container = container;
		this.status = status;
	}

	@Override
	public final String toString() {
		return Objects.toStringHelper(this).add("container", container).add("status", status).toString();
	}
}
