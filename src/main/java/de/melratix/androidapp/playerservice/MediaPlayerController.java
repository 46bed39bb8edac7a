/*
 * Drives playback for one shared player. It edits the current playlist and resolves where each
 * track plays from: a cast device, a downloaded copy, or a token URL. A token URL may fall back to
 * the track's other quality and may be wrapped in a caching URL. It then picks the media format
 * from the quality and starts the media player. The PlayerStatusHolder status gates the playback
 * actions: a restart is stop then play, and play starts a new track only from Stopped and
 * otherwise resumes. Status, play-time marks and mode changes are posted on the bus, and the
 * remote client controller is kept in step.
 */
package de.melratix.androidapp.playerservice;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.squareup.otto.Produce;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.api.impl.DefaultMelratixApi;
import de.melratix.androidapp.model.exceptions.TokenException;
import de.melratix.androidapp.playerservice.events.PlayTimeEvent;
import de.melratix.androidapp.playerservice.events.PlayerModeChangedEvent;
import de.melratix.androidapp.playerservice.events.SideBarPlayTrackEvent;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.webserver.CachingTracksManager;

import domain.models.Track;
import domain.models.TracksContainer;

import events.Bus;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.inject.Inject;
import javax.inject.Singleton;

import online.Connectivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import settings.CacheSettings;

@Singleton
public class MediaPlayerController {
    
    @Inject
    SharedPreferences sharedPreferences;

    private PlayerStatusHolder playerStatus;

    private CurrentPlaylist currentPlaylist;
    @Inject
    DefaultMelratixApi api;
    @Inject
    TokenManager tokenManager;

    private MelratixMediaPlayer mediaPlayer;

    private Bus bus;

    /**
     * Whether the latest play, track change or skip came from the user; play failures and
     * player-driven skips reset it, and notifyTrackPlayStarted hands it to the playlist.
     */
    private boolean userTriggered = false;
    /**
     * The radio flags are read here to block skipping back, to stop skipToNext from restarting, to
     * force default player modes and to decide whether caching applies.
     */
    public boolean isArtistRadioOn;
    public boolean isGenreRadioOn;
    /**
     * Format for the track being started; tryPlay and getOnlineUrlToPlay both write it, so the
     * last write before mediaPlayer.play decides.
     */
    MelratixMediaPlayer.Format format = MelratixMediaPlayer.Format.Mp4;
    
    @Inject
    CacheSettings cacheSettings;

    @Inject
    Connectivity connectivity;

    @Inject
    DownloadManager downloadManager;

    @Inject
    CachingTracksManager cachingTracksManager;

    private boolean shuffle;

    private RepeatMode repeatMode;
    /**
     * Set by getOnlineUrlToPlay when the first probe of the stream URL failed; tryPlay then keeps
     * the format chosen for the other quality.
     */
    Boolean hasRolledOver = false;
    @Inject
    public MediaPlayerController(MelratixMediaPlayer mediaPlayer, Bus bus,
            CurrentPlaylist currentPlaylist,
            PlayerStatusHolder playerStatus) {
        this.mediaPlayer = mediaPlayer;
        this.bus = bus;
        this.currentPlaylist = currentPlaylist;
        this.playerStatus = playerStatus;

        // Registering makes producePlayerMode available to subscribers that register later.
        bus.register(this);
    }

    @Inject
    RemoteClientController remoteClientController;
    /**
     * Last mode event posted, kept for the producer; null until setPlayerModes posts one.
     */
    private PlayerModeChangedEvent playerModeChangedEvent;

    public void addTracks(List<Track> tracks) {
        currentPlaylist.addTracks(tracks);
    }

    public void addTracksNext(List<Track> tracks) {
        currentPlaylist.addTracksNext(tracks);
    }

    /**
     * Three cases: an empty list stops playback and leaves the playlist's tracks unchanged. A list
     * without the current track, while playing, replaces the tracks and restarts so the new
     * current track plays. Any other list only replaces the tracks and leaves the running playback
     * alone.
     */
    public void replaceTracks(List<Track> replaceTracks) {
        if (replaceTracks.isEmpty()) {
            stop();
        } else if (!currentPlaylist.tracksContainsCurrentTrack(replaceTracks)
                && playerStatus.getStatus() == PlayerStatus.Playing) {

            currentPlaylist.replaceTracks(replaceTracks);
            userTriggered = true;
            restartPlayingIfPlaying();
        } else {
            currentPlaylist.replaceTracks(replaceTracks);
        }
    }

    public void replaceTracks(List<Track> replaceTracks, TracksContainer tracksContainer) {
        currentPlaylist.setTracksContainer(tracksContainer);
        replaceTracks(replaceTracks);
    }

    /**
     * Restores a saved list at its saved position without starting playback.
     */
    public void restoreTracks(List<Track> tracks, int position, TracksContainer tracksContainer) {
        currentPlaylist.setTracksContainer(tracksContainer);
        currentPlaylist.setTracks(tracks, position);
    }

    /**
     * Unlike replaceTracks, this always restarts, whatever the current status.
     */
    public void playTracks(List<Track> tracks, int position) {
        currentPlaylist.setTracks(tracks, position);
        userTriggered = true;
        restartPlaying();
    }

    public void playTracks(List<Track> tracks, int position, TracksContainer tracksContainer) {
        currentPlaylist.setTracksContainer(tracksContainer);
        playTracks(tracks, position);
    }

    public void userTriggeredPlay() {
        userTriggered = true;
        play();
    }

    /**
     * A failed start moves the playlist on without marking it user-driven. tryPlay sets Playing
     * only as its last step, so after a throw skipToNext restarts only if the status already
     * reports playing.
     */
    private void play() {
        try {
            tryPlay();
        } catch (IOException e) {
            userTriggered = false;
            skipToNext();
        } catch (TokenException e) {
            userTriggered = false;
            skipToNext();
        }
    }
    public static String TAG="MediaPlayerController";
    private void tryPlay() throws IOException, TokenException {

        // Any status other than Stopped, Playing included, resumes instead of starting a new
        // track.
        if (playerStatus.isStopped()) {
            // With nothing to play, returns without touching the status.
            if (currentPlaylist.hasTrackToPlay()) {

                String trackUrl = null;
                
                Track trackToPlay = currentPlaylist.getCurrentTrack();
                
                // While a cast application runs, the cast device plays the track from its stream
                // URL, unless the user chose to play on this device.
                if (SidebarActivity.applicationStarted && !SidebarActivity.playOnDevice) {
                    SideBarPlayTrackEvent castEvent = new SideBarPlayTrackEvent();
                    castEvent.track = trackToPlay;
                    castEvent.strURL = tokenManager.generateUrlForTrackId(trackToPlay.getId(), false);
                    bus.post(castEvent);
                    // The status becomes Playing although the local player was not started; no
                    // play-time mark or remote-client update is sent on this path.
                    playerStatus.setPlaying();
                    return;
                }

                // A non-null URL points at a downloaded copy; null means the track must be
                // streamed.
                trackUrl = downloadManager.generateUrlForTrack(trackToPlay);

                // Cleared before the online lookup so that a fallback for the previous track does
                // not carry over.
                hasRolledOver = false;
                Log.i("EXOBLAKE", "Track Name: " + trackToPlay.getTitle());
                if (trackUrl == null) {
                    Log.i("EXOBLAKE", "PLAYBACK: STREAMING");
                    Log.i("EXOBLAKE", "Track Quality: " + trackToPlay.getQuality());
                    // track is not offline
                    if (!connectivity.isOnline()) {
                        // Offline with no downloaded copy: playback stops and the track is not
                        // started.
                        stop();
                        return;
                    } else {
                        trackUrl = getOnlineUrlToPlay(trackToPlay);
                        // Null comes back when the fallback probe failed, and the status stays
                        // Stopped.
                        if (trackUrl==null){
                        	 displayError("Unavailable");
                        	 return;
                        }
                        // After a fallback the format set for the other quality is kept. For
                        // example, a "high" track whose URL answers 404 plays its "low" copy as
                        // Mp4.
                        if (!hasRolledOver) {
	
	                        if (trackToPlay.getQuality().equals("high")) {
	                            format = MelratixMediaPlayer.Format.Mp3;
	                            Log.i("EXOBLAKE", "USING FORMAT MP3 HIGH");
	                        } else if (trackToPlay.getQuality().equals("low")) {
	                            format = MelratixMediaPlayer.Format.Mp4;
	                            Log.i("EXOBLAKE", "USING FORMAT MP4 LOW");
	                        } else {
	                            format = MelratixMediaPlayer.Format.Unknown;
	                        }
                        }
                        
                    }

                } else { //track IS offline; use its quality to determine format
                    Log.i("EXOBLAKE", "PLAYBACK: OFFLINE");

                    // For a downloaded copy the quality stored with the download decides the
                    // format, not the quality the track reports.
                    if (downloadManager.getDownloadedTrackQuality(trackToPlay).equals("high")) {
                        format = MelratixMediaPlayer.Format.Mp3;
                        Log.i("EXOBLAKE", "USING FORMAT MP3 HIGH");
                    } else if (downloadManager.getDownloadedTrackQuality(trackToPlay).equals("low")) {
                        format = MelratixMediaPlayer.Format.Mp4;
                        Log.i("EXOBLAKE", "USING FORMAT MP4 LOW");
                    } else {
                        format = MelratixMediaPlayer.Format.Unknown;

                    }
                }

                // Posts a play mark at position 0 so the play-time tracker starts counting from
                // the beginning.
                notifyPlayTime(0);

                remoteClientController.setMetadata(trackToPlay);
                remoteClientController.setPlaying();

                // An Unknown format falls back to the "high_track_download" preference: true gives
                // Mp3, and false or unset gives Mp4.
                if (format != MelratixMediaPlayer.Format.Unknown) {
                    mediaPlayer.play(trackUrl, format, trackToPlay);
                } else {
                    
                    String quality = (sharedPreferences.getBoolean("high_track_download", false) ? "high" : "low");
                    if (quality.equals("high")) {
                        format = MelratixMediaPlayer.Format.Mp3;
                        Log.i("EXOBLAKE", "USING FORMAT MP3 HIGH");
                    } else{
                        format = MelratixMediaPlayer.Format.Mp4;
                        Log.i("EXOBLAKE", "USING FORMAT MP4 LOW");
                    }
                    mediaPlayer.play(trackUrl, format, trackToPlay);
                }

                // Set only after mediaPlayer.play returns; an IOException from it leaves the
                // status Stopped for play() to handle.
                playerStatus.setPlaying();
            }
        } else {
            resumePlayback();
        }
    }

    /**
     * Builds the token URL and sets the format from the track quality, then sends a HEAD request
     * with 5000 ms connect and socket timeouts. A 404 or any exception switches to the same track
     * id fetched from the API in the other quality: high goes to low (Mp4), and any other quality
     * goes to high (Mp3). That URL is probed again, and a 404 or error there returns null. A
     * non-null result may finally be swapped for a caching URL.
     */
    private String getOnlineUrlToPlay(Track trackToPlay)
            throws TokenException {
        String urlToPlay;

        urlToPlay = tokenManager.generateUrlForTrackId(trackToPlay.getId(), false);
        if (trackToPlay.getQuality().equals("high")) {
            format = MelratixMediaPlayer.Format.Mp3;
            Log.i("EXOBLAKE", "USING FORMAT MP3 HIGH");
        } else if (trackToPlay.getQuality().equals("low")) {
            format = MelratixMediaPlayer.Format.Mp4;
            Log.i("EXOBLAKE", "USING FORMAT MP4 LOW");
        } else {
            format = MelratixMediaPlayer.Format.Unknown;
        }
        
        // if the url is not reachable, roll over to the other quality
        DefaultHttpClient client = null;
        try {
            HttpHead head = new HttpHead(urlToPlay);

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            client = new DefaultHttpClient(httpParameters);
            HttpResponse response = client.execute(head);
            int code = response.getStatusLine().getStatusCode();

            // Only 404 triggers the fallback; other status codes such as 500 keep the first URL.
            if (code == 404) {
                
                hasRolledOver = true;

                Vector<Long> vecTracks = new Vector();
                vecTracks.add(trackToPlay.getId());
                ImmutableList<Long> ilTracks = ImmutableList.copyOf(vecTracks);

                try {
                    if (trackToPlay.getQuality().equals("high")) {
                        urlToPlay = tokenManager.generateUrlForTrackId(api.getTracksByIdWithQuality(ImmutableList.copyOf(ilTracks), "low").get(0).getId(), false);
                        format = MelratixMediaPlayer.Format.Mp4;
                    } else {
                        urlToPlay = tokenManager.generateUrlForTrackId(api.getTracksByIdWithQuality(ImmutableList.copyOf(ilTracks), "high").get(0).getId(), false);
                        format = MelratixMediaPlayer.Format.Mp3;
                    }
                } catch (Exception e) {
                    Log.i("TrackDownloaded", "Exception: " + e);
                }

            }
        } catch (Exception e) {
            
            hasRolledOver = true;

            Vector<Long> vecTracks = new Vector();
            vecTracks.add(trackToPlay.getId());
            ImmutableList<Long> ilTracks = ImmutableList.copyOf(vecTracks);

            try {
                if (trackToPlay.getQuality().equals("high")) {
                    urlToPlay = tokenManager.generateUrlForTrackId(api.getTracksByIdWithQuality(ImmutableList.copyOf(ilTracks), "low").get(0).getId(), false);
                    format = MelratixMediaPlayer.Format.Mp4;
                } else {
                    urlToPlay = tokenManager.generateUrlForTrackId(api.getTracksByIdWithQuality(ImmutableList.copyOf(ilTracks), "high").get(0).getId(), false);
                    format = MelratixMediaPlayer.Format.Mp3;
                }
            } catch (Exception ez) {
                Log.i("TrackDownloaded", "Exception: " + ez);
            }
        } finally {
            if (client != null) {
                // Shutting the connection manager down releases the probe's connection whether the
                // request succeeded or threw.
                client.getConnectionManager().shutdown();
            }
        }

        
        
        
       // Runs only after a fallback attempt; a failure here yields null rather than a third try.
       if (hasRolledOver){
            client = null;
        	try {
                HttpHead head = new HttpHead(urlToPlay);

                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                // The default value is zero, that means the timeout is not used.
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 5000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                client = new DefaultHttpClient(httpParameters);
                HttpResponse response = client.execute(head);
                int code = response.getStatusLine().getStatusCode();

              if (code == 404){

                	urlToPlay = null;
                	
                }
            } catch (Exception e) {
                urlToPlay = null;
            } finally {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
        }


        // Caching needs a URL, caching enabled and a selected usage above zero. Radio plays are
        // cached only if radio caching is enabled. Mp3 is cached as "high" and any other format as
        // "low". When caching can't start, old tracks are cleaned up asynchronously and the direct
        // URL is returned.
        if (urlToPlay != null && cacheSettings.isCachingEnabled() && cacheSettings.getSelectedUsage() > 0) {
            if (cachingTracksManager.canStartCaching()) {
                if ((!isArtistRadioOn && !isGenreRadioOn) || cacheSettings.isRadioCachingEnabled()) {
                    if (format == MelratixMediaPlayer.Format.Mp3) {
                        urlToPlay = cachingTracksManager.generateCachingUrlForTrack(urlToPlay, trackToPlay, "high");
                    } else {
                        urlToPlay = cachingTracksManager.generateCachingUrlForTrack(urlToPlay, trackToPlay, "low");
                    }
                }
            } else {
                cachingTracksManager.removeNotUsedTracksAsync();
            }
        }
        return urlToPlay;
    }

    /**
     * Posts a play mark at the current position so the tracker does not count the paused span.
     */
    private void resumePlayback() {
        playerStatus.setPlaying();

        mediaPlayer.unpause();
        notifyPlayTime(mediaPlayer.getCurrentPosition());
        remoteClientController.setPlaying();
    }

    /**
     * Choosing the current track while paused resumes it where it stopped. Any other choice,
     * including the current track while playing, restarts from the beginning.
     */
    public void setTrack(int position) {
        if (currentPlaylist.isCurrentTrack(currentPlaylist.getTrackAtPosition(position))
                && playerStatus.isPaused()) {
            currentPlaylist.setTrack(position);

            userTriggered = true;

            resumePlayback();
        } else {
            currentPlaylist.setTrack(position);

            userTriggered = true;

            restartPlaying();
        }
    }

    public void userTriggeredSkipToNext() {
        userTriggered = true;
        skipToNext();
    }

    public void playerTriggeredSkipToNext() {
        userTriggered = false;
        skipToNext();
    }

    private void skipToNext() {

        if (currentPlaylist.skipToNext()) {
            // Paused becomes Stopped so that the next play starts the new current track; tryPlay
            // would otherwise just unpause the old one.
            if (playerStatus.isPaused()) {
                playerStatus.setStopped();
            }

            remoteClientController.setSkippingForwards();

            // With a radio on, the playlist advances but playback is not restarted here.
            if (!isArtistRadioOn && !isGenreRadioOn) {
                restartPlayingIfPlaying();
            }

        } else {
            // The playlist could not advance, so playback ends.
            stop();
        }
    }

    private void restartPlayingIfPlaying() {
        if (playerStatus.isPlaying()) {
            restartPlaying();
        }
    }

    private void restartPlaying() {
        stop();
        play();
    }

    public void skipToPrevious() {
        if (!isGenreRadioOn && !isArtistRadioOn) {

            // The position is in milliseconds: at 3000 or more the track seeks back to its start,
            // and below that it goes to the previous track. For example, 2999 goes back a track.
            // If the playlist can't go back, nothing happens.
            if (mediaPlayer.getCurrentPosition() >= 3000) {
                mediaPlayer.seekTo(0);
                notifyStopTime();
            } else if (currentPlaylist.skipToPrevious()) {
                remoteClientController.setSkippingBackwards();
                userTriggered = true;
                restartPlayingIfPlaying();
            } 
            
        }
    }

    /**
     * Ignored unless the status allows a stop; the play mark for the new position is posted later
     * by seekComplete.
     */
    public void seekTo(int positionInSeconds) {
        if (playerStatus.canStop()) {
            mediaPlayer.seekTo(positionInSeconds);
        }
    }

    public void stop() {
        // Stopped is set before the player stops, and the stop mark reads the position the player
        // still reports.
        if (playerStatus.canStop()) {

            playerStatus.setStopped();
            mediaPlayer.stop();
            notifyStopTime();

            remoteClientController.setStopped();                      
        }
    }

    public PlayerStatus getPlayerStatus() {
        return playerStatus.getStatus();
    }

    public void pause() {
        // Only acts while playing; the stop mark is posted before the player pauses.
        if (playerStatus.isPlaying()) {

            playerStatus.setPaused();
            notifyStopTime();

            mediaPlayer.pause();
            remoteClientController.setPaused();                         
        }
    }

    /**
     * End of track counts as a player-driven skip.
     */
    public void playbackComplete() {
        userTriggered = false;
        skipToNext();
    }

    public void seekComplete() {
        notifyPlayTime(mediaPlayer.getCurrentPosition());
    }

    public Track getCurrentTrack() {
        return currentPlaylist.getCurrentTrack();
    }

    public void setPlayerModes(boolean shuffle, RepeatMode repeatMode) {
        // Acts only when a value changes. With a radio on, any change resets to no shuffle and
        // repeat off and posts no event. For example, a request for shuffle on is stored as false.
        if (this.shuffle != shuffle || this.repeatMode != repeatMode) {
            if (isArtistRadioOn || isGenreRadioOn) {
                this.shuffle = false;
                this.repeatMode = RepeatMode.REPEAT_OFF;
                currentPlaylist.setDefaultMode();
            } else {
                this.shuffle = shuffle;
                this.repeatMode = repeatMode;
                currentPlaylist.setMode(shuffle, repeatMode);
                notifyPlayerModeChanged(shuffle, repeatMode);                
            }

        }
    }

    /**
     * Hands the playlist the userTriggered value left by the last entry point.
     */
    public void notifyTrackPlayStarted() {
        currentPlaylist.notifyTrackPlayStarted(userTriggered);
    }

    private void notifyPlayTime(int currentPosition) {
        bus.post(new PlayTimeEvent(PlayTimeEvent.PlayTimeType.Play, currentPosition));
    }

    private void notifyStopTime() {
        bus.post(new PlayTimeEvent(PlayTimeEvent.PlayTimeType.Stop, mediaPlayer.getCurrentPosition()));
    }

    private void notifyPlayerModeChanged(boolean shuffle, RepeatMode repeatMode) {
        playerModeChangedEvent = new PlayerModeChangedEvent(shuffle, repeatMode);
        bus.post(playerModeChangedEvent);
    }

    @Produce
    public PlayerModeChangedEvent producePlayerMode() {
        return playerModeChangedEvent;
    }

    public boolean getShuffle() {
        return shuffle;
    }

    public PlaybackProgress getPlaybackProgress() {
        return mediaPlayer.getPlaybackProgress();
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void displayError(String text) {
        if (text.equals("Unavailable")) {

        }
    }
}
