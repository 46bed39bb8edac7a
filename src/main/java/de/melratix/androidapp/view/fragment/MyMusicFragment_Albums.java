/*
 * The same My Music pager as MyMusicFragment, but with the albums tab first in both tab lists and
 * no analytics hit. In offline mode the order is albums, artists (OfflineModeMyArtistsFragment),
 * playlists, tracks. Otherwise it is albums, tracks, playlists, then the regular artists tab. The
 * lifecycle keeps every page alive and hides the share button.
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

public class MyMusicFragment_Albums extends OnlyPagerFragment {

	@Inject
	UiSettings uiSettings;

	private static final String TAG = MyMusicFragment_Albums.class.getSimpleName();
	private View shareImage;

	private MyMusicPageFragment.FilterState filterState = MyMusicPageFragment.DISABLED_FILTER_STATE;

	@Override public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.activities_my_music_title);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The limit equals the page count, so all four tab fragments stay alive. This relies on
		// the pager already having its adapter.
		pager.setOffscreenPageLimit(pager.getAdapter().getCount());


		MelratixBaseActivity2 melratixBaseActivity = getMelratixBaseActivity();

		View customView = melratixBaseActivity.getSupportActionBar().getCustomView();
		FrameLayout frameLayout = (FrameLayout) customView.findViewById(R.id.actionbar_addition);
		// A missing actionbar_addition frame finishes the host activity instead of hiding the
		// share button.
		if(frameLayout ==null)
		{
			melratixBaseActivity.finish();
		}else {

			shareImage = customView.findViewById(R.id.actionbar_share);
			shareImage.setVisibility(View.GONE);}
	}


	@Override
	protected List<MelratixPagerAdapter.TabDescription> getTabsDescription() {

		// Every bundle carries only ModeParam, which selects the own-library mode of its fragment.
		Bundle artistFragmentBundle = new Bundle(1);
		artistFragmentBundle.putSerializable("ModeParam", ArtistsFragment.ArtistListMode.Mine);
		Bundle albumFragmentBundle = new Bundle(1);
		albumFragmentBundle.putSerializable("ModeParam", AlbumsFragment.Mode.MyAlbums);
		Bundle tracksFragmentBundle = new Bundle(1);
		tracksFragmentBundle.putSerializable("ModeParam", TrackListFragment.TrackListMode.MyTracks);

		// Albums come first in both branches. Artists are second offline but last online, and
		// tracks are fourth offline but second online.
		return uiSettings.isOfflineModeActive() ? (ImmutableList.of(new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_albums_tab_icon, R.string.tabs_albums, AlbumsFragment.class, albumFragmentBundle),new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_artists_tab_icon, R.string.tabs_artists, OfflineModeMyArtistsFragment.class, artistFragmentBundle),new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_playlists_tab_icon, R.string.tabs_playlists, PlaylistsFragment.class),new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_songs_tab_icon, R.string.tabs_tracks, TrackListFragment.class, tracksFragmentBundle)))
				: (ImmutableList.of(new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_albums_tab_icon, R.string.tabs_albums, AlbumsFragment.class, albumFragmentBundle),new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_songs_tab_icon, R.string.tabs_tracks, TrackListFragment.class, tracksFragmentBundle),new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_playlists_tab_icon, R.string.tabs_playlists, PlaylistsFragment.class),new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_artists_tab_icon, R.string.tabs_artists, ArtistsFragment.class, artistFragmentBundle)));
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
	}
}
