/*
 * Shows a charts-and-tips screen as one scrolling list: a playlist section followed by an album
 * grid and an artist grid, each under its own header. When the activity is created it sends an
 * analytics screen view, builds the three data adapters, merges them with their headers, and wraps
 * the merge in a TriStateMergeAdapter that switches between empty, loading, error and content
 * views. A single loader fills all three adapters when it finishes. onCreate must run first so
 * that columnCount is set before results are trimmed to whole rows. Taps open the tagged entity
 * and long presses open an entity dialog.
 */
package de.melratix.androidapp.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import caching.CachedTrackData;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.adapter.ArtistGridAdapter;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.adapter.GridAdapter;
import de.melratix.androidapp.view.adapter.PhotoObjectImageAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.TaggedEntitiesLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

import settings.UiSettings;

public class ChartsTipsViewFragment extends MelratixListFragment
		implements
			View.OnClickListener,
			View.OnLongClickListener,
			AdapterView.OnItemLongClickListener
{

	public static boolean PopupVisable = false;

	@Inject
	UiSettings	uiSettings;
	@Inject
	Connectivity	connectivity;

	private EntityAdapter<Playlist>			playlistAdapter;
	/**
	 * Images per grid row, read from resources. It sets the grid layout and is also used to trim
	 * loaded lists to complete rows.
	 */
	private int												columnCount;
	/**
	 * The adapter actually set on the list. The loader callbacks move it between the loading,
	 * error and loaded states.
	 */
	private TriStateMergeAdapter			triStateMergeAdapter;

	private PhotoObjectImageAdapter.ArtistImageAdapter		artistsAdapter;
	private PhotoObjectImageAdapter.AlbumImageAdapter		  albumsAdapter;
	
	  @Override
	  public void onResume() {
	    super.onResume();
	    getActivity().setTitle(getString(R.string.charts_and_tips));
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		columnCount = getResources().getInteger(R.integer.images_per_row);
	}
	
	@Override
	protected String getAnalyticsName() {
		return String.format("%s-%s", getClass().getSimpleName(), "charts_tips");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Google Analytics Tracking
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
		Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
		tracker.setScreenName("Charts");
		// Advertising-id collection is turned on only when this flag is exactly 1.
		if ( Main.GoogleAnalyticsShouldEnalbeAdId == 1 )
			tracker.enableAdvertisingIdCollection(true);
		tracker.send( new HitBuilders.ScreenViewBuilder().build() );

		final FragmentActivity activity = getActivity();
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		artistsAdapter = new PhotoObjectImageAdapter.ArtistImageAdapter(getActivity(), layoutInflater);
		albumsAdapter = new PhotoObjectImageAdapter.AlbumImageAdapter(getActivity(), layoutInflater);
		playlistAdapter = new EntityAdapter.Builder<Playlist>(activity, EntityDisplayStrategies.PLAYLIST_DISPLAY_STRATEGY, ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light))
				.cachedTrackData(Main.get(CachedTrackData.class)).build();
		playlistAdapter.setDividerVisible(true);

		// Reports empty only when all three data adapters are empty, so the three header views
		// alone do not count as content and the empty view can still show.
		MergeAdapter mergeAdapter = new MergeAdapter() {
			@Override
			public boolean isEmpty() {
				return artistsAdapter.isEmpty() && albumsAdapter.isEmpty() && playlistAdapter.isEmpty();
			}
		};
		View header_albums = ViewUtils.createSidebarHeader(activity, layoutInflater, getString(R.string.tabs_popular_albums));
		View header_playlists = ViewUtils.createSidebarHeader(activity, layoutInflater, getString(R.string.tabs_charts_title));
		View header_artists = ViewUtils.createSidebarHeader(activity, layoutInflater, getString(R.string.tabs_popular_artists));

		header_albums.setBackgroundResource(R.color.background);
		header_playlists.setBackgroundResource(R.color.background);
		header_artists.setBackgroundResource(R.color.background);
		
		// The sections appear in the order they are added: playlists, then albums, then artists,
		// each after its header.
		mergeAdapter.addView(header_playlists);
		mergeAdapter.addAdapter(playlistAdapter);
		mergeAdapter.addView(header_albums);
		// The grid adapters get this fragment as their click and long-click listener, so grid
		// cells go through onClick and onLongClick below.
		mergeAdapter.addAdapter(new GridAdapter(activity, albumsAdapter, columnCount, this, this));
		mergeAdapter.addView(header_artists);
		mergeAdapter.addAdapter(new ArtistGridAdapter(activity, artistsAdapter, columnCount, this, this));
		
		ListView listView = getListView();
		listView.setDivider(null);
		// Two loading views are registered. The inflated loading layout is for the first loader
		// stage, and a progress row is for the second stage, which presumably sits below content
		// already shown.
		triStateMergeAdapter = TriStateMergeAdapter.builder()
				.emptyView(layoutInflater.inflate(R.layout.empty, null))
				.loadingView(layoutInflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First)
				.errorView(layoutInflater.inflate(R.layout.error, null))
				.listAdapter(mergeAdapter)
				.loadingView(
						ViewUtils.createProgressEntityRow(activity, layoutInflater, listView, R.string.loading),
						TwoStageLoaderResult.Stage.Second
						)
				.build();
		setListAdapter(triStateMergeAdapter);
		
		listView.setOnItemLongClickListener(this);
		// Loader id 0 is the only loader here. initLoader reuses an existing loader with that id
		// instead of starting a new load.
		getLoaderManager().initLoader(0, null, new CombinedLoaderCallbacks());
	}
	
	public void onClick(View v) {
		// Entities are read from the view tag under entity_tag. Views without such a tag, such as
		// headers, do nothing, because instanceof also rejects null.
		final Object entity = v.getTag(R.integer.entity_tag);
		if (entity != null && entity instanceof EntityObject) {
			EntityViewLauncher.view(getMelratixBaseActivity(), (EntityObject) entity);
		}
	}

	public boolean onLongClick(View v) {
		final Object entity = v.getTag(R.integer.entity_tag);
		boolean handled;
		// Returns false when no entity is tagged, so the long press is not consumed.
		if (entity != null && entity instanceof EntityObject) {
			EntityDialogFragment.newInstance((EntityObject) entity).show(getMelratixBaseActivity());
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * List-level long presses go to the same handler as grid cells, using the row view's tag.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		return onLongClick(v);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// handle global list
		onClick(v);
	}

	private class CombinedLoaderCallbacks implements LoaderManager.LoaderCallbacks<TaggedEntitiesLoader.GroupedSearchLoaderResult> {

		public Loader<TaggedEntitiesLoader.GroupedSearchLoaderResult> onCreateLoader(int id, Bundle args) {
			// Puts the list into its loading state before the loader is even returned.
			triStateMergeAdapter.setLoading();
			return new TaggedEntitiesLoader(getActivity(), "charts_tips");
		}
	
		public void onLoaderReset(Loader<TaggedEntitiesLoader.GroupedSearchLoaderResult> loader) {
		}
	
		public void onLoadFinished(Loader<TaggedEntitiesLoader.GroupedSearchLoaderResult> loader, TaggedEntitiesLoader.GroupedSearchLoaderResult result) {
			// On failure the error view replaces the list and the exception message is shown as a
			// long toast.
			if (result.isException()) {
				triStateMergeAdapter.setError();
				Toast.makeText(getActivity(), result.exception.getMessage(), Toast.LENGTH_LONG).show();
			} else {
				assert result.data != null;
				
				ImmutableList<Album> albums = (ImmutableList<Album>) result.data
						.getResults(Entity.Album);
				// Keeps only complete rows, at most six. For example, with 3 columns and 20
				// albums: 20/3=6, so 18 are kept; with 25 albums: 24 complete-row items, capped at
				// 3*6=18.
				int albumCount = Math.min(columnCount * 6,  (albums.size() / columnCount)* columnCount);
				albumCount = Math.min(albumCount, albums.size());
				ViewUtils.replaceInAdapter(albumsAdapter, albums.subList(0, albumCount));

				// Playlists are not trimmed; every returned playlist is shown.
				playlistAdapter.replaceValues((ImmutableList<Playlist>) result.data.getResults(Entity.Playlist));

				ImmutableList<Artist> artists = (ImmutableList<Artist>) result.data.getResults(Entity.Artist);
				int artistCount = Math.min(columnCount * 6,  (artists.size() / columnCount)* columnCount);
				artistCount = Math.min(artistCount, artists.size());
				ViewUtils.replaceInAdapter(artistsAdapter, artists.subList(0, artistCount));
				
		        // Passes the result's stage so the adapter knows whether the first- or
		        // second-stage loading view applies.
		        triStateMergeAdapter.setLoaded(result.stage);
			}
		}
	}
}
