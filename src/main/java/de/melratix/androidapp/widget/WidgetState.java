/*
 * Holds the latest now-playing data as separate fields, each read and written on its own through a
 * getter and setter. No method updates several fields at once and nothing locks, so a reader may
 * see a new track name next to an older cover, position or play state.
 */
package de.melratix.androidapp.widget;

import android.graphics.Bitmap;

import de.melratix.androidapp.playerservice.RepeatMode;

import domain.models.Track;

/**
 * What the home-screen widgets show. WidgetContext writes it from worker threads and the widgets
 * read it on the main thread, so every field is volatile. Duration and position are in the
 * player's progress unit. Logged in by default, as WidgetContext assumes until a logout.
 */
public class WidgetState {

    private volatile String trackName;
    private volatile String artistName;
    private volatile String albumName;
    private volatile String message;
    private volatile boolean playing;
    /**
     * Starts true, so a widget drawn before any update shows the logged-in layout.
     */
    private volatile boolean loggedIn = true;
    private volatile boolean shuffle;
    private volatile boolean cached;
    /**
     * Starts at REPEAT_OFF rather than null, so readers get a usable mode before the first update.
     */
    private volatile RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
    /**
     * Plain ints with no checks here: nothing keeps position within 0..duration, and both start at
     * zero.
     */
    private volatile int duration;
    private volatile int position;
    /**
     * Kept beside the name fields, but nothing here keeps those names in step with this track.
     */
    private volatile Track track;
    /**
     * The three cover bitmaps are held by reference with no copy, so a bitmap set here is the
     * writer's own object and stays reachable through this state until it is replaced.
     */
    private volatile Bitmap mainCover;
    private volatile Bitmap prevCover;
    private volatile Bitmap nextCover;

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * A volatile write, so a widget calling isPlaying on the main thread sees the new value
     * without any lock.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Each progress update replaces only this value; duration is set separately.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public Track getTrack() {
        return track;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public Bitmap getMainCover() {
        return mainCover;
    }

    public void setMainCover(Bitmap mainCover) {
        this.mainCover = mainCover;
    }

    public Bitmap getPrevCover() {
        return prevCover;
    }

    public void setPrevCover(Bitmap prevCover) {
        this.prevCover = prevCover;
    }

    public Bitmap getNextCover() {
        return nextCover;
    }

    public void setNextCover(Bitmap nextCover) {
        this.nextCover = nextCover;
    }
}
