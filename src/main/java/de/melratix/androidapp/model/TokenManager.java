/*
 * Contract for track tokens: batch lookup keyed by track, and URL generation by track id. Both
 * methods throw the checked TokenException.
 */
package de.melratix.androidapp.model;

import de.melratix.androidapp.model.exceptions.TokenException;

import domain.models.Track;
import domain.models.TrackToken;

import java.util.Collection;
import java.util.Map;

public interface TokenManager {

	public Map<Track, TrackToken> getTokensForTracks(Collection<Track> tracks, boolean refreshIfNecessary) throws TokenException;

	public String generateUrlForTrackId(long trackId, boolean forceRefresh) throws TokenException;

}
