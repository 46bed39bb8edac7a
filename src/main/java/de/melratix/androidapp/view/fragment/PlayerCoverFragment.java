/*
 * Shows the current track's cover art, title, artist and album names, with favorite, artist, album
 * and add-to-playlist buttons over them. State arrives as bus events. A track change replaces
 * currentTrack and refreshes the labels and which buttons are enabled. A favorite-status event
 * sets the favorite button's icon and its Boolean tag. An offline-mode event disables and dims the
 * favorite and artist buttons. Clicks read currentTrack and that tag, and taps on the cover become
 * bus events. Every handler uses the view fields bound in onViewCreated.
 */
package de.melratix.androidapp.view.fragment;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.kdombrovsky.tintableimagebutton.TintableImageButton;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;
import de.melratix.androidapp.view.loading.MarkAsFavoriteTask;
import de.melratix.androidapp.view.util.ControlAnimationState;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.view.MelratixImageView;

import domain.models.Track;

import events.OfflineModeChangedEvent;

import images.Images;

import javax.inject.Inject;

import main.Main;

public final class PlayerCoverFragment extends MelratixFragment implements View.OnClickListener,
		ControlAnimationState.StateChangeAnimator {

	@Inject
	FavoritesManager favoritesManager;
	private MelratixImageView coverImageView;
	private ViewGroup playerControls;
	private TintableImageButton favoriteButton, artistButton, albumButton, addToButton;
	private Track currentTrack;
	private TextView tvTrackName, tvArtistName, tvAlbumName;
	/**
	 * Set only by offlineModeChanged; while true, the favorite and artist buttons stay disabled
	 * and dimmed.
	 */
	private boolean offlineModeEnabled;

	@Override
	public void onResume() {
		super.onResume();
		// Asks again for the favorite status of the track already shown, since it may have changed
		// while the fragment was paused.
		if (currentTrack != null)
			favoritesManager.notifyStatusAsync(currentTrack);

		if (offlineModeEnabled) {
			favoriteButton.setEnabled(false);
			artistButton.setEnabled(false);
			// Alpha 100 of 255 dims the disabled buttons; currentTrackChanged restores 255 when
			// offline mode is off.
			favoriteButton.setAlpha(100);
			artistButton.setAlpha(100);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		try {
			view = inflater.inflate(R.layout.player_cover_frag, container, false);
		} catch (OutOfMemoryError oom) {
			// Let the image cache free memory, then retry inflating once
			Main.get(Images.class).onOutOfMemory(Images.FailureHint.Inflate);
			view = inflater.inflate(R.layout.player_cover_frag, container, false);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		coverImageView = (MelratixImageView) view.findViewById(R.id.cover_image_view);
		playerControls = (ViewGroup) view.findViewById(R.id.player_controls);
		favoriteButton = (TintableImageButton) view.findViewById(R.id.favorite_button);
		artistButton = (TintableImageButton) view.findViewById(R.id.artist_button);
		albumButton = (TintableImageButton) view.findViewById(R.id.album_button);
		addToButton = (TintableImageButton) view.findViewById(R.id.add_to_button);
		tvTrackName = (TextView) view.findViewById(R.id.tvTrackName);
		tvArtistName = (TextView) view.findViewById(R.id.tvArtistName);
		tvAlbumName = (TextView) view.findViewById(R.id.tvAlbumName);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onDown must return true, or the detector would not see the rest of the gesture and no
		// tap callbacks would fire.
		final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				bus.post(new PlayerFragment.FlipPlayerEvent());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A confirmed single tap waits out the double-tap timeout, so a double tap posts
				// only FlipPlayerEvent, not a CoverTapEvent too.
				bus.post(new PlayerFragment.CoverTapEvent());
				return true;
			}
		});

		coverImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});

		favoriteButton.setOnClickListener(this);
		artistButton.setOnClickListener(this);
		albumButton.setOnClickListener(this);
		addToButton.setOnClickListener(this);
	}

	@Subscribe @SuppressWarnings("unused")
	public void favoriteStatusChanged(FavoritedStatusChangedEvent e) {
		// Events for any other track are ignored; Objects.equal also treats two nulls as equal.
		if (Objects.equal(currentTrack, e.favoriteable)) {
			if (e.favorited) {
				favoriteButton.setImageResource(R.drawable.edf_favorite_on);
				favoriteButton.setContentDescription(getString(R.string.unmark_as_favorite));
			} else {
				favoriteButton.setImageResource(R.drawable.edf_favorite_off);
				favoriteButton.setContentDescription(getString(R.string.mark_as_favorite));
			}
			// onClick reads this Boolean to decide whether the next press marks or unmarks the
			// track.
			favoriteButton.setTag(e.favorited);
		}
	}

    @Subscribe @SuppressWarnings("unused")
	public void currentTrackChanged(CurrentTrackChangedEvent e) {
		// The icon and tag are reset only for a different track, so a repeated event for the same
		// track keeps its known status.
		if (!Objects.equal(currentTrack, e.track)) {
			favoriteButton.setTag(null);
			favoriteButton.setImageResource(R.drawable.edf_favorite_off);
			favoriteButton.setContentDescription(getString(R.string.mark_as_favorite));
		}
		currentTrack = e.track;

		boolean trackPresent = e.track != null;
        if (trackPresent){
            tvTrackName.setText(e.track.getTitle());
            tvArtistName.setText(e.track.getArtist().getName());
            tvAlbumName.setText(e.track.getAlbum().getTitle());
            coverImageView.setPhotoObject(e.track.getAlbum());
            favoritesManager.notifyStatusAsync(currentTrack);
        }
        else {
            coverImageView.setPhotoObject(null);
            tvTrackName.setText("");
            tvArtistName.setText("");
            tvAlbumName.setText("");
        }
		// Album and add-to only need a track, so they stay usable offline; favorite and artist
		// also need online mode.
		favoriteButton.setEnabled(trackPresent && !offlineModeEnabled);
		artistButton.setEnabled(trackPresent && !offlineModeEnabled);
		albumButton.setEnabled(trackPresent);
		addToButton.setEnabled(trackPresent);

		// Forces the offline state again and restores full alpha when online.
		if (offlineModeEnabled) {
			favoriteButton.setEnabled(false);
			artistButton.setEnabled(false);
			favoriteButton.setAlpha(100);
			artistButton.setAlpha(100);
		} else {
			favoriteButton.setAlpha(255);
			artistButton.setAlpha(255);
		}
	}

	@Override
	public void onClick(View v) {
		if (currentTrack != null) {
			if (v == favoriteButton) {
				Boolean favoritedTag = (Boolean) v.getTag();
				// A null tag means the status is not yet known and counts as not favorited, so the
				// press marks the track. A tag of true gives newStatus false.
				boolean newStatus = !(favoritedTag != null && favoritedTag);
				new MarkAsFavoriteTask(getActivity(), currentTrack, newStatus).execute();
			} else if (v == artistButton) {
				// When the album's artist has fewer than one album, the artist's chart view
				// without a profile opens instead of the regular artist view.
				if (currentTrack.getAlbum().getArtist().getAlbumCount() < 1)
					EntityViewLauncher.viewArtistChartNoProfile(getMelratixBaseActivity(), currentTrack.getArtist());
				else
					EntityViewLauncher.view(getMelratixBaseActivity(), currentTrack.getArtist());
			} else if (v == albumButton) {
				EntityViewLauncher.view(getMelratixBaseActivity(), currentTrack.getAlbum());
			} else if (v == addToButton) {
				AddToPlaylistDialogFragment.newInstance(ImmutableList.of(currentTrack)).show(getMelratixBaseActivity());
			}
		}
	}

	@Override
	public Animator getAnimationForStateChangeTo(ControlAnimationState.ControlState s) {
		// Shown and Flashing both fade the controls to fully opaque; every other state fades them
		// to transparent.
		boolean show = s == ControlAnimationState.ControlState.Shown || s == ControlAnimationState.ControlState.Flashing;

		Animator animator = ObjectAnimator.ofFloat(playerControls, "alpha", show ? 1.0f : 0.0f);

		final boolean clickable = show ? true : false;
		// Clickability changes when the fade starts, so hidden controls stop taking clicks as soon
		// as fading out begins. Only direct children of playerControls are changed.
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				playerControls.setClickable(clickable);
				for (int i = 0; i < playerControls.getChildCount(); i++) {
					View child = playerControls.getChildAt(i);
					child.setClickable(clickable);
				}
			}
		});
		return animator;
	}

	@Subscribe @SuppressWarnings("unused")
	public void offlineModeChanged(OfflineModeChangedEvent e) {
		// Leaving offline mode re-enables nothing here; the favorite and artist buttons come back
		// on the next currentTrackChanged.
		offlineModeEnabled = e.active;
		if (offlineModeEnabled) {
			favoriteButton.setEnabled(false);
			artistButton.setEnabled(false);
			favoriteButton.setAlpha(100);
			artistButton.setAlpha(100);
		}
	}
}
