/*
 * Shows a profile dashboard: a row of shortcut icons that open the profile's message board,
 * settings, favourites, playlists, play history, charts and friends, with count badges on them.
 * onCreate settles which profile is shown and adds a profile header child fragment. onStart
 * inflates the icon layout, wires the clicks, builds the merge list adapter and starts a
 * background thread. That thread calls updateProfileSummary, which fetches the counts from the API
 * and posts a runnable that stores them in the String count fields. The thread then posts a second
 * runnable that reads those fields and attaches the badges. Both runnables run on the UI thread,
 * in the order they were posted.
 */
package de.melratix.androidapp.view.fragment;

import Permissions.PermissionPolicy;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import caching.CachedTrackData;

import com.google.common.collect.ImmutableList;
import com.readystatesoftware.viewbadger.BadgeView;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixDragSortListFragment;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.exceptions.ApiException;
import domain.models.Artist;
import domain.models.Fan;

import java.util.Random;

import javax.inject.Inject;

import online.Connectivity;

/**
 * Dashboard of a profile with shortcuts to its sections and badges
 * showing the profile's counts.
 */
public class DashboardFragment extends MelratixDragSortListFragment {

    /**
     * Profile this dashboard shows; passed to every launcher click and to the header fragment. It
     * is never null after onCreate.
     */
    private CurrentProfile currentProfile;
    /**
     * Icon views from the inflated dashboard layout, reassigned on each onStart; the badge
     * runnables anchor their badges to them.
     */
    public ImageView dash_mb;
    public ImageView dash_settings;
    public ImageView dash_fav_art;
    public ImageView dash_fav_songs;
    public ImageView dash_play_hist;
    public ImageView dash_fav_alb;
    public ImageView dash_playlists;
    public ImageView dash_charts;
    public ImageView dash_friends;
    /**
     * Assigned only when the shown profile is the logged-in user's.
     */
    public LinearLayout lindash_mb, lindash_settings;
    /**
     * Raw count strings from the profile summary, in the order setProfileSummary reads them. They
     * are null until the first summary runnable runs, and tryParse maps null to 0.
     */
    String MessageCount;
    String FriendCount;
    String PlaylistCount;
    String FavArtistsCount;
    String FavAlbumsCount;
    String FavTracksCount;

    public static Artist artist;

    private static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * This and the next two managers are handed to the list adapter built in onStart.
     */
    @Inject
    DownloadManager downloadManager;

    @Inject
    CachedTrackData cachedTrackData;

    @Inject
    FavoritesManager favoritesManager;

    /**
     * Supplies the username for the summary request when the logged-in user's own profile is
     * shown.
     */
    @Inject
    AuthenticationManager authenticationManager;

    @Inject
    Connectivity connectivity;

    @Inject
    PlayerStateMachine sm;

    @Inject
    DefaultMyMusicManager musicManager;

    /**
     * Source of the profile summary read in tryGetProfileSummary.
     */
    @Inject
    MelratixApi api;

    @Inject
    PermissionPolicy permissions;

    @Inject
    Random random;

    /**
     * The list adapter.
     */
    private EntityAdapter<Fan> listAdapter;

    /**
     * The mode of this fragment.
     */
    private TrackListMode mode;

    /**
     * Possible track list modes.
     */
    public enum TrackListMode {
        Container,
        MyTracks,
        Charts,
        ArtistCharts,
        Artist,
        /**
         * The only mode this fragment sets, in onCreate.
         */
        Fan
    }

    /**
     * Needs onCreate to have set mode first; with mode Fan this yields "DashboardFragment-Fan".
     */
    @Override
    protected String getAnalyticsName() {
        return String.format("%s-%s", getClass().getSimpleName(), mode.toString());
    }

    /**
     * Reads the optional title and profile arguments and makes sure exactly one header child
     * fragment exists.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either argument may be missing. The title is applied only when present, and the profile
        // only when its key exists.
        if (getArguments() != null) {
            final String title = getArguments().getString("TitleParam");
            if (title != null) {
                getActivity().setTitle(title);
            }
            if (getArguments().containsKey("CurrentProfileParam")) {
                currentProfile = (CurrentProfile) getArguments().getSerializable("CurrentProfileParam");
            }
        }
        // With no profile argument the dashboard falls back to the logged-in user's own profile,
        // which selects the dashboard layout and the message badge in onStart.
        if(currentProfile == null){
            currentProfile = new CurrentProfile();
            currentProfile.isLoggedInUser = true;
        }
        // Fixed here, so the analytics name always ends in Fan.
        mode = TrackListMode.Fan;
        // The header fragment gets the same profile plus a selection index of 0.
        final Bundle headerBundle = new Bundle(1);
        headerBundle.putSerializable("CurrentProfileParam", currentProfile);
        headerBundle.putInt("SelectedParam", 0);

        // The child fragment manager restores its fragments when the activity is recreated. The
        // tag lookup keeps a second header from being added on top of the restored one.
        if (getChildFragmentManager().findFragmentByTag("header") == null) {
            final Fragment headerFragment = Fragment.instantiate(getActivity(), ProfilesHeaderFragment.class.getName(), headerBundle);
            getChildFragmentManager().beginTransaction().add(headerFragment, "header").commit();
        }
    }

    /**
     * Matches the bus.register in onStart, so the adapter receives bus events only between onStart
     * and onStop.
     */
    @Override
    public void onStop() {
        bus.unregister(listAdapter);
        super.onStop();
    }

    /**
     * Rebuilds the whole list on each start: the header, the state views, the icon layout with its
     * click handlers, and a fresh list adapter registered on the bus. It also starts a new summary
     * thread each time.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The builder gets a header, four state views and a base view before build() is called
        // below.
        TriStateMergeAdapter.Builder adapterBuilder = TriStateMergeAdapter.builder();
        final Activity activity = getActivity();

        // Get header from ProfilesHeaderFragment
        final Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        // The header is left out if the child fragment is not found.
        if (headerFragment != null) {
            adapterBuilder.header(headerFragment.getView());
        }

        // Add the other views
        LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);

        // The error, loading, empty and importing views use the light-themed local inflater, not
        // the activity inflater used for the dashboard layouts.
        adapterBuilder.errorView(inflater.inflate(R.layout.error, null));
        adapterBuilder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
        adapterBuilder.emptyView(inflater.inflate(R.layout.empty, null));
        adapterBuilder.importingView(inflater.inflate(R.layout.importing, null));

        final View headerView;
        // The logged-in user's own profile gets the dashboard layout with a message board and
        // settings row. Any other profile gets dashboard2, which these two icons are not read
        // from.
        if (currentProfile.isLoggedInUser) {
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.dashboard, null);
            lindash_mb = (LinearLayout) headerView.findViewById(R.id.lindash_mb);
            lindash_settings = (LinearLayout) headerView.findViewById(R.id.lindash_settings);
            dash_mb = (ImageView) headerView.findViewById(R.id.circular_image_view_dash_mb);
            // Message board for the shown profile; settings below takes no profile.
            dash_mb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EntityViewLauncher.viewMessageBoard(getMelratixBaseActivity(), currentProfile);
                }
            });

            dash_settings = (ImageView) headerView.findViewById(R.id.circular_image_view_dash_settings);
            dash_settings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EntityViewLauncher.viewSettings(getMelratixBaseActivity());
                }
            });
        }
        else {
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.dashboard2, null);
        }
        // The icons from here on are looked up in either layout, so both layouts must contain
        // these ids or the listener calls fail.
        dash_fav_art = (ImageView) headerView.findViewById(R.id.circular_image_view_dash_fav_art);
        dash_fav_art.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EntityViewLauncher.viewFavouriteArtists(getMelratixBaseActivity(), currentProfile);
            }
        });

        dash_fav_alb = (ImageView) headerView.findViewById(R.id.circular_image_view_dash_fav_alb);
        dash_fav_alb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EntityViewLauncher.viewFavouriteAlbums(getMelratixBaseActivity(), currentProfile);
            }
        });

        dash_fav_songs = (ImageView) headerView.findViewById(R.id.circular_image_view_dash_fav_songs);
        dash_fav_songs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EntityViewLauncher.viewFavouriteSongs(getMelratixBaseActivity(), currentProfile);
            }
        });

        dash_playlists = (ImageView) headerView.findViewById(R.id.circular_image_view_dash_playlists);
        dash_playlists.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EntityViewLauncher.viewPlaylists(getMelratixBaseActivity(), currentProfile);
            }
        });

        dash_play_hist = (ImageView) headerView.findViewById(R.id.circular_image_view_dash_play_hist);
        dash_play_hist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EntityViewLauncher.viewPlayHistory(getMelratixBaseActivity(), currentProfile);
            }
        });

        dash_charts = (ImageView) headerView.findViewById(R.id.circular_image_view_dash_chart);
        dash_charts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EntityViewLauncher.viewMyCharts(getMelratixBaseActivity(), currentProfile);
            }
        });

        dash_friends = (ImageView) headerView.findViewById(R.id.circular_image_view_dash_friends);
        dash_friends.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EntityViewLauncher.viewFriends(getMelratixBaseActivity(), currentProfile);
            }
        });

        // Two threads follow; the only difference is that this one also handles the message badge.
        if (currentProfile.isLoggedInUser) {
            // The summary request runs off the UI thread. The count fields are written and read
            // only on the UI thread, in runnables posted back with runOnUiThread.
            Thread t = new Thread() {
                // This thread posts twice: updateProfileSummary posts the count update, then this
                // method posts the badge runnable. Both go to the UI thread's queue from the same
                // thread, so the badges read the already stored counts.
                public void run() {
                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                    // Blocks this background thread for the API call.
                    updateProfileSummary();
                    // A detached fragment has no activity here, and then no badges are posted.
                    final Activity hostActivity = getActivity();
                    if (hostActivity != null) {
                        hostActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Example: "5" parses to 5 and shows a badge reading 5. "0", null,
                                // "-2" or "abc" all give 0 or less, so the else branch runs.
                                if (tryParse(MessageCount) > 0){
                                    // Each branch rechecks the activity because the fragment may
                                    // detach between posting and running. Returning here also
                                    // skips every badge after this one.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView badge = new BadgeView(getActivity(), dash_mb);
                                    badge.setBadgeBackgroundColor(getResources().getColor(R.color.melratix_blue));
                                    badge.setText(MessageCount);
                                    badge.setTextSize(11);
                                    badge.setBadgeMargin(1,1);
                                    badge.show();
                                }
                                else{
                                    // When the count is not positive, the message badge is still
                                    // created and shown with the raw text, then hidden by the
                                    // visibility call below.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView badge = new BadgeView(getActivity(), dash_mb);
                                    badge.setBadgeBackgroundColor(getResources().getColor(R.color.melratix_blue));
                                    badge.setText(MessageCount);
                                    badge.setTextSize(11);
                                    badge.setBadgeMargin(1,1);
                                    badge.show();
                                    badge.setVisibility(View.INVISIBLE);
                                }
                                // Every other count badge is attached only when its count parses
                                // above zero.
                                if (tryParse(FriendCount) > 0){
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView friendBadge = new BadgeView(getActivity(), dash_friends);
                                    // Uses the position constant 3 and a negative margin, unlike
                                    // the message badge, which keeps its default position.
                                    friendBadge.setBadgePosition(3);
                                    friendBadge.setBadgeBackgroundColor(Color.GRAY);
                                    friendBadge.setText(FriendCount);
                                    friendBadge.setTextSize(11);
                                    friendBadge.setBadgeMargin(-1,-1);
                                    friendBadge.show();
                                }
                                if (tryParse(PlaylistCount) > 0){
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView playlistBadge = new BadgeView(getActivity(), dash_playlists);
                                    playlistBadge.setBadgePosition(3);
                                    playlistBadge.setBadgeBackgroundColor(Color.GRAY);
                                    playlistBadge.setText(PlaylistCount);
                                    playlistBadge.setTextSize(11);
                                    playlistBadge.setBadgeMargin(-1,-1);
                                    playlistBadge.show();
                                }
                                if (tryParse(FavArtistsCount) > 0){
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView favArtistBadge = new BadgeView(getActivity(), dash_fav_art);
                                    favArtistBadge.setBadgePosition(3);
                                    favArtistBadge.setBadgeBackgroundColor(Color.GRAY);
                                    favArtistBadge.setText(FavArtistsCount);
                                    favArtistBadge.setTextSize(11);
                                    favArtistBadge.setBadgeMargin(-1,-1);
                                    favArtistBadge.show();
                                }
                                if (tryParse(FavAlbumsCount) > 0){
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView favAlbumBadge = new BadgeView(getActivity(), dash_fav_alb);
                                    favAlbumBadge.setBadgePosition(3);
                                    favAlbumBadge.setBadgeBackgroundColor(Color.GRAY);
                                    favAlbumBadge.setText(FavAlbumsCount);
                                    favAlbumBadge.setTextSize(11);
                                    favAlbumBadge.setBadgeMargin(-1,-1);
                                    favAlbumBadge.show();
                                }
                                if (tryParse(FavTracksCount) > 0) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView favTracksBadge = new BadgeView(getActivity(), dash_fav_songs);
                                    favTracksBadge.setBadgePosition(3);
                                    favTracksBadge.setBadgeBackgroundColor(Color.GRAY);
                                    favTracksBadge.setText(FavTracksCount);
                                    favTracksBadge.setTextSize(11);
                                    favTracksBadge.setBadgeMargin(-1, -1);
                                    favTracksBadge.show();
                                }
                            }
                        });
                    }
                }
            };

            // The thread is not kept, joined or interrupted, so it can finish after onStop.
            t.start();
        }
        else{
            // Profiles other than the logged-in user's get no message badge, since dash_mb is only
            // assigned for them.
            Thread t = new Thread() {
                public void run() {
                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                    updateProfileSummary();
                    final Activity hostActivity = getActivity();
                    if (hostActivity != null) {
                        hostActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Same checks and badge settings as the logged-in branch, starting
                                // from the friend count.
                                if (tryParse(FriendCount) > 0){
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView friendBadge = new BadgeView(getActivity(), dash_friends);
                                    friendBadge.setBadgePosition(3);
                                    friendBadge.setBadgeBackgroundColor(Color.GRAY);
                                    friendBadge.setText(FriendCount);
                                    friendBadge.setTextSize(11);
                                    friendBadge.setBadgeMargin(-1,-1);
                                    friendBadge.show();
                                }
                                if (tryParse(PlaylistCount) > 0){
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView playlistBadge = new BadgeView(getActivity(), dash_playlists);
                                    playlistBadge.setBadgePosition(3);
                                    playlistBadge.setBadgeBackgroundColor(Color.GRAY);
                                    playlistBadge.setText(PlaylistCount);
                                    playlistBadge.setTextSize(11);
                                    playlistBadge.setBadgeMargin(-1,-1);
                                    playlistBadge.show();
                                }
                                if (tryParse(FavArtistsCount) > 0){
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView favArtistBadge = new BadgeView(getActivity(), dash_fav_art);
                                    favArtistBadge.setBadgePosition(3);
                                    favArtistBadge.setBadgeBackgroundColor(Color.GRAY);
                                    favArtistBadge.setText(FavArtistsCount);
                                    favArtistBadge.setTextSize(11);
                                    favArtistBadge.setBadgeMargin(-1,-1);
                                    favArtistBadge.show();
                                }
                                if (tryParse(FavAlbumsCount) > 0){
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView favAlbumBadge = new BadgeView(getActivity(), dash_fav_alb);
                                    favAlbumBadge.setBadgePosition(3);
                                    favAlbumBadge.setBadgeBackgroundColor(Color.GRAY);
                                    favAlbumBadge.setText(FavAlbumsCount);
                                    favAlbumBadge.setTextSize(11);
                                    favAlbumBadge.setBadgeMargin(-1,-1);
                                    favAlbumBadge.show();
                                }
                                if (tryParse(FavTracksCount) > 0) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    BadgeView favTracksBadge = new BadgeView(getActivity(), dash_fav_songs);
                                    favTracksBadge.setBadgePosition(3);
                                    favTracksBadge.setBadgeBackgroundColor(Color.GRAY);
                                    favTracksBadge.setText(FavTracksCount);
                                    favTracksBadge.setTextSize(11);
                                    favTracksBadge.setBadgeMargin(-1, -1);
                                    favTracksBadge.show();
                                }
                            }
                        });
                    }
                }
            };

            t.start();
        }

        // The icon layout is passed as the base view of the merge adapter.
        adapterBuilder.baseView(headerView);


        // Fan rows use the shared fan display strategy and the light-themed inflater.
        final EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
        // A new adapter is created on every onStart, so the instance registered with the bus is
        // the one onStop unregisters.
        listAdapter = new EntityAdapter.Builder<Fan>(activity, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
        listAdapter.setDividerVisible(false);

        // The builder is built only after all views have been added.
        final TriStateMergeAdapter triStateMergeAdapter = adapterBuilder.build();
        triStateMergeAdapter.setBase();
        setListAdapter(triStateMergeAdapter);
        // Registered after the list adapter field is assigned, so onStop unregisters this same
        // instance.
        bus.register(listAdapter);

        triStateMergeAdapter.setBase();
    }


    /*
    Loads the profile counts; called from a background thread.
     */
    public void updateProfileSummary() {
        // Counts are reset to "0" before each result is applied. A failed call or a null summary
        // then shows no badges instead of values left from an earlier run.
        ImmutableList<String> fetched = null;
        // Only ApiException is caught; it leaves fetched null, so only the zero reset is applied.
        try {
            fetched = tryGetProfileSummary();
        } catch (final ApiException e) {
            // Do nothing
        }
        // A final copy, because the anonymous runnable can capture only final locals.
        final ImmutableList<String> counts = fetched;
        final Activity activity = getActivity();
        // With no activity nothing is posted, and the count fields keep their earlier values.
        if (activity == null) {
            return;
        }
        // Counts are written on the UI thread, where the badge runnable later reads them.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The reset comes first, so a shorter list of three entries leaves the three
                // favourite counts at "0".
                setInitialProfileSummary();
                if (counts != null) {
                    setProfileSummary(counts);
                }
            }
        });
    }

    /**
     * Sets all six counts to "0"; tryParse turns each into 0, so no count badges are shown.
     */
    private void setInitialProfileSummary() {
        MessageCount = "0";
        FriendCount = "0";
        PlaylistCount = "0";
        FavArtistsCount = "0";
        FavAlbumsCount = "0";
        FavTracksCount = "0";
    }

    /**
     * Picks the username to query: the authenticated user's for their own profile, or the viewed
     * fan's otherwise.
     */
    private ImmutableList<String> tryGetProfileSummary() throws ApiException {
        final ImmutableList<String> profileSummary;

        // Throws before any request when the user's own profile is asked for with no logged-in
        // user.
        if (currentProfile.isLoggedInUser) {
            if (authenticationManager.getUser() == null) {
                throw new AuthenticationManager.UserNotLoggedInException();
            }

            // getUser() is called a second time here after the null check above.
            profileSummary = api.getProfileSummary(authenticationManager.getUser().getUsername());
        } else {
            // Requires profileOfFan to be set on any profile that is not the logged-in user's.
            profileSummary = api.getProfileSummary(currentProfile.profileOfFan.getFanUsername());
        }

        return profileSummary;
    }

    /**
     * Reads by position: 0 messages, 1 friends, 2 playlists, and when present 3 favourite artists,
     * 4 favourite albums, 5 favourite tracks.
     */
    private void setProfileSummary(final ImmutableList<String> counts) {
        MessageCount = counts.get(0);
        FriendCount = counts.get(1);
        PlaylistCount = counts.get(2);
        // The list needs at least three entries. Once there are more than three, all six indexes
        // are read, so a list of four or five throws IndexOutOfBoundsException.
        if (counts.size() > 3) {
            FavArtistsCount = counts.get(3);
            FavAlbumsCount = counts.get(4);
            FavTracksCount = counts.get(5);
        }
    }

    /**
     * Lenient parse for the badge checks: "12" gives 12 and "-3" gives -3.
     */
    public static Integer tryParse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // Integer.parseInt throws NumberFormatException for null and for text that is not a
            // number, such as "" or "1.5", so all of these count as 0.
            return 0;
        }
    }
}
