/*
 * Lists Fan entries loaded by FriendsRequestsLoader2. For an entry without a comment, a click
 * opens a dialog to accept or reject the friend request, or to view the sender's profile. onCreate
 * reads the mode, header, artist and container arguments. onStart builds the EntityAdapter and
 * wraps it in a TriStateMergeAdapter with error, loading, empty and importing views. onResume then
 * starts loader 0, and onLoadFinished feeds each result back into those two adapters. Both
 * adapters are created in onStart and used by onResume and the loader callbacks, so onStart must
 * run first. The list adapter is on the event bus only between onStart and onStop.
 */
package de.melratix.androidapp.view.fragment;

import Permissions.PermissionPolicy;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import caching.CachedTrackData;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.ImportFinishedEvent;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.FriendsRequestsLoader2;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.exceptions.ApiException;
import domain.models.Artist;
import domain.models.Fan;
import domain.models.Track;
import domain.models.TracksContainer;

import events.OfflineModeChangedEvent;

import java.util.Random;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

public class MessageBoardFragment extends MelratixListFragment implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Fan>>, AdapterView.OnItemLongClickListener,
		MyMusicPageFragment {

	private static final String TAG = MessageBoardFragment.class.getSimpleName();

	/**
	 * Of these modes, only MyTracks, Artist and Container change behaviour in this class; the mode
	 * also forms the analytics name.
	 */
	public static enum TrackListMode {
		Container, MyTracks, Charts, ArtistCharts, Artist,Fan,Friend,Request
	}

	@Inject
	PermissionPolicy permissions;
	@Inject
	DownloadManager downloadManager;
	@Inject
	PlayerStateMachine sm;
	@Inject
	FavoritesManager favoritesManager;
	@Inject
	DefaultMyMusicManager musicManager;
	@Inject
	Connectivity connectivity;
	@Inject
	CachedTrackData cachedTrackData;
	@Inject
	Random random;
    @Inject
    MelratixApi api;

	private boolean offlineModeEnabled;

	private TrackListMode mode;
	private TriStateMergeAdapter triStateMergeAdapter;
	private TracksContainer tracksContainer;
	private EntityAdapter<Fan> listAdapter;
	/**
	 * Static, so the artist from the most recently created instance with an ArtistParam argument
	 * is seen by every instance and outlives them.
	 */
	public static Artist artist = null;

	/**
	 * Final and updated in place through copyFrom, so the object written to the saved state bundle
	 * is always this one.
	 */
	private final FilterState filterState = new FilterState(false, false, false, false);

	@Override
	protected String getAnalyticsName() {
		// For example, in MyTracks mode this yields "MessageBoardFragment-MyTracks".
		return String.format("%s-%s", getClass().getSimpleName(), mode.toString());
	}

	@Override
	public void onResume() {
		super.onResume();
		SidebarActivity.AppState = 1;

		// A stored filter state, when one is returned, overrides the state restored in onCreate.
		FilterState tempState = getStoredFilterState();
		if (tempState != null) {
			filterState.copyFrom(tempState);
		}

		// While a MyTracks import is running, the loader is not started; importFinished restarts
		// loader 0 when the import ends.
		if (mode == TrackListMode.MyTracks && musicManager.isImporting()) {
			triStateMergeAdapter.setImporting();
		}
		else {
			triStateMergeAdapter.setLoading();
			// initLoader reuses an existing loader 0 and its last result, so coming back to the
			// fragment does not fetch again unless restartLoader is called.
			getLoaderManager().initLoader(0, null, this);
		}

		listAdapter.refreshStatuses();

		// The title changes only when the arguments carry a TitleParam string.
		if(getArguments()!= null &&  getArguments().getString("TitleParam") != null)
		{
			getActivity().setTitle(getArguments().getString("TitleParam"));
		}

	}

	@Override public void onStop() {
		// onStart builds a new adapter and registers it each time, so the current one is
		// unregistered here before the fragment stops.
		bus.unregister(listAdapter);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
        Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
        t.setScreenName("Message Board");
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
        {
            t.enableAdvertisingIdCollection(true);
        }
        t.send(new HitBuilders.ScreenViewBuilder().build());

		TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
		Activity activity = getActivity();

		// The header fragment is added in onCreate under the tag "header"; its view becomes the
		// list header only if that fragment is already present.
		Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
		if (headerFragment != null) {
			builder.header(headerFragment.getView());
		}

		// A themed inflater for MelratixTheme_Light inflates every state view and list row below.
		LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);

		builder.errorView(inflater.inflate(R.layout.error, null));
		// The full loading layout covers the first stage; a progress row added after the list
		// covers the second stage.
		builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
		builder.emptyView(inflater.inflate(R.layout.mb_empty, null));
		builder.importingView(inflater.inflate(R.layout.importing, null));

		EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FRIEND_REQUEST_DISPLAY_STRATEGY;

		listAdapter = new EntityAdapter.Builder<Fan>(activity, displayStrategy, inflater).tracksContainer(tracksContainer)
				.downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
		listAdapter.setDividerVisible(false);

		// Alphabetic sorting applies only in MyTracks mode; other modes keep the adapter's default
		// order.
		if (mode == TrackListMode.MyTracks) {
			listAdapter.setSortMode(EntityAdapter.SortMode.ALPHABETIC);
		}

		builder.listAdapter(listAdapter);
		builder.loadingView(ViewUtils.createProgressEntityRow(activity, inflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second);

		triStateMergeAdapter = builder.build();

		setListAdapter(triStateMergeAdapter);

		// The adapter is rebuilt on every start, so a non-empty filter state is applied to it
		// again here.
		if (!filterState.isEmpty()) {
			listAdapter.getFilter().setFilterFlags(filterState.favoritesEnabled, filterState.downloadsEnabled, filterState.cachedEnabled);
		}

		listView.setItemsCanFocus(false);
		bus.register(listAdapter);

		listView.setOnItemLongClickListener(this);
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("filterState", filterState);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

		// Arguments are used without a null check, so this fragment must be created with an
		// arguments bundle that holds ModeParam.
		mode = (TrackListMode) arguments.getSerializable("ModeParam");

		// On recreation the child fragment manager already holds the "header" fragment, so only
		// one is added. The header gets this same bundle with SelectedParam set to 1.
		if (arguments.containsKey("HeaderParam") && getChildFragmentManager().findFragmentByTag("header") == null) {
			arguments.putInt("SelectedParam", 1);
			Fragment headerFragment = Fragment.instantiate(getActivity(), arguments.getString("HeaderParam"), arguments);
			getChildFragmentManager().beginTransaction().add(headerFragment, "header").commit();
		}

		// Artist mode requires ArtistParam and container mode requires ContainerParam; without
		// them, creation fails with IllegalArgumentException.
		if (mode == TrackListMode.Artist && !arguments.containsKey("ArtistParam")) {
			throw new IllegalArgumentException("ARTIST_PARAM must be provided in artist mode");
		}
		if (mode == TrackListMode.Container) {
			if (!arguments.containsKey("ContainerParam")) {
				throw new IllegalArgumentException("CONTAINER_PARAM must be provided in container mode");
			}
			tracksContainer = (TracksContainer) arguments.getSerializable("ContainerParam");
		}


		if (savedInstanceState != null) {
			// The saved filter state is copied into the final field, not assigned to it.
			if (savedInstanceState.containsKey("filterState")) {
				filterState.copyFrom((FilterState) savedInstanceState.getSerializable("filterState"));
			}
		}


		if(arguments.containsKey("ArtistParam"))
		{
			artist = (Artist) arguments.getSerializable("ArtistParam");
		}

		setCurrentProfile(arguments);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean handled = false;
		// Only Track items are handled. Returning true consumes the long press, so the ordinary
		// click does not fire as well.
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof Track) {
			EntityDialogFragment.newInstance(listAdapter.getItem((int) id)).show(getMelratixBaseActivity());
			handled = true;
		}
		return handled;
	}

	@Override
	public void onListItemClick(final ListView l, View v, final int position, long id) {
		// Only entries whose fan comment is null open the friend request dialog; a click on any
		// other entry does nothing.
		final Fan fan = (Fan) l.getItemAtPosition(position);
		if (fan.getFanComment()==null) {

			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.friend_request);
			dialog.setTitle("Friend Request");

			TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
			tvDescription.setText(fan.getFanUsername()+" has sent you a friend request");

			Button Accept = (Button) dialog.findViewById(R.id.req_accept);
			Button Reject = (Button) dialog.findViewById(R.id.req_reject);
			Button ViewProfile = (Button) dialog.findViewById(R.id.req_view_profile);
			Button Cancel = (Button) dialog.findViewById(R.id.req_cancel);
			Accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    // The API call blocks, so it runs off the UI thread
                    Thread secondThread = new Thread(){
                        @Override
                        public void run() {
                            // Gives the worker thread its own Looper; the API call and the dialog
                            // and navigation calls in the finally block all run on this thread.
                            Looper.prepare();
                            try
                            {
                                // The request id is turned into a string by concatenation; for
                                // example, 42 becomes "42".
                                api.AcceptFriendRequest(fan.getRequest_id()+"");
                            }
                            catch(ApiException e)
                            {
                            }
                            finally {
                                // This runs whether the call succeeded or threw ApiException, so
                                // the dialog closes and the dashboard opens in both cases.
                                dialog.cancel();
                                EntityViewLauncher.viewDashboard(getMelratixBaseActivity(), currentProfile);
                            }
                        }
                    };
                    secondThread.start();


				}
			});
			Reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    Thread secondThread = new Thread(){
                        @Override
                        public void run() {
                            Looper.prepare();
                            try
                            {
                                // Follows the same flow as accept, but rejects or withdraws the
                                // request.
                                api.Reject_Withdraw_FriendRequest(fan.getRequest_id()+"");
                            }
                            catch(ApiException e)
                            {
                            }
                            finally {
                                dialog.cancel();
                                EntityViewLauncher.viewDashboard(getMelratixBaseActivity(), currentProfile);
                            }
                        }
                    };
                    secondThread.start();

				}
			});

			ViewProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Builds a profile for the tapped fan, marked as not the logged-in user, with
					// a picture path built from the username.
					CurrentProfile currentProfile = new CurrentProfile();
					Fan fan = (Fan) l.getItemAtPosition(position);
					currentProfile.profileOfFan = fan;
					currentProfile.isLoggedInUser = false;
					currentProfile.profilePictureURL = "http://media.example/photos/users/"+fan.getFanUsername()+"/160.jpg?no_placeholders=true";
					// The capacity of 7 is only an initial size hint; three entries are put.
					Bundle args = new Bundle(7);
					args.putString("TitleParam", "Dashboard");
					args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
					args.putSerializable("CurrentProfileParam", currentProfile);
					Fragment frag =Fragment.instantiate(getActivity(), DashboardFragment.class.getName(), args);
					// The dashboard replaces this fragment, and the back stack entry is named
					// after the class, so Back returns to this list.
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
							.replace(R.id.fragment_container, frag).addToBackStack(frag.getClass().getName()).commit();
					dialog.cancel();
				}
			});
			Cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});


			dialog.show();


		}
	}

	@Override
	public Loader<TwoStageListLoaderResult<Fan>> onCreateLoader(int id, Bundle args) {
		// The adapter also enters the loading state when a loader is created, so the restart from
		// importFinished shows the loading view.
		triStateMergeAdapter.setLoading();

		return new FriendsRequestsLoader2(getActivity(), "Own",
				cachedTrackData);
	}



	@Override
	public void onLoadFinished(Loader<TwoStageListLoaderResult<Fan>> optionalLoader, TwoStageListLoaderResult<Fan> result) {
		// An exception shows the error view; otherwise the values are replaced and the result's
		// stage tells the merge adapter which loading state has ended.
		if (result.isException()) {
			triStateMergeAdapter.setError();
		}
		else {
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
		if (event != null) {
			// Any non-null import event restarts loader 0 and drops its old result; onCreateLoader
			// then replaces the importing view with the loading view.
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	private FilterState getStoredFilterState() {
		// Returns null, so onResume keeps the filter restored in onCreate.
		return null;
	}
}
