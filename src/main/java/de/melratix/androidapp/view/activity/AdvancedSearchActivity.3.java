package de.melratix.androidapp.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import caching.CachedTrackData;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.DashboardFragment;
import de.melratix.androidapp.view.fragment.MyAlertDialogFragment;
import de.melratix.androidapp.view.fragment.PlayerFragment;
import de.melratix.androidapp.view.fragment.ProfilesHeaderFragment;
import de.melratix.androidapp.view.fragment.base.MelratixListFragment;
import de.melratix.androidapp.view.loading.FriendsSearchLoader;
import de.melratix.androidapp.view.loading.SearchLoaderAlbums;
import de.melratix.androidapp.view.loading.SearchLoaderArtists;
import de.melratix.androidapp.view.loading.SearchLoaderTracks;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Fan;
import domain.models.Track;
import domain.models.TrackToken;
import java.util.Vector;

import javax.inject.Inject;

import main.Main;

public class AdvancedSearchActivity extends MelratixListFragment implements View.OnClickListener {
    private TriStateMergeAdapter triStateMergeAdapter;

    @Inject
    AuthenticationManager authenticationManager;

    @Inject
    CachedTrackData cachedTrackData;

    @Inject
    DownloadManager downloadManager;

    @Inject
    FavoritesManager favoritesManager;


    @Inject
    PlayerStateMachine sm;

    private EntityAdapter<domain.models.Track> listAdapterTrack;
    private EntityAdapter<domain.models.Artist> listAdapterArtist;
    private EntityAdapter<domain.models.Fan> listAdapterFan;
    private EntityAdapter<domain.models.Album> listAdapterAlbum;
    public EditText searchBox;
    private ImageView ivSearchType;
    private ImageView ivSearchTypeArrow;
    private ImageView ivSearchBackArrow;
    private LinearLayout linClearHistory;
    public static Bitmap bmp2;
    /**
     * Selects which history, loader and click behaviour apply: 0 tracks, 1 albums, 2 artists, 3
     * fans. It is static, so every instance shares one value.
     */
    public static int SearchType = 0;
    public static LinearLayout linSearchType;
    public static ListView listResults;
    public static Artist Suggestion = null;
    Vector<String> TrackHistory;
    Vector<String> ArtistHistory;
    Vector<String> FanHistory;
    Vector<String> AlbumHistory;
    SharedPreferences prefs;
    GoogleAnalytics analytics;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
        Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
        tracker.setScreenName("AdvancedSearch");
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
            tracker.enableAdvertisingIdCollection(true);
        }
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        // The view inflated here only supplies an early searchBox reference; onViewCreated rebinds
        // searchBox from the hierarchy that is actually returned below.
        searchBox = (EditText) inflater.inflate(R.layout.advanced_search, container, false).findViewById(R.id.searchbox);

        return inflater.inflate(R.layout.advanced_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bmp2 is static, so each new view replaces the bitmap seen by all instances.
        bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.triangle_white);

        linClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
        ivSearchType = (ImageView) view.findViewById(R.id.ivSearchType);
        ivSearchTypeArrow = (ImageView) view.findViewById(R.id.ivSearchTypeArrow);
        ivSearchBackArrow = (ImageView) view.findViewById(R.id.ivSearchBackArrow);
        linSearchType = (LinearLayout) view.findViewById(R.id.linSearchType);
        listResults = (ListView) view.findViewById(R.id.list);

        // From here on, searchBox refers to the field inside the returned layout, so later reads
        // of its text see what the user typed.
        searchBox = (EditText) view.findViewById(R.id.searchbox);
        // The box is pre-filled with the query shared on MelratixBaseActivity2, so the search text
        // carries over when this screen opens.
        searchBox.setText(MelratixBaseActivity2.Query);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns a drawable that rotates the bitmap by angle degrees around its centre. The pivot
     * uses integer division, so a 15x15 bitmap pivots at (7, 7).
     */
    public Drawable getRotateDrawable(final Bitmap b, final float angle) {
        final Drawable dr = new BitmapDrawable(getResources(), b) {
            @Override
            public void draw(final Canvas canvas) {
                // save and restore keep the rotation from leaking into anything drawn later on the
                // same canvas.
                canvas.save();
                canvas.rotate(angle, b.getWidth() / 2, b.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return dr;
    }

    @Override
    public void onClick(View v) {
        // Only the in-memory history for the current SearchType is cleared. The stored preference
        // strings stay as they are. A SearchType outside 0..3 clears nothing.
        if (v == linClearHistory) {
            if (SearchType == 0) {
                this.TrackHistory.clear();
            } else if (SearchType == 1) {
                this.AlbumHistory.clear();
            } else if (SearchType == 2) {
                this.ArtistHistory.clear();
            } else if (SearchType == 3) {
                this.FanHistory.clear();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // build our tri-state merge adapter
        TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();

        Activity activity = getActivity();
        // Rows are inflated with the light theme whatever theme the host activity uses.
        LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);

        // error view
        builder.errorView(inflater.inflate(R.layout.search_empty, null));

        // first-stage loading view
        builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);

        // empty view
        builder.emptyView(inflater.inflate(R.layout.search_empty, null));

        // importing view
        builder.importingView(inflater.inflate(R.layout.importing, null));

        // init & stage 2 list adapter
        listAdapterTrack = new EntityAdapter.Builder<domain.models.Track>(activity, EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY, inflater)
                .downloadManager(downloadManager)
                .cachedTrackData(cachedTrackData)
                .favoritesManager(favoritesManager)
                .build();
        // Dividers are hidden on the track adapter; the merge adapter's extra rows sit between its
        // items.
        listAdapterTrack.setDividerVisible(false);
        builder.listAdapter(listAdapterTrack);

        // The second-stage progress row is built against listResults, which onViewCreated has
        // already set before onStart runs.
        builder.loadingView(ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading), TwoStageLoaderResult.Stage.Second);

        // build the adapter
        triStateMergeAdapter = builder.build();

        // register to the list
        setListAdapter(triStateMergeAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object tempobj = l.getItemAtPosition(position);
        // header placeholder rows are not clickable
        if (tempobj instanceof Track && ((Track) tempobj).getId() == 999999999l || tempobj instanceof Album && ((Album) tempobj).getTitle().equals("Results Header...") || tempobj instanceof Artist && ((Artist) tempobj).getId() == 999999999l || tempobj instanceof Fan && ((Fan) tempobj).getId() == 999999999l) {

        } else {
            if (SearchType == 0) {
                // Only the first click for a given query text adds it to the history and sends an
                // analytics event. Repeated clicks with the same text do neither.
                if (!this.TrackHistory.contains(searchBox.getText().toString())) {
                    this.TrackHistory.add(searchBox.getText().toString());
                    Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
                    if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
                        tracker.enableAdvertisingIdCollection(true);
                    }
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Search")
                            .setAction("Track Search")
                            .setLabel(searchBox.getText().toString())
                            .build());

                    // History is stored as one semicolon-joined string per type. Saving "a" and
                    // then "b" gives "a;b". The first entry is stored without a separator.
                    if (this.prefs.getString("TrackHistoryString", null) != null) {
                        this.prefs.edit().putString("TrackHistoryString", this.prefs.getString("TrackHistoryString", null) + ";" + searchBox.getText().toString()).apply();
                    } else {
                        this.prefs.edit().putString("TrackHistoryString", searchBox.getText().toString()).apply();
                    }
                }
            } else if (SearchType == 1) {
                if (!this.AlbumHistory.contains(searchBox.getText().toString())) {
                    this.AlbumHistory.add(searchBox.getText().toString());
                    Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
                    if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
                        tracker.enableAdvertisingIdCollection(true);
                    }
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Search")
                            .setAction("Album Search")
                            .setLabel(searchBox.getText().toString())
                            .build());

                    if (this.prefs.getString("AlbumHistoryString", null) != null) {
                        this.prefs.edit().putString("AlbumHistoryString", this.prefs.getString("AlbumHistoryString", null) + ";" + searchBox.getText().toString()).apply();
                    } else {
                        this.prefs.edit().putString("AlbumHistoryString", searchBox.getText().toString()).apply();
                    }
                }
            } else if (SearchType == 2) {
                if (!this.ArtistHistory.contains(searchBox.getText().toString())) {
                    this.ArtistHistory.add(searchBox.getText().toString());
                    Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
                    if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
                        tracker.enableAdvertisingIdCollection(true);
                    }
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Search")
                            .setAction("Artist Search")
                            .setLabel(searchBox.getText().toString())
                            .build());

                    if (this.prefs.getString("ArtistHistoryString", null) != null) {
                        this.prefs.edit().putString("ArtistHistoryString", this.prefs.getString("ArtistHistoryString", null) + ";" + searchBox.getText().toString()).apply();
                    } else {
                        this.prefs.edit().putString("ArtistHistoryString", searchBox.getText().toString()).apply();
                    }
                }
            } else if (SearchType == 3) {
                if (!this.FanHistory.contains(searchBox.getText().toString())) {
                    this.FanHistory.add(searchBox.getText().toString());
                    Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
                    if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
                        tracker.enableAdvertisingIdCollection(true);
                    }
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Search")
                            .setAction("Friend Search")
                            .setLabel(searchBox.getText().toString())
                            .build());

                    if (this.prefs.getString("FanHistoryString", null) != null) {
                        this.prefs.edit().putString("FanHistoryString", this.prefs.getString("FanHistoryString", null) + ";" + searchBox.getText().toString()).apply();
                    } else {
                        this.prefs.edit().putString("FanHistoryString", searchBox.getText().toString()).apply();
                    }
                }
            }
            // The row id is narrowed to int. For albums and artists it is then used as the adapter
            // index.
            tryOnListItemClick(l, position, (int) id);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only after the click has been handled.
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }

    public void tryOnListItemClick(ListView l, int position, int id) {
        if (SearchType == 0) {
            // Playing a search result turns genre radio off first.
            sm.setIsGenreRadioOn(false);
            Object tempobj = l.getItemAtPosition(position);
            // Rows that are not tracks are ignored here.
            if (tempobj instanceof Track) {
                TrackToken trackToken = cachedTrackData.getTrackTokenFor((EntityObject) tempobj);

                // A missing token counts as playable. Only a token that exists and reports not
                // playable shows the license dialog instead of playing.
                if (trackToken != null && !trackToken.isPlayable()) {
                    MyAlertDialogFragment.newInstance(R.string.license_unavailable_title, R.string.license_unavailable).show(getMelratixBaseActivity());
                } else {
                    addToCurrentPlaylist(position);
                }
            }
        } else if (SearchType == 1) {
            EntityViewLauncher.view(getMelratixBaseActivity(), listAdapterAlbum.getItem(id), currentProfile);
        } else if (SearchType == 2) {
            Artist artist = listAdapterArtist.getItem(id);

            // Suggestion names are cut at the first underscore, so "Band_MelratixSuggestion" becomes
            // "Band" and "A_B_MelratixSuggestion" becomes "A". The adapter's artist object itself is
            // changed, so the list keeps the shortened name.
            if (artist.getName().contains("_MelratixSuggestion")) {
                artist.setName(artist.getName().substring(0, artist.getName().indexOf("_")));
            }
            EntityViewLauncher.view(getMelratixBaseActivity(), listAdapterArtist.getItem(id), currentProfile);
        } else if (SearchType == 3) {
            CurrentProfile currentProfile = new CurrentProfile();
            Fan fan = (Fan) l.getItemAtPosition(position);
            currentProfile.profileOfFan = fan;
            // Opening a fan profile requires a logged-in user. Otherwise this throws instead of
            // navigating.
            if (authenticationManager.getUser() == null) {
                throw new AuthenticationManager.UserNotLoggedInException();
            }
            // The own-profile check ignores case: "Foo" and "foo" count as the same user.
            currentProfile.isLoggedInUser = authenticationManager.getUser().getUsername().toLowerCase().equals(fan.getFanUsername().toLowerCase());
            currentProfile.profilePictureURL = "http://www.musicservice.example/photos/users/" + fan.getFanUsername() + "/160.jpg?no_placeholders=true";
            // The 7 is only an initial capacity hint; three entries are stored.
            final Bundle args = new Bundle(7);
            args.putString("TitleParam", "Dashboard");
            args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
            args.putSerializable("CurrentProfileParam", currentProfile);
            final Fragment frag = Fragment.instantiate(getActivity(), DashboardFragment.class.getName(), args);

            // The dashboard replaces the current fragment and goes on the back stack, so Back
            // returns to the search results.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.fragment_container, frag)
                    .addToBackStack(frag.getClass().getName())
                    .commit();
        }
    }

    private void addToCurrentPlaylist(int currentTrackPosition) {
        MelratixBaseActivity2 melratixBaseActivity = getMelratixBaseActivity();
        // If the player controller is not bound, the click does nothing.
        if (melratixBaseActivity.isPlayerControllerBound()) {
            Vector<Track> theTracks = new Vector<Track>();
            theTracks.clear();
            Track track = listAdapterTrack.getItem(currentTrackPosition);
            theTracks.add(track);
            // A one-element list is handed to the player with start index 0, so only the clicked
            // track is queued.
            ImmutableList<Track> ImmutableTracks = ImmutableList.copyOf(theTracks);
            melratixBaseActivity.getPlayerController().playTracks(ImmutableTracks, null, 0);
            PlayerFragment.showPlayer(melratixBaseActivity);
        }
    }

    /**
     * Fan search results. Unlike the other searches, an empty result is not switched to the empty
     * view.
     */
    public class SearchFans implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<domain.models.Fan>> {

        @Override
        public Loader<TwoStageListLoaderResult<domain.models.Fan>> onCreateLoader(int id, Bundle bundle) {

            // The loading state is set before the loader exists, so the list shows progress from
            // the moment a search starts.
            triStateMergeAdapter.setLoading();
            Loader<TwoStageListLoaderResult<domain.models.Fan>> tracksLoader =
                    new FriendsSearchLoader(getActivity(), "Own", cachedTrackData, searchBox.getText() + "");
            return tracksLoader;
        }

        @Override
        public void onLoadFinished(Loader<TwoStageListLoaderResult<domain.models.Fan>> loader,
                                   TwoStageListLoaderResult<domain.models.Fan> result) {
            // On failure only the error state is set. The adapter keeps whatever it showed before.
            if (result.isException()) {
                triStateMergeAdapter.setError();
            } else {
                listAdapterFan.replaceValues(result.data);
                // The second stage is marked loaded before statuses are refreshed, so
                // refreshStatuses works on the new values.
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                listAdapterFan.refreshStatuses();
            }

        }

        /**
         * Nothing is cleared on reset; adapters keep their last results.
         */
        @Override
        public void onLoaderReset(Loader<TwoStageListLoaderResult<domain.models.Fan>> loader) {
        }

    }

    public class SearchArtists implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<domain.models.Artist>> {

        @Override
        public Loader<TwoStageListLoaderResult<domain.models.Artist>> onCreateLoader(int id, Bundle bundle) {

            triStateMergeAdapter.setLoading();
            Loader<TwoStageListLoaderResult<domain.models.Artist>> tracksLoader =
                    new SearchLoaderArtists(getActivity(), cachedTrackData, Entity.Artist, searchBox.getText() + "", 1);
            return tracksLoader;
        }

        @Override
        public void onLoadFinished(Loader<TwoStageListLoaderResult<domain.models.Artist>> loader,
                                   TwoStageListLoaderResult<domain.models.Artist> result) {
            if (result.isException()) {
                triStateMergeAdapter.setError();
            } else {
                listAdapterArtist.replaceValues(result.data);
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                listAdapterArtist.refreshStatuses();
                // A pending Suggestion is cleared once any artist search succeeds.
                if (Suggestion != null) {
                    Suggestion = null;
                }
                // setEmpty runs after setLoaded, so an empty result ends on the empty view rather
                // than on an empty list.
                if (result.isEmptyResult()) {
                    triStateMergeAdapter.setEmpty();
                }
            }

        }

        @Override
        public void onLoaderReset(Loader<TwoStageListLoaderResult<domain.models.Artist>> loader) {
        }

    }

    public class SearchTracks implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<domain.models.Track>> {

        @Override
        public Loader<TwoStageListLoaderResult<domain.models.Track>> onCreateLoader(int id, Bundle bundle) {

            triStateMergeAdapter.setLoading();
            Loader<TwoStageListLoaderResult<domain.models.Track>> tracksLoader =
                    new SearchLoaderTracks(getActivity(), cachedTrackData, Entity.Track, searchBox.getText() + "", 1);
            return tracksLoader;
        }

        @Override
        public void onLoadFinished(Loader<TwoStageListLoaderResult<domain.models.Track>> loader,
                                   TwoStageListLoaderResult<domain.models.Track> result) {
            if (result.isException()) {
                triStateMergeAdapter.setError();
            } else {
                listAdapterTrack.replaceValues(result.data);
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                listAdapterTrack.refreshStatuses();
                // Same ordering as the other searches: empty overrides loaded.
                if (result.isEmptyResult()) triStateMergeAdapter.setEmpty();
            }


        }

        @Override
        public void onLoaderReset(Loader<TwoStageListLoaderResult<domain.models.Track>> loader) {
        }

    }

    public class SearchAlbums implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<domain.models.Album>> {

        @Override
        public Loader<TwoStageListLoaderResult<domain.models.Album>> onCreateLoader(int id, Bundle bundle) {

            triStateMergeAdapter.setLoading();
            Loader<TwoStageListLoaderResult<domain.models.Album>> tracksLoader =
                    new SearchLoaderAlbums(getActivity(), cachedTrackData, Entity.Album, searchBox.getText() + "", 1);
            return tracksLoader;
        }

        @Override
        public void onLoadFinished(Loader<TwoStageListLoaderResult<domain.models.Album>> loader,
                                   TwoStageListLoaderResult<domain.models.Album> result) {
            if (result.isException()) {
                triStateMergeAdapter.setError();
            } else {
                listAdapterAlbum.replaceValues(result.data);
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                listAdapterAlbum.refreshStatuses();
                if (result.isEmptyResult()) {
                    triStateMergeAdapter.setEmpty();
                }
            }

        }

        @Override
        public void onLoaderReset(Loader<TwoStageListLoaderResult<domain.models.Album>> loader) {
        }

    }


}
