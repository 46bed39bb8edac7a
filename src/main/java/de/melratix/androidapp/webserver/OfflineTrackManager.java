/*
 * Stores the host and port of the local server and formats track URLs under /localDownloaded/ on
 * it; until setConnection has been called, generateUrlForTrack returns null.
 */
package de.melratix.androidapp.webserver;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import domain.models.Track;

import java.net.InetAddress;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds local server URLs for downloaded tracks once the connection is known.
 */
@Singleton
public class OfflineTrackManager {

	private static final Splitter SLASH_SPLITTER = Splitter.on('/').trimResults().omitEmptyStrings();
	
	private InetAddress host;
	
	private int port;

	@Inject
	public OfflineTrackManager() {
		super();
	}
	
	public String generateUrlForTrack(Track track) {
		if (this.host == null) {
			return null;
		}
		
		return String.format("http://%s:%d/localDownloaded/%d",this.host.getHostAddress(), this.port, track.getId());
	}

	public void setConnection(InetAddress host, int port) {
		Preconditions.checkNotNull(host);
		Preconditions.checkArgument(port > 0);
		this.host = host;
		this.port = port;
	}
}
