/*
 * Repeats the current track: moving in either direction returns the source's current index, while
 * index jumps and playlist size changes are passed on to the wrapped source unchanged.
 */
package de.melratix.androidapp.playerservice.impl;

public class RepeatOneNextTrack implements NextTrack {
	
	private final NextTrackSource trackSource;

	public RepeatOneNextTrack(final NextTrackSource trackSource) {
		this.trackSource = trackSource;
	}

	@Override
	public int currentTrack() {
		return trackSource.currentTrack();
	}

	/**
	 * The direction is ignored; the index does not change until gotoIndex.
	 */
	@Override
	public int nextTrack(final Direction direction) {
		return trackSource.currentTrack();
	}
	
	@Override
	public int gotoIndex(final int index) {
		return trackSource.gotoIndex(index);
	}
	
	@Override
	public int getPlaylistSize() {
		return trackSource.getPlaylistSize();
	}

	@Override
	public int setPlaylistSize(final int newPlaylistSize) {
		return trackSource.setPlaylistSize(newPlaylistSize);
	}
}
