/*
 * Shows a list of fans, either of an artist or of a profile's friends, inside a merge adapter that
 * switches between loading, error, empty, importing and loaded views. onCreate reads the mode,
 * container, artist and saved filter state from the arguments and adds the header child fragment.
 * onStart builds the views and both adapters and registers the list adapter on the bus, and onStop
 * unregisters it. onResume starts loader 0, whose results onLoadFinished pushes into the adapters.
 * Tapping a fan opens a dashboard for that fan's profile in place of this fragment.
 */
package de.melratix.androidapp.view.fragment;

import Permissions.PermissionPolicy;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import caching.CachedTrackData;

import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.ArtistFansLoader;
import de.melratix.androidapp.view.loading.FriendsFriendsLoader;
import de.melratix.androidapp.view.loading.FriendsLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Artist;
import domain.models.Fan;
import domain.models.Track;
import domain.models.TracksContainer;

import events.OfflineModeChangedEvent;

import java.util.Random;

import javax.inject.Inject;

import online.Connectivity;

/**
 * A fragment showing a list of fans of an artist or friends of a profile
 */
public class FanListFragment extends MelratixListFragment implements
		LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Fan>>, AdapterView.OnItemLongClickListener, MyMusicPageFragment {
	private static final String TAG = FanListFragment.class.getSimpleName();
	/**
	 * Static, so every instance shares it; onCreate overwrites it whenever ArtistParam is present,
	 * and onCreateLoader falls back to it only when this fragment has no ArtistParam.
	 */
	public static Artist artist = null;
	/**
	 * Of these constants, the shown code branches only on Friend, Artist, Container and MyTracks;
	 * every non-Friend mode loads artist fans in onCreateLoader.
	 */
	public enum TrackListMode {
		Container, MyTracks, Charts, ArtistCharts,
		/**
		 * This fragment shows the fans of the artist that it is given in intent params
		 */
		Artist, Fan,
		/**
		 * This fragment shows the friends of the current profile
		 */
		Friend;
	}

	/**
	 * Final, so restoring the state updates it in place with copyFrom. It is saved in
	 * onSaveInstanceState, read back in onCreate, and applied to the adapter filter in onStart.
	 */
	private final FilterState filterState = new FilterState(false, false, false, false);
	/**
	 * Set only in Container mode; in other modes it stays null when handed to the adapter builder.
	 */
	private TracksContainer tracksContainer;
	/**
	 * Read from ModeParam in onCreate; getAnalyticsName calls toString on it, so it must be set
	 * before that runs.
	 */
	private TrackListMode mode;
	/**
	 * Rebuilt on every onStart together with triStateMergeAdapter; onResume and onCreateLoader use
	 * both, so they rely on onStart having run first.
	 */
	private EntityAdapter<Fan> listAdapter;
	/**
	 * Written by offlineModeChanged from each OfflineModeChangedEvent.
	 */
	private boolean offlineModeEnabled;
	private TriStateMergeAdapter triStateMergeAdapter;

	/**
	 * Passed to the list adapter and to every loader created in onCreateLoader.
	 */
	@Inject
	CachedTrackData cachedTrackData;
	@Inject
	DefaultMyMusicManager musicManager;
	@Inject
	FavoritesManager favoritesManager;
	@Inject
	DownloadManager downloadManager;
	@Inject
	AuthenticationManager authenticationManager;
	@Inject
	PlayerStateMachine sm;
	@Inject
	PermissionPolicy permissions;
	@Inject
	Random random;

	@Inject
	Connectivity connectivity;

	@Override
	protected String getAnalyticsName() {
		// Gives names such as "FanListFragment-Friend".
		return String.format("%s-%s", getClass().getSimpleName(), mode.toString());
	}

	private FilterState getStoredFilterState() {
		
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		FilterState tempState = getStoredFilterState();
		if (tempState != null) {
			filterState.copyFrom(tempState);
		}
		// While a MyTracks import runs, only the importing view is shown and no loader starts;
		// importFinished restarts loader 0 once the import ends.
		if (mode == TrackListMode.MyTracks && musicManager.isImporting()) {
			triStateMergeAdapter.setImporting();
		} else {
			triStateMergeAdapter.setLoading();
			// initLoader reuses an existing loader 0 and hands back its last result;
			// onCreateLoader is called only when no such loader exists.
			getLoaderManager().initLoader(0, null, this);
		}
		// Tracks could have been changed, so its data needs to be refreshed.
		listAdapter.refreshStatuses();
		
		// The activity title changes only when TitleParam is given; otherwise the current title
		// stays.
		if(getArguments() != null && getArguments().getString("TitleParam") != null) {
			getActivity().setTitle(getArguments().getString("TitleParam"));
		}
	}

	@Override
	public void onStop() {
		// Matches the register call in onStart, so the adapter receives bus events only between
		// onStart and onStop.
		bus.unregister(listAdapter);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		final TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
		final Activity activity = getActivity();
		// The header exists only if onCreate added it under the tag "header"; without it the list
		// has no header view.
		final Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
		if (headerFragment != null) {
			builder.header(headerFragment.getView());
		}
		LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
		
		View errorView = inflater.inflate(R.layout.friends_error, null);
		// When another fan's profile is shown, the error text names that fan; otherwise the
		// layout's own text stays.
		if(currentProfile.profileOfFan != null)
		{
			TextView errorText = (TextView) errorView.findViewById(R.id.tv_bg_desc);
			errorText.setText(currentProfile.profileOfFan.getFanUsername() + " has restricted access to this section");
		}
		builder.errorView(errorView);
		
		// The first-stage loading view is the inflated loading layout, and the second-stage one is
		// a progress row built later from the list view.
		builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
		View emptyView = inflater.inflate(R.layout.friends_empty, null);
		TextView emptyText = (TextView) emptyView.findViewById(R.id.tv_bg_desc);
		if(currentProfile.profileOfFan != null)
		{
			emptyText.setText(currentProfile.profileOfFan.getFanUsername() + " friends will be displayed here");
		}
		else
		{
			emptyText.setText("Your friends will be displayed here");
		}
		builder.emptyView(emptyView);
		builder.importingView(inflater.inflate(R.layout.importing, null));
		EntityAdapter.EntityDisplayStrategy<Fan> f = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
		// A new adapter is built on each start, so values from before onStop are only restored
		// when loading finishes again.
		listAdapter = new EntityAdapter.Builder<Fan>(activity, f, inflater).tracksContainer(tracksContainer)
				.downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
		listAdapter.setDividerVisible(false);
		if (mode == TrackListMode.MyTracks) {
			listAdapter.setSortMode(EntityAdapter.SortMode.ALPHABETIC);
		}
		builder.listAdapter(listAdapter);
		builder.loadingView(ViewUtils.createProgressEntityRow(activity, inflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second);
		triStateMergeAdapter = builder.build();
		setListAdapter(triStateMergeAdapter);
		// Filter flags are applied only when at least one is set, so a fresh filter state leaves
		// the adapter filter untouched.
		if (!filterState.isEmpty()) {
			listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled,
					filterState.cachedEnabled);
		}
		// Keeps row children from taking focus, so item clicks and long clicks reach the list.
		listView.setItemsCanFocus(false);
		bus.register(listAdapter);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same "filterState" key that onCreate reads from the saved state.
		outState.putSerializable("filterState", filterState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// ModeParam must be present; without it mode is null and later mode checks and
		// getAnalyticsName break.
		mode = (TrackListMode) args.getSerializable("ModeParam");
		// The header is added only on first creation, with these same arguments plus
		// SelectedParam; after re-creation the child fragment manager already holds it.
		if (savedInstanceState == null && args.containsKey("HeaderParam")) {
			args.putInt("SelectedParam", 4);
			Fragment headerFragment = Fragment.instantiate(getActivity(), args.getString("HeaderParam"), args);
			getChildFragmentManager().beginTransaction().add(headerFragment, "header").commit();
		}
		// Artist mode needs ArtistParam and Container mode needs ContainerParam, otherwise
		// creation fails with IllegalArgumentException.
		if (mode == TrackListMode.Artist) {
			if (!args.containsKey("ArtistParam")) {
				throw new IllegalArgumentException("ARTIST_PARAM must be provided in artist mode");
			}
		} else if (mode == TrackListMode.Container) {
			if (!args.containsKey("ContainerParam")) {
				throw new IllegalArgumentException("CONTAINER_PARAM must be provided in container mode");
			}
			tracksContainer = (TracksContainer) args.getSerializable("ContainerParam");
		}

		if (savedInstanceState != null && savedInstanceState.containsKey("filterState")) {
			filterState.copyFrom((FilterState) savedInstanceState.getSerializable("filterState"));
		}
		if(args.containsKey("ArtistParam"))
		{
			artist = (Artist) args.getSerializable("ArtistParam");
		}
		// Runs at the end of onCreate, before onStart and onCreateLoader read currentProfile.
		setCurrentProfile(args);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object entity = parent.getItemAtPosition(position);
		// Only Track items open the entity dialog; for any other item false is returned, so the
		// long click is not consumed.
		Track trackItem = entity instanceof Track ? (Track) entity : null;
		if (trackItem != null) {
			EntityDialogFragment.newInstance(listAdapter.getItem((int) id)).show(getMelratixBaseActivity());
			return true;
		}
		return false;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		CurrentProfile currentProfile = new CurrentProfile();
		
		Fan fan = (Fan) l.getItemAtPosition(position);
		currentProfile.profileOfFan = fan;
		if(authenticationManager.getUser() != null)
		{
			// Usernames are compared case-insensitively, so "Alex" and "alex" mark the logged-in
			// user's own profile. With no logged-in user the click throws
			// UserNotLoggedInException.
			currentProfile.isLoggedInUser = authenticationManager.getUser().getUsername().toLowerCase().equals(fan.getFanUsername().toLowerCase());
		}
		else
		{
			throw new AuthenticationManager.UserNotLoggedInException();
		}
		// The picture URL is built by inserting the fan's username into a fixed path.
		currentProfile.profilePictureURL = "http://www.music-app.example/photos/users/" + fan.getFanUsername() + "/160.jpg?no_placeholders=true";
		Bundle params = new Bundle(7);
		params.putString("TitleParam", "Dashboard");
		params.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
		params.putSerializable("CurrentProfileParam", currentProfile);
		Fragment frag = Fragment.instantiate(getActivity(), DashboardFragment.class.getName(), params);
		// The dashboard replaces this fragment in fragment_container and is put on the back stack,
		// so Back returns to this list.
		getFragmentManager()
			.beginTransaction()
			.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
			.replace(R.id.fragment_container, frag)
			.addToBackStack(frag.getClass().getName()).commit();
	}

	@Override
	public Loader<TwoStageListLoaderResult<Fan>> onCreateLoader(int id, Bundle args) {
		Loader<TwoStageListLoaderResult<Fan>> loader = null;
		// Shows the first-stage loading view before any loader work starts.
		triStateMergeAdapter.setLoading();
		// Friend mode loads the own friend list when the profile belongs to the logged-in user,
		// else that profile's friends; every other mode loads fans of this fragment's ArtistParam.
		if(mode == TrackListMode.Friend)
		{
			SidebarActivity.AppState = 1;
			if (currentProfile.isLoggedInUser) {
				loader = new FriendsLoader(getActivity(), "Own", cachedTrackData);
			} else {
				loader = new FriendsFriendsLoader(getActivity(), currentProfile, cachedTrackData);
			}
		}
		else
		{
			SidebarActivity.AppState = 0;
			Artist fansArtist = getArguments().containsKey("ArtistParam")
					? (Artist) getArguments().getSerializable("ArtistParam") : artist;
			loader = new ArtistFansLoader(getActivity(), fansArtist, cachedTrackData);
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<TwoStageListLoaderResult<Fan>> optionalLoader, TwoStageListLoaderResult<Fan> result) {
		// A failed load shows the error view and keeps the old values; a successful one replaces
		// all values and marks result.stage as loaded.
		if(result.isException())
		{
			triStateMergeAdapter.setError();
		}
		else
		{
			listAdapter.replaceValues(result.data);
			triStateMergeAdapter.setLoaded(result.stage);
		}
	}

	@Override
	public void onLoaderReset(Loader<TwoStageListLoaderResult<Fan>> optionalLoader) {

	}

	@Subscribe
	public void offlineModeChanged(OfflineModeChangedEvent event) {
		offlineModeEnabled = event.active;
	}

	@Subscribe
	public void importFinished(ImportFinishedEvent event) {
		// A null event is ignored; otherwise loader 0 is restarted and its old data dropped.
		if (event != null) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}
}
