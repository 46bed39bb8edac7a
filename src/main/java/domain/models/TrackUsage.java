/*
 * Mutable per-track usage record that counts plays and stores a last-played value, with a cache
 * key shared with Track.
 */
package domain.models;

public class TrackUsage {

	private long trackId;
	private int playCount;
	private long lastPlayed;

	/**
	 * A new record starts with no plays and a last-played value of 0.
	 */
	public TrackUsage(long trackId) {
		this.trackId = trackId;
		this.playCount = 0;
		this.lastPlayed = 0;
	}

	public TrackUsage(long trackId, int playCount, long lastPlayed) {
		this.trackId = trackId;
		this.playCount = playCount;
		this.lastPlayed = lastPlayed;
	}

	public long getTrackId() {
		return trackId;
	}

	public int getPlayCount() {
		return playCount;
	}

	public long getLastPlayed() {
		return lastPlayed;
	}

	public void setLastPlayed(long lastPlayed) {
		this.lastPlayed = lastPlayed;
	}

	/**
	 * Adds one play but leaves lastPlayed alone, so callers set that separately through
	 * setLastPlayed.
	 */
	public void incrementUsage() {
		playCount++;
	}

	/**
	 * @return a string that can be used to reference this object in a cache
	 */
	public String getCacheKey() {
		// Same "track_" plus id format as Track.getCacheKey, so id 42 gives "track_42" for both.
		return "track_" + trackId;
	}
}
