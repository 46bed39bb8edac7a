/*
 * Shuffle order built as it goes: a history list holds indices in play order and a pointer marks
 * the current one. Forwards first replays the history ahead of the pointer, then draws a random
 * index not yet in the history; Backwards walks the pointer back. An index of -1 means no track.
 * Shrinking the playlist or jumping to an index starts a new history.
 */
package de.melratix.androidapp.playerservice.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ShuffleNextTrack implements NextTrackSource {
	
	private static final String TAG = ShuffleNextTrack.class.getSimpleName();
	private static final Random RANDOM = new Random();
	
	/**
	 * Each index appears at most once; shufflePointer is the history position of the current
	 * track, or -1 before the first.
	 */
	private final List<Integer> shuffleHistory;
	private int shufflePointer;
	private int playlistSize;
	private int currentTrackIndex = -1;

	/**
	 * Seeds the history with the source's current track, if it has one, so shuffling continues
	 * from the track now playing.
	 */
	public ShuffleNextTrack(final NextTrack source) {
		playlistSize = source.getPlaylistSize(); 
		shuffleHistory = new ArrayList<Integer>(playlistSize);
		shufflePointer = -1;
		currentTrackIndex = source.currentTrack();
		if (currentTrackIndex != -1) {
			shuffleHistory.add(currentTrackIndex);
			shufflePointer = 0;
		}
	}

	@Override
	public int currentTrack() {
		return currentTrackIndex;
	}

	@Override
	public int nextTrack(final Direction direction) {
		if (playlistSize == 0) {
			currentTrackIndex = -1;
		} else {
			switch (direction) {
			case Forwards:
				shufflePointer++;
				
				if (shufflePointer < shuffleHistory.size()) {
					currentTrackIndex = shuffleHistory.get(shufflePointer);
				} else {					
					// Number of playlist indices not yet in the history.
					final int possibleNextTracks = playlistSize - shuffleHistory.size();

					// All tracks have been played, so -1 is returned. The pointer stays at history
					// size even after repeated calls: for history [2,0,1], two Forwards leave the
					// pointer at 3, and one Backwards returns track 1.
					if (possibleNextTracks == 0) {
						if (currentTrackIndex == -1) {
							//Check if we already have had a -1 next track, if yes, subtract 1 again from the shufflePointer
							shufflePointer--;
						}
						currentTrackIndex = -1;
					} else {
						//currentTrackIndex could be any of the numbers from 0 to playlistsize, but only "possibleNextTracks" of those numbers
						//do not appear in shuffleHistory. We calculate which precisely by decreasing nextTrackIndex for every index that
						//is not part of shuffleHistory
						int nextTrackIndex = RANDOM.nextInt(possibleNextTracks) + 1;
						for (int i = 0; i < playlistSize; i++) {
							if (!shuffleHistory.contains(i)) {
								nextTrackIndex--;
							}
							if (nextTrackIndex == 0) {
								currentTrackIndex = i;
								shuffleHistory.add(i);
								shufflePointer = shuffleHistory.size() - 1;
								break;
							}
						}
					}
				}
				break;
			case Backwards:
				// Below the start, the pointer is clamped to -1 and -1 is returned; the next
				// Forwards returns to the first history entry.
				shufflePointer--;
				if (shufflePointer < 0) {
					shufflePointer = -1;
					currentTrackIndex = -1;
				} else {
					currentTrackIndex = shuffleHistory.get(shufflePointer);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown direction: " + direction);
			}
		}
		
		return currentTrackIndex;
	}
	
	@Override
	public int gotoFirst() {
		// With no history, the first track is drawn at random.
		if (shuffleHistory.isEmpty()) {
			currentTrackIndex = -1;
			return nextTrack(Direction.Forwards);
		} else {
			shufflePointer = 0;
			currentTrackIndex = shuffleHistory.get(shufflePointer);
			return currentTrackIndex;
		}
	}
	
	@Override
	public int gotoLast() {
		if (playlistSize == 0) {
			currentTrackIndex = -1;
		} else {
			// Appends every unplayed index in random order, so the history becomes a full
			// permutation and the last track is its final entry.
			if (shuffleHistory.size() < playlistSize) {
				final List<Integer> additionalShuffleHistory = new ArrayList<Integer>(playlistSize);
				for (int i = 0; i < playlistSize; i++) {
					if (!shuffleHistory.contains(i)) {
						additionalShuffleHistory.add(i);
					}
				}
				Collections.shuffle(additionalShuffleHistory, RANDOM);
				shuffleHistory.addAll(additionalShuffleHistory);
			}	
			shufflePointer = shuffleHistory.size() - 1;
			currentTrackIndex = shuffleHistory.get(shufflePointer);
		}
		return currentTrackIndex;
	}
	
	@Override
	public int setPlaylistSize(final int newPlaylistSize) {
		// Shrinking clears all state because stored indices may now be out of range; growing keeps
		// the history and makes the new indices eligible for the draw.
		if (newPlaylistSize < playlistSize) {
			shuffleHistory.clear();
			shufflePointer = -1;
			currentTrackIndex = -1;
		}
		playlistSize = newPlaylistSize;
		return currentTrackIndex;
	}
	
	@Override
	public int getPlaylistSize() {
		return playlistSize;
	}

	@Override
	public int gotoIndex(final int index) {
		// Always starts a new history; an index out of range, or an empty playlist, gives -1.
		shuffleHistory.clear();
		if (index > playlistSize - 1 || index < 0 || playlistSize == 0) {
			currentTrackIndex = -1;
			shufflePointer = -1;
		} else {
			shuffleHistory.add(index);
			shufflePointer = 0;
			currentTrackIndex = index;
		}
		
		return currentTrackIndex;
	}

}
