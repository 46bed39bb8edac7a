/*
 * Builds the action dialog for a single artist: a header with image, name and an optional
 * album-count row, plus favorite and artist-radio buttons. Bus events update the favorite button
 * or hide both buttons in offline mode. They reach the buttons through fields that getButtons
 * assigns.
 */
package de.melratix.androidapp.view.fragment.entitydialog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.util.SocialSharingUtil;
import de.melratix.androidapp.view.fragment.ArtistRadioFragment;
import de.melratix.androidapp.view.loading.MarkAsFavoriteTask;
import de.melratix.androidapp.view.util.EntityViewLauncher;

import domain.models.Artist;

import events.OfflineModeChangedEvent;

import javax.inject.Inject;

public final class ArtistDialogFragment extends EntityDialogFragment<Artist> {
	@Inject protected AuthenticationManager authenticationManager;
	
	private EntityDialogButton favoriteBtn;
	private EntityDialogButton startRadio;
	private EntityDialogButton shareBtn;
	
	@Override
	protected void setupView(final Artist artist) {
		entityImage.setPhotoObject(artist);
		entityImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
				dismiss();
				EntityViewLauncher.view(getMelratixBaseActivity(), artist);
			}
		});

		firstRow.setText(artist.getName());
		
		// The second row shows the plural album-count string only when the count is above 0; at 0
		// it is hidden. The third row is always hidden for artists.
		int albumCount = artist.getAlbumCount();
		if (albumCount > 0) {
			secondRow.setText(getResources().getQuantityString(R.plurals.album_count, albumCount, albumCount));
			secondRow.setVisibility(View.VISIBLE);
		} else {
			secondRow.setVisibility(View.GONE);
		}
		
		thirdRow.setVisibility(View.GONE);
	}

	@Override
	protected ImmutableList getButtons(final Artist artist) {
		favoriteBtn = new EntityDialogButton(getString(R.string.mark_as_favorite), R.drawable.edf_favorite_off) {
			@Override public boolean onClick(View view) {
				// A null tag counts as not favorite, so the first tap marks the artist and a tag
				// of true unmarks it.
				Boolean isFavorite = (Boolean)view.getTag();
				boolean markAsFavorite = isFavorite == null || !isFavorite;
				new MarkAsFavoriteTask(getActivity(), artist, markAsFavorite).execute();
				return true;
			}
		};

        startRadio = new EntityDialogButton("Start artist radio", R.drawable.ad_artist_radio_white) {
            @Override public boolean onClick(View view) {
                //Open the artist radio and let it start playing this artist
                FragmentManager manager = getMelratixBaseActivity().getSupportFragmentManager();
                // ArtistRadioFragment is handed the artist through static fields, set before the
                // fragment is created, rather than through arguments.
                ArtistRadioFragment.intAutoStart = 1;
                ArtistRadioFragment.strAutoStartArtist = artist.getName();
                Fragment fragment = Fragment.instantiate(getActivity(), ArtistRadioFragment.class.getName());
                // The radio fragment replaces whatever is in the activity's fragment container,
                // with a right-to-left slide.
                manager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                        .replace(R.id.fragment_container, fragment).commit();
                return true;
            }
        };

        shareBtn = new EntityDialogButton("Share "+artist.getName(), R.drawable.edf_share){
            @Override public boolean onClick(View view) {
                SocialSharingUtil shareUtil = new SocialSharingUtil(getMelratixBaseActivity(), artist, authenticationManager.getUser());
                shareUtil.shareContent();
                return true;
            }
        };
        // The favorite button sits at index 0, which favoriteStatusChanged updates.
        return ImmutableList.of(favoriteBtn, startRadio);
	}

	@Subscribe
    public void favoriteStatusChanged(FavoritedStatusChangedEvent event) {
		Artist currentEntity = (Artist) getArguments().getSerializable("entity");
		if (Objects.equal(currentEntity, event.favoriteable)) {
			// Only events whose entity equals this dialog's artist, read from the "entity"
			// argument, update the button.
			updateButton(0, event.favorited, R.drawable.edf_favorite_off, R.drawable.edf_favorite_on, R.string.mark_as_favorite, R.string.unmark_as_favorite);
		}
	}
	
	@Subscribe
    public void offlineModeChanged(OfflineModeChangedEvent event) {
		// Only activation hides the buttons; leaving offline mode leaves them hidden.
		if (event.active) {
			favoriteBtn.getButton().setVisibility(View.GONE);
			startRadio.getButton().setVisibility(View.GONE);
		}
	}
}
