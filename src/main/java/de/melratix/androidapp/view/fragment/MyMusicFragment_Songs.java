/*
 * Builds the My Music tab pager with tracks as the first tab. The tab list depends on offline
 * mode: it changes the tab order and swaps the artists tab's fragment class. Once the activity
 * exists, onActivityCreated keeps every page alive. It then hides the action bar share view, or
 * finishes the activity if the custom action bar has no additions container.
 */
package de.melratix.androidapp.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.adapter.MelratixPagerAdapter;

import java.util.List;

import javax.inject.Inject;

import settings.UiSettings;

public class MyMusicFragment_Songs extends OnlyPagerFragment {

	@Inject
	UiSettings uiSettings;

	/**
	 * Starts as the shared DISABLED_FILTER_STATE instance, so all four flags read false.
	 */
	private MyMusicPageFragment.FilterState filterState = MyMusicPageFragment.DISABLED_FILTER_STATE;
	private View shareImage;

	public MyMusicFragment_Songs() {
	}

	@Override
	protected List<MelratixPagerAdapter.TabDescription> getTabsDescription() {

		// Bundle for ArtistFragment
		Bundle bundle = new Bundle(1);
		// Each mode bundle holds one entry under "ModeParam" and is used in both branches below;
		// the playlists tab gets no bundle.
		bundle.putSerializable("ModeParam", ArtistsFragment.ArtistListMode.Mine);

		// Bundle for Albums
		Bundle b2 = new Bundle(1);
		b2.putSerializable("ModeParam", AlbumsFragment.Mode.MyAlbums);

		// Bundle for Tracks
		Bundle b3 = new Bundle(1);
		b3.putSerializable("ModeParam", TrackListFragment.TrackListMode.MyTracks);

		// Offline order is tracks, artists (OfflineModeMyArtistsFragment), albums, playlists.
		// Online order is tracks, playlists, artists (ArtistsFragment), albums. Tracks stays at
		// index 0 either way.
		return this.uiSettings.isOfflineModeActive() ? ImmutableList.of(
				new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_songs_tab_icon, R.string.tabs_tracks,
						TrackListFragment.class, b3), new MelratixPagerAdapter.TabDescription(
						R.drawable.mymusic_artists_tab_icon, R.string.tabs_artists, OfflineModeMyArtistsFragment.class,
						bundle), new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_albums_tab_icon,
						R.string.tabs_albums, AlbumsFragment.class, b2), new MelratixPagerAdapter.TabDescription(
						R.drawable.mymusic_playlists_tab_icon, R.string.tabs_playlists, PlaylistsFragment.class))
				: ImmutableList.of(new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_songs_tab_icon,
						R.string.tabs_tracks, TrackListFragment.class, b3), new MelratixPagerAdapter.TabDescription(
						R.drawable.mymusic_playlists_tab_icon, R.string.tabs_playlists, PlaylistsFragment.class),
						new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_artists_tab_icon, R.string.tabs_artists,
								ArtistsFragment.class, bundle), new MelratixPagerAdapter.TabDescription(
								R.drawable.mymusic_albums_tab_icon, R.string.tabs_albums, AlbumsFragment.class, b2));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume so the title comes back whenever this fragment returns to the
		// foreground.
		getActivity().setTitle(R.string.activities_my_music_title);
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The limit equals the page count, so with four tabs no page is destroyed while swiping:
		// at most three are ever off screen.
		pager.setOffscreenPageLimit(pager.getAdapter().getCount());

		MelratixBaseActivity2 melratixBaseActivity2 = getMelratixBaseActivity();

		View actionBar = melratixBaseActivity2.getSupportActionBar().getCustomView();
		FrameLayout frameLayout = (FrameLayout) actionBar.findViewById(R.id.actionbar_addition);
		// Without the actionbar_addition container the activity is finished rather than set up
		// further; otherwise the share view is set to GONE so it takes no space.
		if (frameLayout == null) {
			melratixBaseActivity2.finish();
		} else {
			this.shareImage = actionBar.findViewById(R.id.actionbar_share);
			this.shareImage.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
