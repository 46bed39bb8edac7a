/*
 * Hosts the My Music tabs in a pager: artists, albums, tracks and playlists. The artist, album and
 * track fragments each get a ModeParam bundle that selects their own-library mode.
 * getTabsDescription uses OfflineModeMyArtistsFragment for the artists tab when offline mode is
 * active, and keeps the same tab order either way. onActivityCreated sends a "My Music" screen
 * view, keeps every page alive and hides the share button in the action bar's custom view.
 */
package de.melratix.androidapp.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.adapter.MelratixPagerAdapter;

import java.util.List;

import javax.inject.Inject;

import main.Main;

import settings.UiSettings;

public class MyMusicFragment extends OnlyPagerFragment {

	@Inject
	UiSettings uiSettings;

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


        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
        Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
        t.setScreenName("My Music");
        // Advertising ID collection is enabled only when the shared flag equals 1.
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
        {
            t.enableAdvertisingIdCollection(true);
        }
        t.send(new HitBuilders.ScreenViewBuilder().build());

		// The limit equals the page count; with four tabs it is 4, so swiping between tabs never
		// destroys a page. The pager must already have its adapter at this point.
		pager.setOffscreenPageLimit(pager.getAdapter().getCount());


		MelratixBaseActivity2 melratixBaseActivity = getMelratixBaseActivity();

		View customView = melratixBaseActivity.getSupportActionBar().getCustomView();
		FrameLayout frameLayout = (FrameLayout) customView.findViewById(R.id.actionbar_addition);
		// If the action bar's custom view lacks the actionbar_addition frame, the activity is
		// finished and the share button is left as it is.
		if(frameLayout ==null)
		{
			melratixBaseActivity.finish();
		}else {

			shareImage = customView.findViewById(R.id.actionbar_share);
			shareImage.setVisibility(View.GONE);}
	}


	@Override
	protected List<MelratixPagerAdapter.TabDescription> getTabsDescription() {

		// Each bundle is sized for its single ModeParam entry.
		Bundle artistFragmentBundle = new Bundle(1);
		artistFragmentBundle.putSerializable("ModeParam", ArtistsFragment.ArtistListMode.Mine);
		Bundle albumFragmentBundle = new Bundle(1);
		albumFragmentBundle.putSerializable("ModeParam", AlbumsFragment.Mode.MyAlbums);
		Bundle tracksFragmentBundle = new Bundle(1);
		tracksFragmentBundle.putSerializable("ModeParam", TrackListFragment.TrackListMode.MyTracks);

		// The two branches differ only in the artists tab class; the playlists tab gets no
		// argument bundle.
		return uiSettings.isOfflineModeActive() ? (ImmutableList.of(new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_artists_tab_icon,
				R.string.tabs_artists, OfflineModeMyArtistsFragment.class, artistFragmentBundle), new MelratixPagerAdapter.TabDescription(
				R.drawable.mymusic_albums_tab_icon, R.string.tabs_albums, AlbumsFragment.class, albumFragmentBundle), new MelratixPagerAdapter.TabDescription(
				R.drawable.mymusic_songs_tab_icon, R.string.tabs_tracks, TrackListFragment.class, tracksFragmentBundle),
				new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_playlists_tab_icon, R.string.tabs_playlists, PlaylistsFragment.class)))
				: (ImmutableList.of(new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_artists_tab_icon, R.string.tabs_artists,
						ArtistsFragment.class, artistFragmentBundle), new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_albums_tab_icon,
						R.string.tabs_albums, AlbumsFragment.class, albumFragmentBundle), new MelratixPagerAdapter.TabDescription(
						R.drawable.mymusic_songs_tab_icon, R.string.tabs_tracks, TrackListFragment.class, tracksFragmentBundle),
						new MelratixPagerAdapter.TabDescription(R.drawable.mymusic_playlists_tab_icon, R.string.tabs_playlists, PlaylistsFragment.class)));
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
	}
}
