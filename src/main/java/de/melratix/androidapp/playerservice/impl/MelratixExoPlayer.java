/*
 * Plays one audio URL at a time through ExoPlayer and reports state, progress and errors to a
 * StateChangeListener. play() resets the per-track state, picks an MP3 or MP4 extractor from the
 * format and records "high" or "low" quality for the track in the download database. It then
 * builds renderers asynchronously; they reach the player through a cancellable callback that
 * prepares it. ExoPlayer state callbacks are mapped onto an internal enum, which drives the
 * start-of-play and completion notifications and decides when duration and buffer are read. On a
 * parse error or certain HTTP read errors, play() is called again once with the other extractor.
 */
package de.melratix.androidapp.playerservice.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.PlayerControl;

import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.playerservice.PlaybackProgress;
import de.melratix.androidapp.playerservice.MelratixMediaPlayer;
import de.melratix.androidapp.util.Injector;

import domain.models.Track;

import java.io.EOFException;
import java.net.ProtocolException;

import javax.inject.Inject;

public class MelratixExoPlayer implements ExoPlayer.Listener, MediaCodecAudioTrackRenderer.EventListener, MelratixMediaPlayer {

	/**
	 * Filled by the Injector cast of the constructor's context, so that context must implement
	 * Injector; it receives a quality value every time an extractor is chosen.
	 */
	@Inject
	DownloadDb downloadDb;
	
	/**
	 * BuildingRenderer is set by play() before ExoPlayer reports any state; the other values
	 * mirror ExoPlayer's states as onPlayerStateChanged sees them.
	 */
	private enum PlaybackState {
		BuildingRenderer, Preparing, Buffering, Ready, Ended, Idle
	}
	private Context context;
	private String appVersion;
	private SharedPreferences sharedPreferences;
	private PlaybackState playbackState = PlaybackState.Idle;
	private StateChangeListener stateChangeListener;
	private InternalRendererBuilderCallback builderCallback;
	private int bufferPercentage;
	private int duration;
	private Handler mainHandler;
	/**
	 * Reset by each play() so onTrackStartOfPlay fires at the first Ready of each track, not at
	 * every Ready after buffering.
	 */
	private boolean hasNotifiedTrackStartOfPlay = false;
	/**
	 * Set by onPlayerError to make the next getExtractor pick the other extractor; getExtractor
	 * clears it again.
	 */
	private boolean hasIncorrectFormat = false;
	/**
	 * play() copies hasIncorrectFormat into this, so it is true only during the retry and a second
	 * failure goes to the listener instead of looping.
	 */
	private boolean hasRetriedWithOtherExtractor = false;

	public Track Playingtrack = null;

	/**
	 * Every play() cancels the previous callback and creates a new one, so renderers from an
	 * older, slower build are never prepared into the player after a newer track has started.
	 */
	public class InternalRendererBuilderCallback implements RendererBuilderCallback {

		private boolean canceled;

		public void cancel() {
			canceled = true;
		}

		@Override
		public void onRenderers(TrackRenderer[] renderers) {
			if (!canceled) {
				MelratixExoPlayer.this.onRenderers(renderers);
			}
		}
	}

	private ExoPlayer player;
	private PlayerControl playerControl;

	public MelratixExoPlayer(Context context, String appVersion, SharedPreferences sharedPreferences) {
		this.context = context;
		this.appVersion = appVersion;
		this.sharedPreferences = sharedPreferences;

		player = getNewPlayer();
		player.addListener(this);
		playerControl = new PlayerControl(player);
		mainHandler = new Handler();

		((Injector)context).inject(this);
	}

	protected ExoPlayer getNewPlayer() {
		// ExoPlayer 1.x factory: one renderer, 1000 ms buffered before playback starts and 5000 ms
		// after a rebuffer.
		return ExoPlayer.Factory.newInstance(1, 1000, 5000);
	}

	private String currentUrl;
	private Format currentFormat;

	@Override
	public void play(String url, Format format, Track track) {

		Playingtrack = track;

		currentUrl = url;
		currentFormat = format;
		bufferPercentage = 0;
		duration = 0;
		playbackState = PlaybackState.BuildingRenderer;
		// The old media is stopped and rewound before new renderers are built, so no part of the
		// previous track plays under the new one.
		player.stop();
		player.seekTo(0);

		Uri uri = Uri.parse(url);
		hasNotifiedTrackStartOfPlay = false;
		// True only for the replay started by onPlayerError.
		hasRetriedWithOtherExtractor = hasIncorrectFormat;

		if (builderCallback != null) {
			builderCallback.cancel();
		}

		builderCallback = getInternalRendererBuilderCallback();

		// The renderers come back later through builderCallback, whose onRenderers prepares the
		// player unless a newer play() has canceled it.
		getExtractorRendererBuilder(uri).buildRenderers(
				this,
				builderCallback,
				getUserAgent(),
				getExtractor(format));

		// Set right away, so playback starts as soon as the player is prepared and ready; nothing
		// else has to start it.
		player.setPlayWhenReady(true);
	}

	protected InternalRendererBuilderCallback getInternalRendererBuilderCallback() {
		return new InternalRendererBuilderCallback();
	}

	protected ExtractorRendererBuilder getExtractorRendererBuilder(Uri uri) {
		return new ExtractorRendererBuilder(context, uri);
	}

	private String getUserAgent() {
		return "melratix Android " + appVersion;
	}

	/**
	 * Mp3 gives the MP3 extractor unless a retry is pending; Mp4 with a retry pending also gives
	 * MP3; every other case gives MP4. For example, an Mp3 track that failed to parse is retried
	 * with Mp4Extractor and recorded as "low".
	 */
	private Extractor getExtractor(Format format) {
		Log.i("EXOTRACE", "getExtractor called with format: " + format + " & hasIncorrectFormat: " + hasIncorrectFormat);

		Extractor extractor;
		if ((format == Format.Mp3 && !hasIncorrectFormat) || (format == Format.Mp4 && hasIncorrectFormat)) {
			extractor = getMp3Extractor();

			// Database failures are logged and swallowed so playback goes on without the quality
			// record.
			try {
				downloadDb.setTrackQuality(Playingtrack, "high");
			} catch (Exception e) {
				Log.d("MelratixExoPlayer", "Exception: " + e);
			}

		} else {
			extractor = getMp4Extractor();

			try {
				downloadDb.setTrackQuality(Playingtrack, "low");
			} catch (Exception e) {
				Log.d("MelratixExoPlayer", "Exception: " + e);
			}
		}

		Log.i("EXOTRACE", "getExtractor result: Extractor: " + extractor);

		// Cleared here so the flag affects only one extractor choice; play() has already copied it
		// into hasRetriedWithOtherExtractor.
		hasIncorrectFormat = false;
		return extractor;
	}

	protected Extractor getMp3Extractor() {
		return new Mp3Extractor();
	}

	protected Extractor getMp4Extractor() {
		return new Mp4Extractor();
	}

	@Override
	public void stop() {
		player.stop();
	}

	@Override
	public void killPlayer() {
		// Does nothing on a second call; after a release the player and its control are null.
		if (player != null) {
			player.release();
			player = null;
			playerControl = null;

			bufferPercentage = 0;
			duration = 0;
		}
	}

	@Override
	public void unpause() {
		// Start is called only when not already playing, so calling unpause twice has no extra
		// effect.
		if (!playerControl.isPlaying()) {
			playerControl.start();
		}
	}

	@Override
	public void pause() {
		if (playerControl.isPlaying()) {
			playerControl.pause();
		}
	}

	@Override
	public void setStateChangeListener(StateChangeListener stateChangeListener) {
		this.stateChangeListener = stateChangeListener;
	}

	@Override
	public int getCurrentPosition() {
		return playerControl.getCurrentPosition();
	}

	@Override
	public PlaybackProgress getPlaybackProgress() {
		int currentPosition = getCurrentPosition();

		// Duration is read only in Buffering or Ready; in other states the last value is kept,
		// which is 0 after play(), end of track or killPlayer.
		if (playbackState == PlaybackState.Buffering || playbackState == PlaybackState.Ready) {
			duration = playerControl.getDuration();
		}

		if (playbackState == PlaybackState.Ready) {

			int newBufferPercentage = playerControl.getBufferPercentage();
			// Buffer is read only in Ready. For example 97 stays 97, while 98 or 99 is reported as
			// 100.
			if (newBufferPercentage >= 98) {
				// round to 100% when nearing 100%
				newBufferPercentage = 100;
			}
			if (newBufferPercentage != bufferPercentage) {
				bufferPercentage = newBufferPercentage;
			}
		}

		// Milliseconds become whole seconds by integer division, e.g. a duration of 125999 ms is
		// reported as 125.
		return new PlaybackProgress(bufferPercentage, duration / 1000, currentPosition / 1000);
	}

	@Override
	public void seekTo(int positionSeconds) {
		// Takes whole seconds and converts them to the milliseconds PlayerControl expects.
		playerControl.seekTo(positionSeconds * 1000);
	}

	// ExoPlayer.Listener

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

		Log.i("MelratixExoPlayer", "onPlayerStateChanged" + " playWhenReady: " + playWhenReady + " playbackState: " + playbackState);

		switch (playbackState) {
			case ExoPlayer.STATE_IDLE:
				this.playbackState = PlaybackState.Idle;
				break;
			case ExoPlayer.STATE_PREPARING:
				this.playbackState = PlaybackState.Preparing;
				break;
			case ExoPlayer.STATE_BUFFERING:
				this.playbackState = PlaybackState.Buffering;
				break;
			case ExoPlayer.STATE_READY:
				this.playbackState = PlaybackState.Ready;
				// Notified once per play(), at the first Ready.
				if(!hasNotifiedTrackStartOfPlay){
					hasNotifiedTrackStartOfPlay = true;
					stateChangeListener.onTrackStartOfPlay();
				}
				break;
			case ExoPlayer.STATE_ENDED:
				bufferPercentage = 0;
				duration = 0;

				// Completion is reported only when ENDED follows Ready, so an end reached from
				// Preparing or Buffering is not reported, and a repeated ENDED is not reported
				// twice because the state is then Ended.
				boolean notifyComplete = false;
				if (this.playbackState == PlaybackState.Ready) {
					notifyComplete = true;
				}
				this.playbackState = PlaybackState.Ended;

				if (notifyComplete) {
					stateChangeListener.onPlaybackComplete();
				}
				break;
		}
	}

	@Override
	public void onPlayWhenReadyCommitted() {

	}

	/**
	 * The retry calls play() from inside this callback with the saved URL, format and track, so
	 * the player is stopped and rebuilt while the error is still being delivered.
	 */
	@Override
	public void onPlayerError(ExoPlaybackException e) {
		//Try re-play with different format if a parse or stream read error occurs.
		if(!hasRetriedWithOtherExtractor && (e != null) && (e.getCause() instanceof ParserException || (((e.getCause() instanceof HttpDataSource.HttpDataSourceException) && (e.getCause().getCause() instanceof ProtocolException || e.getCause().getCause() instanceof EOFException)))))
		{
			// Retries once on a ParserException, or on an HTTP source error caused by ProtocolException
			// or EOFException. All other errors, and errors during the replay, go to the listener as (-1, -1).
			hasIncorrectFormat = true;
			Log.i("MelratixExoPlayer", "Initiating play of url after attempting to play with incorrect format");
			play(currentUrl, currentFormat, Playingtrack);
		}
		else {
			stateChangeListener.onError(-1, -1);
			Log.e("MelratixExoPlayer", "onPlayerError", e);
		}
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	/**
	 * Only reached through a callback that was not canceled, so the renderers always belong to the
	 * latest play().
	 */
	private void onRenderers(TrackRenderer[] renderers) {
		player.prepare(renderers);
	}

	// MediaCodecAudioTrackRenderer.EventListener implementation

	@Override
	public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
		// don't worry about those
	}

	/**
	 * These renderer errors are only logged; only onPlayerError reaches the listener.
	 */
	@Override
	public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
		Log.e("MelratixExoPlayer", "onAudioTrackInitializationError", e);
	}

	@Override
	public void onAudioTrackWriteError(AudioTrack.WriteException e) {
		Log.e("MelratixExoPlayer", "onAudioTrackWriteError", e);
	}

	@Override
	public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
		Log.e("MelratixExoPlayer", "onDecoderInitializationError", e);
	}

	@Override
	public void onCryptoError(MediaCodec.CryptoException e) {
		Log.e("MelratixExoPlayer", "onCryptoError", e);
	}
}
