/*
 * Shows a list of tracks inside a profile or music screen, picking what to show from the
 * TrackListMode in the fragment arguments, and starts playback when a row is tapped.
 * onActivityCreated reads the mode, the container and any saved filter state. onStart builds an
 * EntityAdapter wrapped in a TriStateMergeAdapter, which switches between loading, empty, error,
 * importing and loaded views. onResume starts loader 0; onCreateLoader picks its concrete type by
 * mode, and onLoadFinished routes its result back into the adapter. In offline mode the list is
 * filled from locally known or downloaded tracks, and bus events update the container, the offline
 * flag, and reload after an import.
 */
package de.melratix.androidapp.view.fragment;

import Permissions.AccessDeniedEvent;
import Permissions.PermissionPolicy;
import Permissions.UserPermissions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import caching.CachedTrackData;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.MyMusicUpdatedEvent;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.model.impl.PlaylistUpdatedEvent;
import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.ArtistChartsLoader;
import de.melratix.androidapp.view.loading.ArtistTracksLoader;
import de.melratix.androidapp.view.loading.ChartsLoader;
import de.melratix.androidapp.view.loading.HistoryLoader;
import de.melratix.androidapp.view.loading.MyChartsLoader;
import de.melratix.androidapp.view.loading.MyFavTracksLoader;
import de.melratix.androidapp.view.loading.MyTracksLoader;
import de.melratix.androidapp.view.loading.TracksLoader;
import de.melratix.androidapp.view.loading.UserChartsLoader;
import de.melratix.androidapp.view.loading.UserFavTracksLoader;
import de.melratix.androidapp.view.loading.UserHistoryLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageTrackListLoader;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Artist;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;
import domain.models.TracksContainer;

import events.OfflineModeChangedEvent;

import java.util.Random;
import java.util.Vector;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public class ProfilePlayHistoryFragment extends MelratixListFragment implements
		LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Track>>,
		AdapterView.OnItemLongClickListener, MyMusicPageFragment {

	/**
	 * Selects which loader, display strategy and result handling the fragment uses; Container and
	 * Artist modes also require matching entries in the arguments.
	 */
	public static enum TrackListMode {
		Container, MyTracks, Charts, ArtistCharts, Artist, MyCharts, PlayHistory, MyFavSongs
	}

	@Inject
	PermissionPolicy permissions;

	/**
	 * Read from the "ModeParam" argument in onActivityCreated, so it is null until then; every
	 * later lifecycle step branches on it.
	 */
	private TrackListMode mode;

	@Inject
	DownloadManager downloadManager;

	@Inject
	CachedTrackData cachedTrackData;

	@Inject
	FavoritesManager favoritesManager;

	@Inject
	UiSettings uiSettings;

	@Inject
	Random random;

	@Inject
	PlayerStateMachine sm;
	@Inject
	DefaultMyMusicManager musicManager;

	/**
	 * Set from "ContainerParam" in Container mode and otherwise left null; it is passed to the
	 * adapter, dialogs and the player as the source of the played tracks.
	 */
	private TracksContainer tracksContainer;
	/**
	 * Rebuilt on every onStart and registered on the bus there, so a reference held across a
	 * stop/start pair points to an adapter no longer shown.
	 */
	private EntityAdapter<Track> listAdapter;

	/**
	 * Only changed by offlineModeChanged; when true, some loader results are cut down to tracks
	 * the DownloadManager reports as downloaded.
	 */
	private boolean offlineModeEnabled;
	@Inject
	Connectivity connectivity;
	@Inject
	MyMusicManager myMusicManager;
	@Inject
	TracksDb tracksDb;
	/**
	 * Decides which of its sections is visible (loading, empty, error, importing or loaded list);
	 * also created in onStart, which must run before any loader callback touches it.
	 */
	private TriStateMergeAdapter triStateMergeAdapter;
	/**
	 * Final so the same instance is saved to the bundle and mutated in place through copyFrom
	 * rather than replaced.
	 */
	private final FilterState filterState = new FilterState(false, false,
			false, false);
	public int test = 0;

	public static boolean PopupVisable = false;
	/**
	 * Static, so the value is shared by every instance; onLoadFinished reads it to choose the
	 * error or empty view, and after a UserHistoryLoader result resets it to 0.
	 */
	public static int ResponseType = 0;

	@Override
	protected String getAnalyticsName() {
		// Produces names such as "ProfilePlayHistoryFragment-PlayHistory"; relies on mode having
		// been set by onActivityCreated.
		return String.format("%s-%s", getClass().getSimpleName(), mode.toString());
	}

	/**
	 * Copies the new state into the shared field, applies the filter flags to the adapter and
	 * persists them; the adapter must already exist, so this is only valid after onStart.
	 */
	public void setFilterState(FilterState filterState) {
		this.filterState.copyFrom(filterState);

		// The filter is touched only if it already exists or the new state has something to
		// filter, so an all-false state does not create one needlessly.
		if (listAdapter.isFilterCreated() || !filterState.isEmpty()) {
			// Only MyTracks honours the favourites, downloads and cached flags and the sort order;
			// every other mode clears the flags.
			if (mode == TrackListMode.MyTracks) {
				listAdapter.getFilter().setFilterFlags(
						filterState.favoritesEnabled,
						filterState.downloadsEnabled,
						filterState.cachedEnabled);

				if (filterState.sortOrderArtist) {
					listAdapter
							.setSortEntityMode(EntityAdapter.SortEntityMode.SONG_NAME_SORT);
					Toast.makeText(getActivity(), "Sorted by song name",
							Toast.LENGTH_SHORT).show();
				} else {
					listAdapter
							.setSortEntityMode(EntityAdapter.SortEntityMode.SONG_ARTIST_SORT);
					Toast.makeText(getActivity(), "Sorted by artist name",
							Toast.LENGTH_SHORT).show();
				}

			} else {
				// Clears all three flags so a state carried over from MyTracks cannot hide rows in
				// other modes.
				listAdapter.getFilter().setFilterFlags(false, false, false);
			}
		}

		// Only the three filter flags are written; the sort order is not stored.
		setStoredFilterState(filterState);

	}

	/**
	 * As written it returns null, so the branch in onResume that copies a stored state is not
	 * taken and the in-memory state stands.
	 */
	private FilterState getStoredFilterState() {
		return null;
	}

	/**
	 * Writes the flags to the private "filterstate_tracks" preferences, one synchronous commit per
	 * key, with "filterStateStored" marking that a state was saved.
	 */
	private void setStoredFilterState(FilterState fS) {
		SharedPreferences sp = getMelratixBaseActivity().getSharedPreferences(
				"filterstate_tracks", Context.MODE_PRIVATE);
		sp.edit().putBoolean("filterStateStored", true).commit();
		sp.edit().putBoolean("favoritesEnabled", fS.favoritesEnabled).commit();
		sp.edit().putBoolean("downloadsEnabled", fS.downloadsEnabled).commit();
		sp.edit().putBoolean("cachedEnabled", fS.cachedEnabled).commit();
	}

	@Override
	public void onResume() {
		// Online, MyTracks waits for a running import rather than loading; otherwise loader 0 is
		// started or reattached, and initLoader reuses an existing loader with id 0 and redelivers
		// its last result.
		super.onResume();

		FilterState tempState = getStoredFilterState();
		if (tempState != null) {
			filterState.copyFrom(tempState);
		}

		if (!uiSettings.isOfflineModeActive()) {
			// While an import runs the importing view is shown and no loader is started;
			// importFinished later restarts loader 0.
			if (mode == TrackListMode.MyTracks && musicManager.isImporting()) {
				triStateMergeAdapter.setImporting();
			} else {
				triStateMergeAdapter.setLoading();

				getLoaderManager().initLoader(0, null, this);
			}

			// Refreshes row statuses on every resume, since the adapter keeps them between loads.
			listAdapter.refreshStatuses();
			// An optional "TitleParam" argument overrides the activity title.
			if ((getArguments() != null)
					&& (getArguments().getString("TitleParam") != null))
				getActivity().setTitle(getArguments().getString("TitleParam"));
		} else {
			// Offline, the loader is still started, but the list is filled right away with the
			// downloaded subset of the user's tracks and marked fully loaded.
			triStateMergeAdapter.setLoading();
			LoaderManager loaderManager = getLoaderManager();
			loaderManager.initLoader(0, null, this);

			// cached data warm up
			ImmutableList<Track> tracks = ImmutableList.copyOf(myMusicManager
					.getTracks());
			// Warming the cache before building the list lets rows read track data without
			// waiting.
			cachedTrackData.warmUpFor(tracks);
			listAdapter.replaceValues(downloadManager
					.getDownloadedEntities(tracks));
			triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
		}

	}

	@Override
	public void onStop() {
		// Undoes the registration made in onStart, keeping the bus from delivering events to an
		// adapter that is about to be replaced.
		bus.unregister(listAdapter);
		super.onStop();
	}

	@Override
	public void onStart() {
		// Builds all views of the merged adapter in the order header, error, first-stage loading,
		// empty, importing, optional static rows, list and second-stage loading row.
		super.onStart();

		TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
		Activity activity = getActivity();
		// The header fragment is added by tag in onActivityCreated; if it has no view yet, no
		// header is used.
		Fragment headerFragment = this.getChildFragmentManager()
				.findFragmentByTag("header");
		if (headerFragment != null) {
			builder.header(headerFragment.getView());
		}

		LayoutInflater inflater = ViewUtils.buildLocalInflater(activity,
				R.style.MelratixTheme_Light);

		// ----------------------------------------------
		// build error view section
		// ----------------------------------------------
		View view = inflater.inflate(R.layout.play_history_error, null);

		// When viewing another fan's profile the error view names that fan as having restricted
		// access.
		if (currentProfile.profileOfFan != null) {
			TextView tv = (TextView) view.findViewById(R.id.tv_bg_desc);
			tv.setText(currentProfile.profileOfFan.getFanUsername()
					+ " has restricted access to this section");
		}

		// The error view shown by setError in onLoadFinished.
		builder.errorView(view);
		// ----------------------------------------------
		// build loading view section
		// ----------------------------------------------
		builder.loadingView(inflater.inflate(R.layout.loading, null),
				TwoStageLoaderResult.Stage.First);

		// ----------------------------------------------
		// build empty view section
		// ----------------------------------------------
		view = inflater.inflate(R.layout.play_history_empty, null);

		// The empty text names the fan whose profile is shown, or addresses the user for their own
		// history.
		TextView tv = (TextView) view.findViewById(R.id.tv_bg_desc);
		if (currentProfile.profileOfFan != null) {
			tv.setText(currentProfile.profileOfFan.getFanUsername()
					+ "'s play history will be displayed here");
		} else {
			tv.setText("Your play history will be displayed here");
		}

		builder.emptyView(view);
		// ----------------------------------------------
		// build importing view section
		// ----------------------------------------------
		view = inflater.inflate(R.layout.importing, null);

		builder.importingView(view);
		// ----------------------------------------------
		// build listView section
		// ----------------------------------------------
		EntityAdapter.EntityDisplayStrategy<Track> displayStrategy;
		// Charts and MyFavSongs share a strategy; PlayHistory and any unlisted mode (Container,
		// MyTracks) use the plain track strategy.
		if (mode == TrackListMode.Charts) {
			displayStrategy = EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY;
		} else if (mode == TrackListMode.MyFavSongs) {
			displayStrategy = EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY;
		} else if (mode == TrackListMode.MyCharts) {
			displayStrategy = EntityDisplayStrategies.ARTIST_CHART_TRACKS_DISPLAY_STRATEGY2;
		} else if (mode == TrackListMode.ArtistCharts) {
			displayStrategy = EntityDisplayStrategies.ARTIST_CHART_TRACKS_DISPLAY_STRATEGY;
		} else if (mode == TrackListMode.PlayHistory) {
			displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
		} else if (mode == TrackListMode.Artist) {
			// Artist mode adds a static "Shuffle" row above the tracks; tryOnListItemClick
			// recognises it by the "Shuffle" tag under R.integer.static_tag.
			View viewToAdd1 = ViewUtils.createStaticEntityRow(activity,
					inflater, listView, R.string.shuffle, R.drawable.shuffle_dark,
					"Shuffle");
			builder.view(viewToAdd1, true);
			displayStrategy = EntityDisplayStrategies.ARTIST_TRACKS_DISPLAY_STRATEGY;
		} else {
			displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
		}
		// The adapter gets the container and managers so rows can show download, cache and
		// favourite state.
		listAdapter = new EntityAdapter.Builder<Track>(activity,
				displayStrategy, inflater)
				.tracksContainer(tracksContainer)
				.downloadManager(downloadManager)
				.cachedTrackData(cachedTrackData)
				.favoritesManager(favoritesManager).build();

		listAdapter.setDividerVisible(false);

		// Only MyTracks sorts alphabetically; other modes keep the order the loader returns.
		if (mode == TrackListMode.MyTracks) {
			listAdapter.setSortMode(EntityAdapter.SortMode.ALPHABETIC);
		}

		builder.listAdapter(listAdapter);

		// This loading row is the second-stage indicator, shown below the already loaded
		// first-stage rows until setLoaded with Stage.Second.
		builder.loadingView(ViewUtils.createProgressEntityRow(activity,
				inflater, listView, R.string.loading),
				TwoStageLoaderResult.Stage.Second);

		triStateMergeAdapter = builder.build();
		setListAdapter(triStateMergeAdapter);

		// filters if the activity was destroyed and recreated
		if (!filterState.isEmpty()) {
			listAdapter.getFilter().setFilterFlags(
					filterState.favoritesEnabled, filterState.downloadsEnabled,
					filterState.cachedEnabled);
		}

		listView.setItemsCanFocus(false);
		// Paired with the unregister in onStop.
		bus.register(listAdapter);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onActivityCreated, so filters survive the activity being recreated.
		outState.putSerializable("filterState", filterState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Reads the arguments and fails fast if the mode's required argument is missing;
		// getArguments must not be null here.
		super.onActivityCreated(savedInstanceState);
		Bundle arguments = getArguments();

		mode = (TrackListMode) arguments.getSerializable("ModeParam");
		// The tag lookup keeps a recreated fragment from adding a second header, since the child
		// fragment manager restores the first.
		if (arguments.containsKey("HeaderParam") && getChildFragmentManager().findFragmentByTag("header") == null) {
			arguments.putInt("SelectedParam", 6);
			Fragment f = Fragment.instantiate(getActivity(),
					arguments.getString("HeaderParam"), arguments);

			this.getChildFragmentManager().beginTransaction().add(f, "header")
					.commit();
		}
		if (mode == TrackListMode.Artist
				&& !arguments.containsKey("ArtistParam")) {
			throw new IllegalArgumentException(
					"ARTIST_PARAM must be provided in artist mode");
		}

		if (mode == TrackListMode.Container) {
			if (!arguments.containsKey("ContainerParam")) {
				throw new IllegalArgumentException(
						"CONTAINER_PARAM must be provided in container mode");
			}

			tracksContainer = (TracksContainer) arguments
					.getSerializable("ContainerParam");
		}

		// Sets currentProfile, which onStart and onCreateLoader read to pick between own and
		// another user's data.
		setCurrentProfile(arguments);

		// The saved state wins over the empty default, and onStart then reapplies it to the
		// adapter.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("filterState")) {
			filterState.copyFrom((FilterState) savedInstanceState
					.getSerializable("filterState"));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean result = false;
		// The row is looked up in the merged adapter by position, but the dialog gets
		// listAdapter's entity at index id.
		Object object = parent.getItemAtPosition(position);

		if (object instanceof Track) {
			// Placeholder rows are marked by a title; they get no dialog but the long click is
			// still consumed.
			if (!((Track) object).getTitle().equals("PlayHistoryPlaceholder")) {
				EntityDialogFragment
						.newInstance(listAdapter.getItem((int) id),
								tracksContainer).show(getMelratixBaseActivity());
			}
			// Returning true stops a normal click from also firing for a long-pressed track.
			result = true;
		}
		return result;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The row id is used as the index among the list's entities, while position addresses the
		// merged adapter.
		int trackIndex = (int) id;

		try {
			// Any failure is logged so a bad row cannot crash the click handler.
			tryOnListItemClick(l, position, trackIndex);
		} catch (Throwable th) {
			Log.e("ProfilePlayHistoryFragment", "Failed to handle list item click", th);
		}

	}

	public void tryOnListItemClick(ListView l, int position, int trackIndex) {
		// Without play permission an AccessDeniedEvent is posted for another component to handle,
		// and nothing plays.
		if (!permissions.isAllowed(UserPermissions.CanPlay)) {
			bus.post(new AccessDeniedEvent(UserPermissions.CanPlay));
		} else {
			// Playing from this list ends genre radio mode before the new tracks start.
			sm.setIsGenreRadioOn(false);
			Object object = l.getItemAtPosition(position);
			if (object instanceof Track) {
				if (!((Track) object).getTitle().equals("PlayHistoryPlaceholder")) {
					TrackToken trackToken = cachedTrackData
							.getTrackTokenFor((EntityObject) object);
					// A missing token counts as playable; only a token that reports not playable
					// shows the licence dialog.
					if (trackToken != null && !trackToken.isPlayable()) {
						MyAlertDialogFragment.newInstance(
								R.string.license_unavailable_title,
								R.string.license_unavailable).show(
								getMelratixBaseActivity());
					} else {
						addToCurrentPlaylist(trackIndex);
					}
				}
			} else if (object instanceof View) {
				// shuffle button
				View v = (View) object;
				// The shuffle row only acts when the player service is bound; otherwise the tap
				// does nothing.
				if (Objects.equal(v.getTag(R.integer.static_tag), "Shuffle")
						&& getMelratixBaseActivity().isPlayerControllerBound()) {
					ImmutableList<Track> tracks = listAdapter.getAllEntities();
					int trackCount = tracks.size();
					if (trackCount != 0) {
						// Picks the starting track uniformly; with 10 tracks the start index is 0
						// to 9, and an empty list skips playback to avoid nextInt(0).
						int random1 = random.nextInt(trackCount);
						PlayerController pc = getMelratixBaseActivity()
								.getPlayerController();
						pc.setShuffle(true);
						pc.playTracks(tracks, tracksContainer, random1);
						PlayerFragment.showPlayer(getMelratixBaseActivity());
					}
				}
			}
		}

	}

	@Override
	public Loader<TwoStageListLoaderResult<Track>> onCreateLoader(int id,
			Bundle args) {
		// Runs when initLoader finds no loader with id 0 or restartLoader is called, and shows the
		// loading view for the new loader.
		triStateMergeAdapter.setLoading();

		Loader<TwoStageListLoaderResult<Track>> loader;
		if (mode == TrackListMode.Container) {
			// Only albums and playlists are supported containers; any other type throws.
			if (tracksContainer instanceof Album) {
				loader = TracksLoader.twoStageTracksLoader(
						(Album) tracksContainer, getActivity(), cachedTrackData);
			} else if (tracksContainer instanceof Playlist) {
				loader = TracksLoader.twoStageSyncingTracksLoader(
						(Playlist) tracksContainer, getActivity(),
						cachedTrackData);
			} else {
				throw new IllegalArgumentException("Unknown container type: "
						+ tracksContainer.getContainerType());
			}
		} else if (mode == TrackListMode.Charts) {
			loader = new ChartsLoader(getActivity(), cachedTrackData);
		} else if (mode == TrackListMode.MyCharts) {
			// MyCharts and MyFavSongs set the static SidebarActivity.AppState to 1 before loading.
			SidebarActivity.AppState = 1;
			// The logged-in user's own data uses the My… loaders; another profile uses the User…
			// loaders given currentProfile.
			if (currentProfile.isLoggedInUser) {
				loader = new MyChartsLoader(getActivity(), cachedTrackData);
			} else {
				loader = new UserChartsLoader(getActivity(), cachedTrackData,
						currentProfile);
			}

		} else if (mode == TrackListMode.MyFavSongs) {
			SidebarActivity.AppState = 1;
			if (currentProfile.isLoggedInUser) {
				loader = new MyFavTracksLoader(getActivity(), cachedTrackData);
			} else {
				loader = new UserFavTracksLoader(getActivity(), cachedTrackData,
						currentProfile);
			}

		} else if (mode == TrackListMode.PlayHistory) {
			if (currentProfile.isLoggedInUser) {
				loader = new HistoryLoader(getActivity(), cachedTrackData);
			} else {
				loader = new UserHistoryLoader(getActivity(), cachedTrackData,
						currentProfile);
			}
		} else if (mode == TrackListMode.ArtistCharts) {
			// ArtistCharts and Artist read "ArtistParam"; onActivityCreated only checks it for
			// Artist mode.
			Artist artist = (Artist) getArguments().getSerializable(
					"ArtistParam");
			loader = new ArtistChartsLoader(getActivity(), artist,
					cachedTrackData);
		} else if (mode == TrackListMode.Artist) {
			Artist artist = (Artist) getArguments().getSerializable(
					"ArtistParam");
			loader = new ArtistTracksLoader(artist, getActivity(),
					cachedTrackData);
		} else {
			loader = new MyTracksLoader(getActivity(), cachedTrackData);
		}

		// Offline, the list is prefilled here from local data before the loader delivers anything;
		// which source is used depends on the loader type.
		if (uiSettings.isOfflineModeActive()) {
			ImmutableList<Track> tracks = ImmutableList.copyOf(myMusicManager
					.getTracks());

			cachedTrackData.warmUpFor(tracks);
			if (loader instanceof ArtistTracksLoader) {
				if (offlineModeEnabled) {
					listAdapter.replaceValues(downloadManager
							.getDownloadedEntities(tracks));
				} else {
					listAdapter.replaceValues(tracks);
				}
				triStateMergeAdapter
						.setLoaded(TwoStageLoaderResult.Stage.Second);
			} else if (loader instanceof TwoStageTrackListLoader) {
				// Container tracks come from the tracks database, filtered to downloaded ones, and
				// the filters are cleared; any exception is caught and the list is left as it was.
				try {
					listAdapter.replaceValues(downloadManager
							.getDownloadedEntities(tracksDb
									.getContainerTracks(tracksContainer)));
					setFilterState(new FilterState(false, false, false, false));
					triStateMergeAdapter
							.setLoaded(TwoStageLoaderResult.Stage.Second);
				} catch (Exception e) {
				}
			} else if (loader instanceof MyTracksLoader) {
				listAdapter.replaceValues(downloadManager
						.getDownloadedEntities(tracks));
				triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
			} else if (loader instanceof ArtistChartsLoader) {
				listAdapter.replaceValues(tracks);
				triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
			}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(
			final Loader<TwoStageListLoaderResult<Track>> optionalLoader,
			final TwoStageListLoaderResult<Track> result) {
		// On exception, ResponseType 2 shows the error view and any other value the empty view.
		if (result.isException()) {
			if (ResponseType == 2) {
				triStateMergeAdapter.setError();
			} else {
				triStateMergeAdapter.setEmpty();
			}
		} else {
			// Branches are checked in order and the first match wins, so a loader type that is
			// also an instance of an earlier-checked class is handled there.
			if (optionalLoader instanceof ArtistTracksLoader) {
				if (offlineModeEnabled) {
					listAdapter.replaceValues(downloadManager
							.getDownloadedEntities(result.data));
				} else {
					listAdapter.replaceValues(result.data);
				}
				triStateMergeAdapter.setLoaded(result.stage);
			} else if (optionalLoader instanceof MyChartsLoader) {
				listAdapter.replaceValues(result.data);
				triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
			} else if (optionalLoader instanceof UserChartsLoader) {
				listAdapter.replaceValues(result.data);
				triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
				// Another user's charts fall back to the empty view when the result holds no
				// tracks.
				if (result.isEmptyResult()) {
					triStateMergeAdapter.setEmpty();
				}
			} else if (optionalLoader instanceof HistoryLoader) {
				listAdapter.replaceValues(result.data);
				triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
			} else if (optionalLoader instanceof UserHistoryLoader) {
				// ResponseType picks the view: 1 shows the list, 2 the error view, 3 or anything
				// else the empty view; the data is replaced in every case.
				if (ResponseType == 1) {
					listAdapter.replaceValues(result.data);
					triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
				} else if (ResponseType == 2) {
					listAdapter.replaceValues(result.data);
					triStateMergeAdapter.setError();
				} else if (ResponseType == 3) {
					listAdapter.replaceValues(result.data);
					triStateMergeAdapter.setEmpty();
				} else {
					listAdapter.replaceValues(result.data);
					triStateMergeAdapter.setEmpty();
				}
				// Reset so a stale value is not applied to the next result.
				ResponseType = 0;
			} else if (optionalLoader instanceof TwoStageTrackListLoader) {
				// Container results clear the filter flags before the data arrives, so every track
				// is shown.
				setFilterState(new FilterState(false, false, false, false));
				listAdapter.replaceValues(result.data);
				triStateMergeAdapter.setLoaded(result.stage);
			} else if (optionalLoader instanceof MyTracksLoader) {

				// Connectivity is checked on a background thread; the updates are posted back to
				// the UI thread in order, so setLoaded runs after the list is replaced.
				final Activity activity = getActivity();
				Thread t = new Thread() {
					public void run() {
						// Prepares a Looper on this thread so code called here that needs one does
						// not fail.
						Looper.prepare();
						if (offlineModeEnabled || !connectivity.isOnline()) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									listAdapter
											.replaceValues(downloadManager
													.getDownloadedEntities(result.data));
								}
							});
						} else {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									listAdapter.replaceValues(result.data);
								}
							});
						}

						activity.runOnUiThread(new Runnable() {
							public void run() {
								triStateMergeAdapter.setLoaded(result.stage);
							}
						});
					}
				};

				t.start();
			} else if (optionalLoader instanceof MyFavTracksLoader) {
				// Favourites are cut down to downloaded tracks when offline mode is on or the
				// device is not online.
				if (offlineModeEnabled || !connectivity.isOnline()) {
					listAdapter.replaceValues(downloadManager
							.getDownloadedEntities(result.data));
				} else {
					listAdapter.replaceValues(result.data);
				}
				triStateMergeAdapter.setLoaded(result.stage);
			} else if (optionalLoader instanceof UserFavTracksLoader) {
				listAdapter.replaceValues(result.data);
				triStateMergeAdapter.setLoaded(result.stage);
			} else if (optionalLoader instanceof ArtistChartsLoader) {
				listAdapter.replaceValues(result.data);
				triStateMergeAdapter.setLoaded(result.stage);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<TwoStageListLoaderResult<Track>> optionalLoader) {
	}

	@Subscribe
	public void playlistUpdated(PlaylistUpdatedEvent event) {
		// Objects.equal is null-safe; the equal but newer playlist instance replaces the stored
		// one, so later plays use its updated contents.
		if (Objects.equal(tracksContainer, event.playlist)) {
			tracksContainer = event.playlist;
		}
	}

	@Subscribe
	public void offlineModeChanged(OfflineModeChangedEvent event) {
		// Only stores the flag; already shown lists change on the next load.
		offlineModeEnabled = event.active;
	}

	@Subscribe
	public void myMusicUpdated(MyMusicUpdatedEvent event) {
		if (tracksContainer instanceof Playlist) {
			Playlist playlist = (Playlist) tracksContainer;
			if (event.playlists.contains(playlist)) {
			}
		}

	}

	@Subscribe
	public void importFinished(ImportFinishedEvent event) {
		// restartLoader drops the current loader 0 and calls onCreateLoader again, so the imported
		// tracks are loaded.
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.restartLoader(0, null, this);
	}

	/**
	 * Plays the shown tracks from the given index, skipping rows titled as placeholders, and opens
	 * the player; nothing happens if the player service is not bound.
	 */
	private void addToCurrentPlaylist(int currentTrackPosition) {
		MelratixBaseActivity2 activity = getMelratixBaseActivity();
		if (activity.isPlayerControllerBound()) {
			Vector<Track> theTracks = new Vector<Track>();

			theTracks.clear();
			// skip placeholder rows
			for (Track t : listAdapter.getAllEntities()) {

				// Placeholder rows are skipped, but currentTrackPosition is passed through
				// unchanged.
				if (t.getTitle().equals("PlayHistoryPlaceholder")) {
				} else if (t.getTitle().equals("ChartsPlaceholder")) {
				} else {
					theTracks.add(t);
				}

			}

			ImmutableList<Track> ImmutableTracks = ImmutableList
					.copyOf(theTracks);

			PlayerController playerController = activity.getPlayerController();
			// The whole list is handed to the player with the container, so playback can continue
			// past the tapped track.
			playerController.playTracks(ImmutableTracks, tracksContainer,
					currentTrackPosition);
			PlayerFragment.showPlayer(activity);
		}
	}
}
