/*
 * Shows the playback controls, keeps them in step with the player, and maintains the radio track
 * lists. Bus subscribers react to playlist, state, mode and track events by enabling buttons,
 * swapping icons and relabelling the counter, while taps and seekbar drags go to the bound
 * PlayerController. While playing or paused, a main-looper handler polls playback progress every
 * second and writes it through the static updateProgress, which works on the static view fields.
 * In genre or artist radio, Next trims the shared list in PlayerStateMachine, and a background
 * task appends fetched tracks once twelve or fewer remain.
 */
package de.melratix.androidapp.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.RadioArtistEvent;
import de.melratix.androidapp.model.api.impl.DefaultMelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.playerservice.PlaybackProgress;
import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.PlayerStatus;
import de.melratix.androidapp.playerservice.RepeatMode;
import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.playerservice.events.PlayerModeChangedEvent;
import de.melratix.androidapp.playerservice.events.PlayerStateChangedEvent;
import de.melratix.androidapp.playerservice.events.PlaylistChangedEvent;
import de.melratix.androidapp.playerservice.events.TrackPlayStartedEvent;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;
import de.melratix.androidapp.view.util.ControlAnimationState;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.exceptions.ApiException;
import domain.models.Artist;
import domain.models.Track;

import images.Images;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.inject.Inject;

import main.Main;

public class PlayerControlsFragment extends MelratixFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ControlAnimationState.StateChangeAnimator
{
    // Constants
    private static final int MSG_UPDATE_TRACKBAR = 666;

    public static String TAG = "PlayerControlsFragment";

    // Views
    private View controlsLayout;
    /**
     * Static so the static updateProgress methods can write them; they hold the views of the most
     * recently created fragment view.
     */
    public static TextView timePlayedText;
    public static TextView timeLeftText;
    private TextView trackCounterText;
    public static SeekBar trackSeekBar;
    public static ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton playButton;
    private ImageButton prevButton;
    private ImageButton nextButton;

    // State
    private boolean shuffleEnabled = false;
    private RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
    /**
     * Cleared while the user drags the seekbar, so polling leaves the played-time text and thumb
     * alone; duration and buffer still update.
     */
    private boolean seekbarUpdatesEnabled = true;

    // Misc
    private final Handler trackBarUpdateHandler = new TrackBarUpdateHandler();
    /**
     * The controls faded by getAnimationForStateChangeTo; empty until onActivityCreated fills it.
     */
    private Collection<View> extraControls = Collections.emptyList();

    @Inject
    PlayerStateMachine sm;
    @Inject
    DownloadDb downloadDb;
    @Inject
    TracksDb tracksDb;
    @Inject
    DefaultMelratixApi api;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;
        try
        {
            view = inflater.inflate(R.layout.player_controls_frag, container, false);
        }
        catch (OutOfMemoryError e)
        {
            // Lets the image cache respond to memory pressure, then retries the inflate once; a
            // second OutOfMemoryError propagates.
            Main.get(Images.class).onOutOfMemory(Images.FailureHint.Inflate);
            view = inflater.inflate(R.layout.player_controls_frag, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        controlsLayout = view.findViewById(R.id.controls_layout);
        trackCounterText = (TextView) view.findViewById(R.id.track_counter_text);
        timePlayedText = (TextView) view.findViewById(R.id.time_played_text);
        timeLeftText = (TextView) view.findViewById(R.id.time_left_text);
        trackSeekBar = (SeekBar) view.findViewById(R.id.track_seekbar);
        repeatButton = (ImageButton) view.findViewById(R.id.repeat_button);
        shuffleButton = (ImageButton) view.findViewById(R.id.shuffle_button);
        playButton = (ImageButton) view.findViewById(R.id.play_button);
        prevButton = (ImageButton) view.findViewById(R.id.prev_button);
        nextButton = (ImageButton) view.findViewById(R.id.next_button);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        controlsLayout.setOnClickListener(this);
        trackSeekBar.setOnSeekBarChangeListener(this);

        // Nulls are dropped because the layout may lack some of these views, so the animations
        // never touch a missing control.
        extraControls = Collections2.filter(Arrays.asList(new View[]{timeLeftText, timePlayedText, trackCounterText, repeatButton,
                shuffleButton}), Predicates.notNull());
    }

    @Subscribe
    public void playlistChanged(PlaylistChangedEvent event)
    {
        // Controls are enabled only when the playlist has tracks.
        boolean enabled = !event.playlist.isEmpty();
        playButton.setEnabled(enabled);
        nextButton.setEnabled(enabled);
        shuffleButton.setEnabled(enabled);
        repeatButton.setEnabled(enabled);

        // In radio mode, shuffle is forced off and previous, shuffle and repeat are disabled. The
        // buttons are changed before the controller call, so a throw does not skip them.
        if (sm.isArtistRadioOn() || sm.isGenreRadioOn())
        {
            try
            {
                prevButton.setEnabled(false);
                // ImageView.setAlpha(int) takes 0 to 255, so 100 dims the button to about 40
                // percent; the else branch restores 255.
                prevButton.setAlpha(100);
                shuffleButton.setEnabled(false);
                shuffleButton.setAlpha(100);
                repeatButton.setEnabled(false);
                repeatButton.setAlpha(100);
                getMelratixBaseActivity().getPlayerController().setShuffle(false);
            }
            catch (Exception e)
            {
                Log.w(TAG, "Could not turn off shuffle for radio playback", e);
            }
        }
        else
        {
            prevButton.setEnabled(enabled);
            prevButton.setAlpha(255);
            shuffleButton.setEnabled(enabled);
            shuffleButton.setAlpha(255);
            repeatButton.setEnabled(enabled);
            repeatButton.setAlpha(255);
        }
    }

    @Subscribe
    public void playerStateChanged(PlayerStateChangedEvent event)
    {
        if (event.newStatus == PlayerStatus.Playing)
        {
            playButton.setImageResource(R.drawable.player_pause);
        }
        else
        {
            playButton.setImageResource(R.drawable.player_play);
        }

        // Any pending poll is cancelled first, so Paused or Playing restart exactly one chain and
        // Stopped leaves none running.
        trackBarUpdateHandler.removeMessages(MSG_UPDATE_TRACKBAR);
        switch (event.newStatus)
        {
            case Stopped:
                timeLeftText.setText("0:00");
                timePlayedText.setText("0:00");
                trackSeekBar.setEnabled(false);
                trackSeekBar.setProgress(0);
                // Max 0 with progress 0 leaves an empty bar until a later poll sets the duration.
                trackSeekBar.setMax(0);
                trackSeekBar.setSecondaryProgress(0);
                break;
            case Paused:
            case Playing:
                trackSeekBar.setEnabled(true);
                trackBarUpdateHandler.sendEmptyMessage(MSG_UPDATE_TRACKBAR);
                break;
            default:
                // Only Stopped, Paused and Playing are handled; any other status throws.
                throw new IllegalArgumentException("Unknown status: " + event.newStatus);
        }
    }

    @Subscribe
    public void playerModeChanged(PlayerModeChangedEvent event)
    {
        // The player's mode overwrites the local copies that the repeat and shuffle taps start
        // from.
        shuffleEnabled = event.shuffle;
        repeatMode = event.repeatMode;

        updateModeIcons();
    }

    @Subscribe
    public void currentTrackChanged(CurrentTrackChangedEvent event)
    {
        boolean currentTrackPresent = event.track != null;
        // The counter view may be absent from the layout.
        if (trackCounterText != null)
        {
            if (currentTrackPresent)
            {
                // index is zero-based: index 0 of 10 tracks fills the counter format with 1 and
                // 10.
                trackCounterText.setText(getString(R.string.track_counter, event.index + 1, event.trackCount));
            }
            else
            {
                trackCounterText.setText(getString(R.string.empty_track_counter, event.trackCount));
            }
        }
    }

    @Subscribe
    public void trackPlayStarted(TrackPlayStartedEvent event)
    {
    }

    @Override
    public void onClick(View view)
    {
        // Taps do nothing until the activity is bound to the player controller.
        if (getMelratixBaseActivity().isPlayerControllerBound())
        {
            PlayerController playerController = getMelratixBaseActivity().getPlayerController();
            // Each bound tap posts CoverTapEvent first, including taps on controlsLayout, which
            // match none of the branches below.
            bus.post(new PlayerFragment.CoverTapEvent());
            if (view == playButton)
            {
                playerController.play();
            }
            else if (view == prevButton)
            {
                playerController.previous();
            }
            else if (view == nextButton)
            {
                if (sm.isGenreRadioOn() && sm.entireGenreRadioTrackList.size() > 1)
                {
                    // onPreExecute runs synchronously inside execute(), so the list is trimmed to
                    // start at element 1 before the next line reads it. get(0) there is therefore
                    // the next track. With fewer than two entries the tap falls through to next().
                    new FetchGenreRadioTracks(sm.entireGenreRadioTrackList.get(1), false).execute("");
                    playerController.playGenreRadioTracks(sm.entireGenreRadioTrackList, null, sm.entireGenreRadioTrackList.get(0));
                }
                else if (sm.isArtistRadioOn() && sm.entireArtistRadioTrackList.size() > 1)
                {
                    new FetchArtistRadioTracks(sm.entireArtistRadioTrackList.get(1), false).execute("");
                    playerController.playArtistRadioTracks(sm.entireArtistRadioTrackList, null, sm.entireArtistRadioTrackList.get(0));
                }
                else
                    playerController.next();
            }
            else if (view == repeatButton)
            {
                // The icon follows the local value before the controller is told; any later
                // PlayerModeChangedEvent overwrites it.
                repeatMode = repeatMode.next();
                updateModeIcons();
                playerController.setRepeatMode(repeatMode);
            }
            else if (view == shuffleButton)
            {
                shuffleEnabled = !shuffleEnabled;
                updateModeIcons();
                playerController.setShuffle(shuffleEnabled);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser)
        {
            // Built from the seekbar's own max and position so the played-time label follows the
            // thumb during a drag, before any seek happens.
            updateProgress(new PlaybackProgress(-1, seekBar.getMax(), progress), true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Stops polling from moving the thumb until the finger lifts.
        seekbarUpdatesEnabled = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        seekbarUpdatesEnabled = true;
        if (getMelratixBaseActivity().isPlayerControllerBound())
        {
            // The seek happens once on release, not on every progress change during the drag.
            int desiredProgress = seekBar.getProgress();
            getMelratixBaseActivity().getPlayerController().seekTo(desiredProgress);

            if (SidebarActivity.applicationStarted)
            {
                // The same position goes to the cast device scaled by 1000, so progress 90 sends
                // 90000.
                SidebarActivity.SeekChromecast(desiredProgress * 1000);
            }
        }
    }

    @Override
    public Animator getAnimationForStateChangeTo(ControlAnimationState.ControlState newControlState)
    {
        AnimatorSet animator;

        // Shown and Flashing share the fade-in; every other state takes the else branch.
        if (newControlState == ControlAnimationState.ControlState.Shown || newControlState == ControlAnimationState.ControlState.Flashing)
        {
            Collection<Animator> animations = new ArrayList<Animator>();
            for (View view : extraControls)
            {
                // Each control animates its alpha to 1, and all of them run together.
                animations.add(ObjectAnimator.ofFloat(view, "alpha", 1));
            }

            AnimatorSet set = new AnimatorSet();
            set.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    // Visibility and clickability are set as the fade starts, so a control becomes
                    // tappable as it appears.
                    for (View view : extraControls)
                    {
                        if (!sm.isGenreRadioOn() && !sm.isArtistRadioOn())
                        {
                            view.setVisibility(View.VISIBLE);
                            view.setClickable(true);
                        }
                        else
                        {
                            // Shuffle and repeat stay hidden while a radio is playing
                            if (view == shuffleButton || view == repeatButton)
                            {
                            }
                            else
                            {
                                view.setVisibility(View.VISIBLE);
                                view.setClickable(true);
                            }
                        }
                    }
                }
            });
            set.playTogether(animations);

            animator = set;
        }
        else    // Hide
        {
            Collection<Animator> animations = new ArrayList<>();
            for (View view : extraControls)
            {
                animations.add(ObjectAnimator.ofFloat(view, "alpha", 1));
            }

            AnimatorSet set = new AnimatorSet();
            set.playTogether(animations);
            set.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // When the set ends, every extra control is left visible but no longer
                    // clickable.
                    for (View view : extraControls)
                    {
                        view.setVisibility(View.VISIBLE);
                        view.setClickable(false);
                    }
                }
            });

            animator = set;
        }

        return animator;
    }

    public static void updateProgress(PlaybackProgress progress, boolean updateSeekbar)
    {
        // Writes nothing while SidebarActivity.applicationStarted is set; updateProgressChromecast
        // writes the same views without that check.
        if (SidebarActivity.applicationStarted == false)
        {
            // A bufferPercent of -1 skips the duration label and buffer bar.
            if (progress.bufferPercent != -1)
            {
                timeLeftText.setText(ViewUtils.formatDuration(progress.duration));
                // The buffer bar is scaled to the seekbar's units: 50 percent of a duration of 240
                // gives secondary progress 120.
                trackSeekBar.setSecondaryProgress((int) (progress.bufferPercent / 100.0 * progress.duration));
            }
            if (updateSeekbar)
            {
                timePlayedText.setText(ViewUtils.formatDuration(progress.position));
                trackSeekBar.setProgress(progress.position);
                // The seekbar's max is the track duration, so position and duration share one
                // unit.
                trackSeekBar.setMax(progress.duration);
            }
        }
    }

    public static void updateProgressChromecast(PlaybackProgress progress, boolean updateSeekbar)
    {
        // Writes position, duration and buffer every time; updateSeekbar is not read here.
        timePlayedText.setText(ViewUtils.formatDuration(progress.position));
        trackSeekBar.setProgress(progress.position);
        trackSeekBar.setMax(progress.duration);
        timeLeftText.setText(ViewUtils.formatDuration(progress.duration));
        trackSeekBar.setSecondaryProgress((int) (progress.bufferPercent / 100.0 * progress.duration));
    }

    private void updateModeIcons()
    {
        shuffleButton.setSelected(shuffleEnabled);
        // Each RepeatMode carries its own icon resource.
        repeatButton.setImageResource(repeatMode.drawableResourceId);
    }

    private ImmutableList<Track> getArtistRadioTracks()
    {
        ImmutableList<Track> itemList;
        try
        {
            // Any failure in the fetch, the artist lookup or the store lands in the catch and
            // returns null, even when tracks were fetched.
            itemList = api.getArtistRadioTracks(sm.artistRadioArtistName);
            if (!itemList.isEmpty())
            {
                // The artist event is posted only when the radio returned tracks.
                postRadioArtist();
            }
            tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST, itemList);
        }
        catch (Exception e)
        {
            itemList = null;
        }
        return itemList;
    }

    private void postRadioArtist() throws ApiException
    {
        ImmutableList<Artist> artistList = api.getRadioArtist(sm.artistRadioArtistName);
        if(!artistList.isEmpty())
        {
            // Only the first matching artist is published.
            RadioArtistEvent newEvent = new RadioArtistEvent(artistList.get(0));
            bus.post(newEvent);
        }
    }


    private final class TrackBarUpdateHandler extends Handler
    {
        private TrackBarUpdateHandler()
        {
            // Bound to the main looper so that handleMessage can touch views.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            MelratixBaseActivity2 melratixBaseActivity = getMelratixBaseActivity();

            // Polling stops with no reschedule once the fragment has no activity or
            // applicationStarted is set; only playerStateChanged starts it again.
            if ((melratixBaseActivity != null) && (SidebarActivity.applicationStarted == false))
            {
                if (!melratixBaseActivity.isPlayerControllerBound())
                {
                    // Retries every 200 ms until the activity binds the controller.
                    sendEmptyMessageDelayed(MSG_UPDATE_TRACKBAR, 200);
                }
                else
                {
                    PlaybackProgress progress = melratixBaseActivity.getPlayerController().getPlaybackProgress();
                    updateProgress(progress, seekbarUpdatesEnabled);

                    // While bound, the next poll comes one second later.
                    sendEmptyMessageDelayed(MSG_UPDATE_TRACKBAR, 1000);
                }
            }
        }
    }


    private class FetchArtistRadioTracks extends AsyncTask<String, Void, String>
    {
        private Track selectedTrack;
        private Boolean shouldRefresh;
        /**
         * Scratch buffers for building the new immutable lists; onPreExecute and doInBackground
         * replace them.
         */
        Vector<Track> vecTrackHolder = new Vector<Track>();
        Vector<Track> vecTrackHolderAllTracks = new Vector<Track>();

        public FetchArtistRadioTracks(Track track, Boolean refresh)
        {
            super();
            this.selectedTrack = track;
            this.shouldRefresh = refresh;
        }

        @Override
        protected void onPreExecute()
        {
            // Keep only the tracks from the selected one onwards
            if (!shouldRefresh && selectedTrack != null)
            {
                vecTrackHolder = new Vector<Track>();
                vecTrackHolder.clear();

                vecTrackHolderAllTracks = new Vector<Track>();
                vecTrackHolderAllTracks.clear();

                // Locking on sm pairs with the block in doInBackground, so a trim and an append do
                // not interleave.
                synchronized (sm)
                {
                    vecTrackHolderAllTracks.addAll(sm.entireArtistRadioTrackList);
                    // selectedTrack must be in the list: for [A, B, C, D] with B selected the list
                    // becomes [B, C, D], and a track not found gives indexOf -1, which makes
                    // subList throw.
                    vecTrackHolder.addAll(vecTrackHolderAllTracks.subList(vecTrackHolderAllTracks.indexOf(selectedTrack), vecTrackHolderAllTracks.size()));
                    sm.entireArtistRadioTrackList = ImmutableList.copyOf(vecTrackHolder);
                }
            }
        }

        @Override
        protected String doInBackground(final String... args)
        {
            String status = null;
            try
            {
                if (!shouldRefresh && selectedTrack != null)
                {
                    // Refills only when twelve or fewer tracks remain: 12 left plus 20 fetched
                    // gives 32, appended after the current ones so the play order is kept.
                    if (sm.entireArtistRadioTrackList.size() <= 12)
                    {
                        ImmutableList<Track> fetchedTracks = getArtistRadioTracks();
                        synchronized (sm)
                        {
                            vecTrackHolder = new Vector<Track>(sm.entireArtistRadioTrackList);
                            // A null result from getArtistRadioTracks makes addAll throw; the
                            // catch below logs it and the list stays unchanged.
                            vecTrackHolder.addAll(fetchedTracks);
                            sm.entireArtistRadioTrackList = ImmutableList.copyOf(vecTrackHolder);
                        }
                        // The combined list is stored again, after getArtistRadioTracks stored
                        // just the fetched tracks.
                        tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST, ImmutableList.copyOf(vecTrackHolder));
                    }
                }
                else if (!shouldRefresh && selectedTrack == null)
                {
                    // Without a selected track, a fresh fetch replaces the list outright.
                    sm.entireArtistRadioTrackList = getArtistRadioTracks();
                    tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireArtistRadioTrackList));
                }
                // shouldRefresh true does nothing and still reports Executed; status stays null
                // only after an exception, and onPostExecute ignores it.
                status = "Executed";
            }
            catch (Exception e)
            {
                Log.e(TAG, "Artist radio tracks could not be loaded", e);
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Void... unused)
        {
        }

        @Override
        protected void onPostExecute(String result)
        {
        }
    }


    /**
     * Genre counterpart of FetchArtistRadioTracks, working on entireGenreRadioTrackList and
     * fetching by sm.radioGenreSelection.
     */
    private class FetchGenreRadioTracks extends AsyncTask<String, Void, String>
    {
        private Track selectedTrack;
        private Boolean shouldRefresh;
        Vector<Track> vecTrackHolder = new Vector<Track>();
        Vector<Track> vecTrackHolderAllTracks = new Vector<Track>();

        public FetchGenreRadioTracks(Track track, Boolean refresh)
        {
            super();
            this.selectedTrack = track;
            this.shouldRefresh = refresh;
        }

        @Override
        protected void onPreExecute()
        {
            // Keep only the tracks from the selected one onwards
            if (!shouldRefresh && selectedTrack != null)
            {
                vecTrackHolder = new Vector<Track>();
                vecTrackHolder.clear();

                vecTrackHolderAllTracks = new Vector<Track>();
                vecTrackHolderAllTracks.clear();

                synchronized (sm)
                {
                    vecTrackHolderAllTracks.addAll(sm.entireGenreRadioTrackList);
                    // Same trim as the artist task; the selected track must be present in the
                    // list.
                    vecTrackHolder.addAll(vecTrackHolderAllTracks.subList(vecTrackHolderAllTracks.indexOf(selectedTrack), vecTrackHolderAllTracks.size()));
                    sm.entireGenreRadioTrackList = ImmutableList.copyOf(vecTrackHolder);
                }
            }
        }

        @Override
        protected String doInBackground(final String... args)
        {
            String status = null;
            try
            {
                if (!shouldRefresh && selectedTrack != null)
                {
                    if (sm.entireGenreRadioTrackList.size() <= 12)
                    {
                        // Unlike the artist path, this fetch posts no artist event and is not
                        // stored before being appended; an API failure goes straight to the catch.
                        ImmutableList<Track> fetchedTracks = ImmutableList.copyOf(api.getGenreRadioTracks(sm.radioGenreSelection));
                        synchronized (sm)
                        {
                            vecTrackHolder = new Vector<Track>(sm.entireGenreRadioTrackList);
                            vecTrackHolder.addAll(fetchedTracks);
                            sm.entireGenreRadioTrackList = ImmutableList.copyOf(vecTrackHolder);
                        }
                        tracksDb.storeContainerTracks(Playlist.GENRE_RADIO_PLAYLIST, ImmutableList.copyOf(vecTrackHolder));
                    }
                }
                else if (!shouldRefresh && selectedTrack == null)
                {
                    // Replaces the whole genre list with a fresh fetch for the current genre
                    // selection.
                    sm.entireGenreRadioTrackList = ImmutableList.copyOf(api.getGenreRadioTracks(sm.radioGenreSelection));
                    tracksDb.storeContainerTracks(Playlist.GENRE_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireGenreRadioTrackList));
                }
                status = "Executed";
            }
            catch (Exception e)
            {
                Log.e(TAG, "Genre radio tracks could not be loaded", e);
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Void... unused)
        {
        }

        @Override
        protected void onPostExecute(String result)
        {
        }
    }
}
