/*
 * Adapts android.media.MediaPlayer to the MelratixMediaPlayer interface and keeps its own
 * four-value state, which guards pause, unpause, seek and position queries. play resets the
 * player, sets the URL and prepares asynchronously. onPrepared then starts or pauses, depending on
 * whether pause or unpause arrived during preparation. Completion and errors reset the player to
 * Idle before the StateChangeListener is told. Most state changes and MediaPlayer calls run under
 * one lock shared by callers and callbacks. setStateChangeListener must run before preparation or
 * a seek finishes, because onPrepared and onSeekComplete call the listener without a null check.
 */
package de.melratix.androidapp.playerservice.impl;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import de.melratix.androidapp.playerservice.PlaybackProgress;
import de.melratix.androidapp.playerservice.MelratixMediaPlayer;

import domain.models.Track;

import java.io.IOException;

public class AndroidMelratixMediaPlayer implements
        android.media.MediaPlayer.OnBufferingUpdateListener,
        android.media.MediaPlayer.OnCompletionListener,
        android.media.MediaPlayer.OnErrorListener,
        android.media.MediaPlayer.OnInfoListener,
        android.media.MediaPlayer.OnPreparedListener,
        android.media.MediaPlayer.OnSeekCompleteListener,
        android.media.MediaPlayer.OnVideoSizeChangedListener, MelratixMediaPlayer {

    /**
     * Mirror of the underlying player's state; Idle covers reset, completed and failed players.
     */
    private enum MediaPlayerState {
        Idle,
        Preparing,
        Started,
        Paused
    }

    private MediaPlayerState mediaPlayerState = MediaPlayerState.Idle;

    private MediaPlayer mediaPlayer;

    private Context context;

    /**
     * Guards mediaPlayer and mediaPlayerState between caller threads and MediaPlayer callbacks.
     */
    private final Object lock = new Object();

    private StateChangeListener stateChangeListener;

    private int duration;

    /**
     * Last buffering percentage (0 to 100) reported by MediaPlayer. It is written without the lock
     * and read by getPlaybackProgress.
     */
    private int bufferPercent;


    /**
     * Decides whether onPrepared starts or pauses. pause and unpause flip it during Preparing, and
     * doPlay sets it back to true.
     */
    private boolean shouldPlayAfterPrepare = true;

    /**
     * Makes onTrackStartOfPlay fire once per doPlay, even if onPrepared runs more than once.
     */
    private boolean hasNotifiedTrackStartOfPlay = false;

    /**
     * onInfo clears it to keep the buffer value through prepare; doPlay sets it back to true.
     */
    private boolean resetBufferOnPrepare = true;

    public AndroidMelratixMediaPlayer(Context context) {
        this.context = context;

        initializeMediaPlayer();

    }

    /**
     * Releases any existing player before replacing it. The new player registers this object for
     * buffering, completion, error, info, prepared and seek callbacks.
     */
    private void initializeMediaPlayer() {
        synchronized (lock) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (lock) {
            try {
                // Reset returns the player to Idle so the next play can set a new data source. A
                // failure is rethrown with the tracked state in its message.
                mp.reset();
            } catch (IllegalStateException e) {
                String msg = String.format("State: %s", mediaPlayerState);
                throw new IllegalStateException(msg, e);
            }
            mediaPlayerState = MediaPlayerState.Idle;
        }

        // The listener is called after the lock is released.
        if (stateChangeListener != null) {
            stateChangeListener.onPlaybackComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (lock) {
            try {
                mp.reset();
            } catch (IllegalStateException e) {
                String msg = String.format("State: %s", mediaPlayerState);
                throw new IllegalStateException(msg, e);
            }
            mediaPlayerState = MediaPlayerState.Idle;
        }

        if (stateChangeListener != null) {
            stateChangeListener.onError(what, extra);
        }

        // Returning true marks the error as handled, so Android does not also call onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info 1 / extra 902 while preparing: keep the current buffer value after prepare
        if (what == 1 && extra == 902 && mediaPlayerState == MediaPlayerState.Preparing) {
            resetBufferOnPrepare = false;
        }

        // Returns false because the event is only observed here, not handled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs before the lock is taken and without a listener null check.
        if (!hasNotifiedTrackStartOfPlay) {
            hasNotifiedTrackStartOfPlay = true;
            stateChangeListener.onTrackStartOfPlay();
        }
        if (resetBufferOnPrepare) {
            bufferPercent = 0;
        }
        synchronized (lock) {
            try {
                // A pause requested during Preparing arrives here as false, so the player is
                // paused instead of started.
                if (shouldPlayAfterPrepare) {
                    mp.start();
                    mediaPlayerState = MediaPlayerState.Started;
                } else {
                    mp.pause();
                    mediaPlayerState = MediaPlayerState.Paused;
                }
            } catch (IllegalStateException e) {
                String.format("State: %s", mediaPlayerState);
                // If start or pause is refused, the player is reset to Idle and the listener is
                // not told.
                stop();
                return;
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        stateChangeListener.onSeekComplete();
    }

    /**
     * No exception ever leaves this method. Any failure recreates the MediaPlayer, leaves it Idle
     * and is reported to the listener as an error, after the lock is released.
     */
    @Override
    public void play(String url, Format format, Track track) throws IOException {
        synchronized (lock) {
            try {
                doPlay(url);
                return;
            } catch (Exception e) {
                // Releases the failed player and builds a new one, instead of resetting the old
                // instance.
                initializeMediaPlayer();
                mediaPlayerState = MediaPlayerState.Idle;
            }
        }

        if (stateChangeListener != null) {
            stateChangeListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Reset comes first so that setDataSource is accepted. The flags and Preparing are set only
     * after prepareAsync returns, so if an earlier step throws, the state is unchanged and play
     * sets it to Idle.
     */
    private void doPlay(String url) throws IOException {
        synchronized (lock) {
            mediaPlayer.reset();
            hasNotifiedTrackStartOfPlay = false;
            mediaPlayer.setDataSource(this.context, Uri.parse(url));
            mediaPlayer.prepareAsync();
            resetBufferOnPrepare = true;
            shouldPlayAfterPrepare = true;
            mediaPlayerState = MediaPlayerState.Preparing;
        }
    }

    /**
     * Not guarded by state, so stop works from any state and always leaves Idle.
     */
    @Override
    public void stop() {
        synchronized (lock) {
            mediaPlayer.reset();
            mediaPlayerState = MediaPlayerState.Idle;
        }
    }


    @Override
    public void killPlayer(){
        if (mediaPlayer != null){
            stop();
        }
    }

    /**
     * Resumes from Paused, and from Preparing cancels a deferred pause. In any other state the
     * call is ignored.
     */
    @Override
    public void unpause() {
        synchronized (lock) {
            if (mediaPlayerState == MediaPlayerState.Paused) {
                try {
                    mediaPlayer.start();
                    mediaPlayerState = MediaPlayerState.Started;
                } catch (IllegalStateException e) {
                    String msg = String.format("State: %s", mediaPlayerState);
                    throw new IllegalStateException(msg, e);
                }
            } else if (mediaPlayerState == MediaPlayerState.Preparing) {
                shouldPlayAfterPrepare = true;
            }
        }
    }

    /**
     * Pauses from Started. From Preparing it defers the pause to onPrepared, and any other state
     * is ignored.
     */
    @Override
    public void pause() {
        synchronized (lock) {
            if (mediaPlayerState == MediaPlayerState.Started) {
                try {
                    mediaPlayer.pause();
                    mediaPlayerState = MediaPlayerState.Paused;
                } catch (IllegalStateException e) {
                    String msg = String.format("State: %s", mediaPlayerState);
                    throw new IllegalStateException(msg, e);
                }
            } else if (mediaPlayerState == MediaPlayerState.Preparing) {
                shouldPlayAfterPrepare = false;
            }
        }
    }

    @Override
    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        if (stateChangeListener == null) {
            throw new NullPointerException("stateChangeListener must not be null");
        }

        this.stateChangeListener = stateChangeListener;
    }

    /**
     * Milliseconds from MediaPlayer in Started or Paused, otherwise 0, so Idle and Preparing never
     * query the player.
     */
    @Override
    public int getCurrentPosition() {
        synchronized (lock) {
            int position;

            if (mediaPlayerState == MediaPlayerState.Started || mediaPlayerState == MediaPlayerState.Paused) {
                position = mediaPlayer.getCurrentPosition();
            } else {
                position = 0;
            }

            return position;
        }
    }

    @Override
    public PlaybackProgress getPlaybackProgress() {
        int position = 0;
        int duration = 0;

        synchronized (lock) {
            if (mediaPlayerState == MediaPlayerState.Started || mediaPlayerState == MediaPlayerState.Paused) {
                position = mediaPlayer.getCurrentPosition();
                duration = mediaPlayer.getDuration();
            }
        }

        // Converts milliseconds to whole seconds by integer division, so a position of 125900 ms
        // gives 125. Outside Started and Paused, duration and position stay 0, and bufferPercent
        // is read outside the lock.
        return new PlaybackProgress(bufferPercent, duration / 1000, position / 1000);
    }

    @Override
    public void seekTo(int positionSeconds) {
        synchronized (lock) {
            if (mediaPlayerState == MediaPlayerState.Started || mediaPlayerState == MediaPlayerState.Paused) {

                try {
                    // Converts seconds to milliseconds, so 90 becomes 90000. A request outside
                    // Started or Paused is dropped, and no onSeekComplete follows it.
                    mediaPlayer.seekTo(positionSeconds * 1000);
                } catch (IllegalStateException e) {
                    String msg = String.format("State: %s", mediaPlayerState);
                    throw new IllegalStateException(msg, e);
                }
            }
        }
    }


    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        duration = mediaPlayer.getDuration();
    }
}
