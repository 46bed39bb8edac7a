/*
 * Shows the genre radio screen: a header bar, a list of at most six upcoming radio tracks, and a
 * history of earlier genre selections read from SharedPreferences. The radio's full track list and
 * genre selection live on the injected PlayerStateMachine, which this fragment reads and rewrites
 * rather than keeping its own copy. onStart builds the merge adapter with its history, loading,
 * error and empty states, and onResume then chooses between the history view and the track list
 * depending on whether a genre selection exists. The FetchTracks task fetches tracks off the main
 * thread, stores them in the tracks database and hands the list to the player controller. Track
 * and history clicks start a FetchTracks run, while the header bar's options either open the genre
 * picker or stop the radio by clearing that shared state.
 */
package de.melratix.androidapp.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import caching.CachedTrackData;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.api.impl.DefaultMelratixApi;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixDragSortListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.inject.Inject;

/**
 * Also acts as its own long-click listener, so a held track row opens the entity dialog.
 */
public class GenreRadioFragment extends MelratixDragSortListFragment implements AdapterView.OnItemLongClickListener {

    @Inject
    DownloadManager downloadManager;
    @Inject
    CachedTrackData cachedTrackData;
    @Inject
    TracksDb tracksDb;
    @Inject
    FavoritesManager favoritesManager;
    @Inject
    DefaultMelratixApi api;
    @Inject
    Random random;
    /**
     * Shared radio state: isGenreRadioOn, entireGenreRadioTrackList, radioGenreSelection and
     * genreRunSecond are all read or written through this object.
     */
    @Inject
    PlayerStateMachine sm;
    ProgressDialog startingRadioDialog = null;
    private View chooseGenreRadioRow;
    private ImmutableList<Track> newList;
    private EntityAdapter<Track> listAdapter;
    private TriStateMergeAdapter triStateMergeAdapter;
    /**
     * Snapshot of sm.radioGenreSelection, refreshed by hasGenreSelectionMade and emptied when the
     * radio stops.
     */
    private ImmutableList<String> genreSearchList;
    private int loaderID = 256;
    /**
     * One entry per earlier genre selection, each a comma-and-space separated genre string;
     * cleared and refilled on every onStart.
     */
    Vector<String> HistoryNames = new Vector<String>();
    ImageView OptionsButton;
    TextView BarText;
    RelativeLayout Bar;

    boolean firstfetch = true;

    @Override
    protected String getAnalyticsName() {
        return String.format("%s-%s", getClass().getSimpleName(), "genreradiofragment");
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle("Genre Radio");
        // When the radio is off, the shared list and selection are reset to empty, so stale genres
        // do not count as a selection in the check below.
        if (!sm.isGenreRadioOn())
        {
            final ImmutableList<Track> tracks = ImmutableList.of();
            final ImmutableList<String> searchlist = ImmutableList.of();
            sm.entireGenreRadioTrackList = tracks;
            sm.radioGenreSelection = searchlist;


        }
        // Assumes the header fragment added in onActivityCreated already has a view; its bar,
        // label and options icon are looked up again on each resume.
        final Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        OptionsButton = (ImageView) headerFragment.getView().findViewById(R.id.options);
        BarText = (TextView) headerFragment.getView().findViewById(R.id.BarText);
        Bar = (RelativeLayout) headerFragment.getView().findViewById(R.id.Bar);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);

        // The back arrow rotated 180 degrees is the closed-state options icon; the popup menu
        // turns it to 270 while open.
        OptionsButton.setImageDrawable(getRotateDrawable(bmp, 180));

        if (hasGenreSelectionMade() == true) {
            // With genres chosen, the bar opens the change-or-stop choice.
            Bar.setOnClickListener(viewClickListener2);
            BarText.setText("Change Genres");
            // A set Reset flag asks for a new fetch from the server; it is cleared first so the
            // next resume only redraws the list.
            if(MelratixBaseActivity2.Reset == true){

                MelratixBaseActivity2.Reset = false;
                new FetchTracks(null, false).execute(new String[]{ "" });
            }

        else{
                 // Refresh mode: FetchTracks only redraws the first six tracks already held in sm,
                 // without a network call.
                 new FetchTracks(null, true).execute(new String[]{""});
            }
        }  else {
            BarText.setText("Choose Genres");
            Bar.setOnClickListener(viewClickListener1);
            // onStart already ran for this resume and registered its adapter; unregistering it
            // before calling onStart again leaves only the rebuilt adapter on the bus.
            bus.unregister(listAdapter);
            onStart();
        }
    }

    @Override
    public void onStop() {

        // Pairs with the register in onStart.
        bus.unregister(listAdapter);
        super.onStop();
    }

    /**
     * Rebuilds the whole adapter and history view each time it runs, whether called by the
     * lifecycle or by onResume and the stop-radio handlers.
     */
    @Override
    public void onStart() {
        super.onStart();

//load history

        Boolean History;
        try {
            // Cleared first because onStart can run several times for one fragment instance, which
            // would otherwise repeat entries.
            HistoryNames.clear();
            SharedPreferences prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);
            // When no history is stored, getString returns null and split throws into the catch,
            // so History ends false and the empty view is shown. Example: a stored value "Rock,
            // Jazz;Pop" yields two entries, "Rock, Jazz" and "Pop".
            String strHistory = prefs.getString("HistoryString", null);
            String[] tokens = strHistory.split(";");
            for (String str : tokens) {
                HistoryNames.add(str);
            }
            History = true;
        }
        catch (Exception e)
        {
            History = false;
        }



        final TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
        final Activity activity = getActivity();



        final Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        // The header is optional here; without it the adapter is built with no header row.
        if(headerFragment != null){
            builder.header(headerFragment.getView());
        }
        final LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
        chooseGenreRadioRow =
                ViewUtils.createStaticRadioEntityRow(activity, inflater, listView,
                        activity.getString(R.string.choose_genre_radio),
                        R.drawable.genre_radio_black,
                        "ChangeArtistRadioRow");

        // History layout that the merge adapter shows in its history state; one row per entry is
        // appended to it below.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.history, null);
        LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
        LayoutParams LLParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        HistoryLayout.setLayoutParams(LLParams1);


        // Each history entry becomes a padded vertical row holding its text and a divider.
        for (int x = 0; x < HistoryNames.size(); x++) {
            LinearLayout RowLayout = new LinearLayout(getActivity());
            RowLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams LLParams3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            RowLayout.setLayoutParams(LLParams3);
            RowLayout.setPadding(20, 20, 10, 10);

            TextView tvTest = new TextView(getActivity());
            tvTest.setText(HistoryNames.elementAt(x));
            tvTest.setTextSize(20);
            tvTest.setTextColor(getResources().getColor(R.color.black));
            tvTest.setPadding(20, 0, 0, 0);
            LayoutParams LLParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvTest.setLayoutParams(LLParams2);
            tvTest.setEllipsize(null);

            // Captured as final so the click listener below can read this entry.
            final String Name = HistoryNames.elementAt(x);


            LinearLayout LL = new LinearLayout(getActivity());
            LL.setBackgroundColor(getResources().getColor(R.color.black));
            LL.setOrientation(LinearLayout.VERTICAL);
            // Full width and 2 pixels high, so this black layout acts as a separator line under
            // the text.
            LayoutParams LLParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
            LL.setLayoutParams(LLParams);


            RowLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    List<String> selectedGenreList = new ArrayList<String>();
                    // Splits the stored entry back into genres, e.g. "Rock, Jazz" becomes ["Rock",
                    // "Jazz"].
                    String[] tokens = Name.split(", ");
                    for (String str : tokens) {
                        selectedGenreList.add(str);
                    }
                    sm.genreRunSecond = true;
                    sm.radioGenreSelection = ImmutableList.copyOf(selectedGenreList);
                    // Its return value is ignored; the call only copies the new selection into
                    // genreSearchList.
                    hasGenreSelectionMade();
                    BarText.setText("Change Genres");
                    Bar.setOnClickListener(viewClickListener2);
                    // Start-radio mode: shows the loading view, then fetches tracks for the new
                    // selection.
                    new FetchTracks(null, false).execute(new String[]{""});


                }
            });

            RowLayout.addView(tvTest);
            RowLayout.addView(LL);

            HistoryLayout.addView(RowLayout);

        }

        builder.errorView(inflater.inflate(R.layout.error, null));
        // Two loading views are registered: this one for the first stage and a progress row, added
        // below, for the second.
        builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
        builder.emptyView(inflater.inflate(R.layout.empty, null));
        builder.historyView(view);
        final EntityAdapter.EntityDisplayStrategy<Track> displayStrategy =
                EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
        // A new adapter is built on every onStart; the injected managers supply download, cache
        // and favorite state per track.
        listAdapter = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater)
                .tracksContainer(null)
                .downloadManager(downloadManager)
                .cachedTrackData(cachedTrackData)
                .favoritesManager(favoritesManager)
                .build();
        listAdapter.setDividerVisible(false);
        builder.listAdapter(listAdapter);
        builder.loadingView(
                ViewUtils.createProgressEntityRow(activity, inflater, listView,
                        R.string.loading), TwoStageLoaderResult.Stage.Second);
        triStateMergeAdapter = builder.build();
        setListAdapter(triStateMergeAdapter);
        // Registered after being set on the list so bus events reach the adapter now in use;
        // onStop and the reset paths unregister it.
        bus.register(listAdapter);
        listView.setItemsCanFocus(false);
        listView.setOnItemLongClickListener(this);

        // The adapter starts in its history state only when a history string was read; later
        // FetchTracks runs move it to loading, loaded or empty.
        if(History == true)
        {
            triStateMergeAdapter.setHistory();

        }
        else {
            triStateMergeAdapter.setEmpty();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Adds the header only if none is attached, so when the child fragment manager restores
        // the old header after recreation a second one is not added.
        if (getChildFragmentManager().findFragmentByTag("header") == null) {
            final Fragment headerFragment =
                    Fragment.instantiate(getActivity(), GenreRadioHeaderFragment.class.getName());
            getChildFragmentManager().beginTransaction()
                    .add(headerFragment, "header")
                    .commit();
        }
    }

    /**
     * Consumes the long press, returning true, only outside edit mode and only when the pressed
     * item is a Track; other rows fall through to normal handling.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean isTrackItemAndDialogShown = false;
        if (!isEditMode()) {
            Object selectedItem = parent.getItemAtPosition(position);
            if (selectedItem instanceof Track) {
                EntityDialogFragment.newInstance(
                        listAdapter.getItem((int) id), null).show(getMelratixBaseActivity());
                isTrackItemAndDialogShown = true;
            }
        }
        return isTrackItemAndDialogShown;
    }

    /**
     * Rows are told apart by type: Track items start playback from that track, while static View
     * rows are matched on their static_tag.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Object selectedItem = l.getItemAtPosition(position);
        if (selectedItem instanceof Track) {


                final TrackToken trackToken = cachedTrackData.getTrackTokenFor((EntityObject) selectedItem);
                // A missing token is treated as playable; only a token that exists and reports
                // unplayable shows the license dialog.
                if (trackToken != null && !trackToken.isPlayable()) {
                    MyAlertDialogFragment.newInstance(R.string.license_unavailable_title,
                            R.string.license_unavailable).show(getMelratixBaseActivity());
                } else
            {

                // Track-click mode: the list is cut to start at this track and playback begins
                // there.
                new FetchTracks((Track) selectedItem, false).execute(new String[]{""});

            } } else if (selectedItem instanceof View) {
            if (Objects.equal(((View) selectedItem).getTag(R.integer.static_tag), "ChangeArtistRadioRow")) {

                // Unlike the bar's listener, this path puts the genre list on the back stack so
                // Back returns here.
                final Fragment frag =
                        Fragment.instantiate(v.getContext(), GenreRadioListFragment.class.getName(), null);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                                R.anim.slide_out_right)
                        .replace(R.id.fragment_container, frag)
                        .addToBackStack(frag.getClass().getName())
                        .commit();
            } else if ((Objects.equal(((View) selectedItem).getTag(R.integer.static_tag), "Shuffle"))) {
                // Nothing happens when the player service is not bound or the list is empty.
                if (getMelratixBaseActivity().isPlayerControllerBound()) {
                    final ImmutableList<Track> allEntities = listAdapter.getAllEntities();
                    final int size = allEntities.size();
                    if (size == 0) {
                    } else {
                        // Picks a random start index in the shown list, e.g. with 6 tracks
                        // nextInt(6) gives 0 to 5, then plays the whole list from there with
                        // shuffle on.
                        final int randomTrack = random.nextInt(size);
                        final PlayerController playerController = getMelratixBaseActivity().getPlayerController();
                        playerController.setShuffle(true);
                        playerController.playTracks(allEntities, null, randomTrack);
                        PlayerFragment.showPlayer(getMelratixBaseActivity());
                    }
                }
            }

        }
    }

    /**
     * Returns true only for a non-empty selection; a null selection makes isEmpty throw, which is
     * caught and yields false. It also copies the selection into genreSearchList.
     */
    private boolean hasGenreSelectionMade() {
        boolean genreMade = false;
        try {
            genreSearchList = sm.radioGenreSelection;
            if (!sm.radioGenreSelection.isEmpty()) {
                genreMade = true;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return genreMade;
    }

    /**
     * Hands the entire shared track list to the player, starting at the given index, and marks the
     * second loading stage done; does nothing while the player controller is unbound.
     */
    private void addToCurrentPlaylist(int currentTrackPosition) {
        MelratixBaseActivity2 melratixBaseActivity = getMelratixBaseActivity();
        if (melratixBaseActivity.isPlayerControllerBound()) {

            final PlayerController playerController = melratixBaseActivity.getPlayerController();
            playerController.playGenreRadioTracks(sm.entireGenreRadioTrackList, null, sm.entireGenreRadioTrackList.get(currentTrackPosition));
            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
            listAdapter.refreshStatuses();
        }
    }

    /**
     * Opens the genre picker without a back stack entry, then switches the bar to the
     * change-or-stop behaviour.
     */
    View.OnClickListener viewClickListener1 = new View.OnClickListener() {
        public void onClick(View v) {
            final Fragment frag =
                    Fragment.instantiate(getActivity(), GenreRadioListFragment.class.getName());
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.fragment_container, frag)
                    .commit();
            Bar.setOnClickListener(viewClickListener2);
        }
    };

    View.OnClickListener viewClickListener2 = new View.OnClickListener() {
        public void onClick(View v) {

            // API level 11 and below get an AlertDialog with the same two choices; higher levels
            // get the popup menu in showPopupMenu2.
            if(Build.VERSION.SDK_INT <= 11){
                AlertDialog.Builder alert = new AlertDialog.Builder(getMelratixBaseActivity());
                alert.setTitle("Genre Radio");
                alert.setPositiveButton("Change Genre", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Toast.makeText(getActivity(),"Change Genres",Toast.LENGTH_SHORT).show();
                        final Fragment frag =
                                Fragment.instantiate(getActivity(), GenreRadioListFragment.class.getName());
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                                .replace(R.id.fragment_container, frag)
                                .commit();
                    }
                });

                alert.setNegativeButton("Stop Radio", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText(getActivity(),"Stopping Radio",Toast.LENGTH_SHORT).show();
                        final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);

                        OptionsButton.setImageDrawable(getRotateDrawable(bmp, 180));
                        // Stop sequence: turn the radio off, empty the shared list and selection,
                        // empty the player queue, then rebuild the adapter through onStart so the
                        // history view returns.
                        sm.setIsGenreRadioOn(false);
                        final ImmutableList<Track> tracks = ImmutableList.of();
                        final ImmutableList<String> searchlist = ImmutableList.of();
                        sm.entireGenreRadioTrackList = tracks;
                        sm.radioGenreSelection = searchlist;
                        newList = tracks;
                        getMelratixBaseActivity().getPlayerController().replaceTracks(tracks);
                        BarText.setText("Choose Genres");
                        genreSearchList = searchlist;
                        // Unregistered before onStart registers the newly built adapter.
                        bus.unregister(listAdapter);
                        onStart();
                        Bar.setOnClickListener(viewClickListener1);

                    }
                });

                final AlertDialog dialog = alert.create();
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                dialog.show();
            }
            else
            {
                showPopupMenu2(v);
            }
        }
    };

    /**
     * Runs in one of three modes set by its constructor: a clicked track with shouldRefresh false
     * trims the list and plays from it, a null track with shouldRefresh false starts the radio
     * with a network fetch, and shouldRefresh true only redraws the current list. The result is
     * "Executed" when doInBackground finishes without an exception and null otherwise.
     */
    private class FetchTracks extends AsyncTask<String, Void, String> {

        private Track selectedTrack;
        private Boolean shouldRefresh;
        /**
         * Tracks from the clicked one onward, filled in onPreExecute and extended with freshly
         * fetched tracks in doInBackground.
         */
        Vector<Track> vecTrackHolder = new Vector<Track>();
        Vector<Track> vecTrackHolderAllTracks = new Vector<Track>();

        public FetchTracks(Track selectedTrack, Boolean shouldRefresh) {
            this.selectedTrack = selectedTrack;
            this.shouldRefresh = shouldRefresh;
        }

        @Override
        protected void onPreExecute() {
            try{
                if (shouldRefresh == false && selectedTrack != null) {//on track click, no refresh

                    vecTrackHolder = new Vector<Track>();
                    vecTrackHolder.clear();
                    vecTrackHolderAllTracks = new Vector<Track>();
                    vecTrackHolderAllTracks.clear();

                    vecTrackHolderAllTracks.addAll(sm.entireGenreRadioTrackList);
                    // Example: with 20 tracks and the clicked track at index 4, subList(4, 20)
                    // keeps 16 tracks and the clicked one becomes index 0.
                    vecTrackHolder.addAll(vecTrackHolderAllTracks.subList(vecTrackHolderAllTracks.indexOf(selectedTrack), vecTrackHolderAllTracks.size()));// tracks from the selected one onward
                    sm.entireGenreRadioTrackList = ImmutableList.copyOf(vecTrackHolder);



                    if (sm.entireGenreRadioTrackList != null)
                    {
                        // The visible list shows at most six tracks: 4 held tracks show all 4, 9
                        // show the first 6.
                        if (sm.entireGenreRadioTrackList.size() < 6) {

                            listAdapter.replaceValues(sm.entireGenreRadioTrackList.subList(0, sm.entireGenreRadioTrackList.size()));
                        } else {

                            listAdapter.replaceValues(sm.entireGenreRadioTrackList.subList(0, 6));
                        }

                            triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);

                        // Index 0 is now the clicked track, so playback starts there.
                        addToCurrentPlaylist(0);//start playing first track

                    } tracksDb.storeContainerTracks(Playlist.GENRE_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireGenreRadioTrackList));}
                else if (shouldRefresh == false && selectedTrack == null) {//starting radio

                    // Start mode only shows the loading state here; the fetch and the display
                    // follow in the background and post steps.
                    triStateMergeAdapter.setLoading();
                                    }
                else {
                    // Refresh mode redraws from the list already in sm without fetching.
                    if (sm.entireGenreRadioTrackList != null)
                    {
                        if (sm.entireGenreRadioTrackList.size() < 6) {
                            listAdapter.replaceValues(sm.entireGenreRadioTrackList.subList(0, sm.entireGenreRadioTrackList.size()));
                        } else {
                            listAdapter.replaceValues(sm.entireGenreRadioTrackList.subList(0, 6));
                        }
                        triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                    }


                }
            }
            catch (Exception e)
            {}

        }
        @Override
        protected String doInBackground(String... params) {
            String s = null;
            try{

            if (shouldRefresh == false && selectedTrack != null) {
                // Tops up only short lists: with 16 tracks left nothing is fetched, with 10 left a
                // new batch for the same genres is appended after them.
                if (sm.entireGenreRadioTrackList.size() <= 12) {
                    vecTrackHolder.addAll(ImmutableList.copyOf(api.getGenreRadioTracks(sm.radioGenreSelection)));

                    // Republishes the extended list and stores it as the genre radio playlist.
                    sm.entireGenreRadioTrackList = ImmutableList.copyOf(vecTrackHolder);
                    tracksDb.storeContainerTracks(Playlist.GENRE_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireGenreRadioTrackList));
                }
            }
            else if (shouldRefresh == false && selectedTrack == null) {
                // Replaces the shared list with a fresh batch for the current selection and stores
                // it as the genre radio playlist.
                sm.entireGenreRadioTrackList = ImmutableList.copyOf(api.getGenreRadioTracks(sm.radioGenreSelection));
                tracksDb.storeContainerTracks(Playlist.GENRE_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireGenreRadioTrackList));
               }

            s = "Executed";

            }
            catch(Exception e)
            {

            }

            return s;
        }
        @Override
        protected void onPostExecute(String result) {

            {
                // only a freshly started radio shows and plays the fetched tracks here
                if ((shouldRefresh == true || selectedTrack == null) && shouldRefresh == false && selectedTrack == null) {
                    // A null result means doInBackground threw, so the user gets a toast and the
                    // empty view.
                    if (result == null) {
                        Toast.makeText(getActivity(), "Could not load genre radio tracks", Toast.LENGTH_SHORT).show();
                        triStateMergeAdapter.setEmpty();
                    } else if (sm.entireGenreRadioTrackList != null && !sm.entireGenreRadioTrackList.isEmpty())
                    {
                        if (sm.entireGenreRadioTrackList.size() < 6)
                        {
                            listAdapter.replaceValues(sm.entireGenreRadioTrackList.subList(0, sm.entireGenreRadioTrackList.size()));
                        }

                        else
                        {
                            listAdapter.replaceValues(sm.entireGenreRadioTrackList.subList(0, 6));
                        }
                        triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                        // Starts playback at the first fetched track; a fetch that succeeds with
                        // no tracks shows the empty view instead.
                        addToCurrentPlaylist(0);
                    } else {
                        triStateMergeAdapter.setEmpty();
                    }
                    }
            }
        }
        @Override
        protected void onProgressUpdate(Void... values) {


        }

    }

    /**
     * Shows the popup anchored on the options icon, turning the icon to 270 degrees while open and
     * back to 180 when dismissed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPopupMenu2(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), OptionsButton);
        popupMenu.getMenuInflater().inflate(R.menu.genre_popup_menu_on, popupMenu.getMenu());
        final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);

        OptionsButton.setImageDrawable(getRotateDrawable(bmp, 270));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Items are told apart by their title text: "Stop Radio" stops, any other item
                // opens the genre picker.
                if (item.toString().equals("Stop Radio")) {
                    Toast.makeText(getActivity(),"Stopping Radio",Toast.LENGTH_SHORT).show();
                    final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);

                    OptionsButton.setImageDrawable(getRotateDrawable(bmp, 180));
                    sm.setIsGenreRadioOn(false);

                    final ImmutableList<Track> tracks = ImmutableList.of();
                    final ImmutableList<String> searchlist = ImmutableList.of();
                    sm.entireGenreRadioTrackList = tracks;
                    sm.radioGenreSelection = searchlist;
                    newList = tracks;
                    getMelratixBaseActivity().getPlayerController().replaceTracks(tracks);
                    BarText.setText("Choose Genres");
                    genreSearchList = searchlist;
                    bus.unregister(listAdapter);
                    // Same stop sequence as the dialog: state cleared, queue emptied, adapter
                    // rebuilt through onStart after the old one was unregistered.
                    onStart();
                    Bar.setOnClickListener(viewClickListener1);

                } else {
                    Toast.makeText(getActivity(),"Change Genres",Toast.LENGTH_SHORT).show();
                    final Fragment frag =
                            Fragment.instantiate(getActivity(), GenreRadioListFragment.class.getName());
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                            .replace(R.id.fragment_container, frag)
                            .commit();
                }
                // Returning true marks the click handled.
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Runs on dismissal, including after an item click, so the icon returns to its
                // closed-state rotation.
                final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
                OptionsButton.setImageDrawable(getRotateDrawable(bmp, 180));
            }


        });
        popupMenu.show();
    }

    /**
     * Rotation is applied at draw time, so the bitmap itself is unchanged and each call makes a
     * new drawable.
     */
    Drawable getRotateDrawable(final Bitmap b, final float angle) {
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), b) {
            @Override
            public void draw(final Canvas canvas) {
                canvas.save();
                // Rotates around the bitmap's centre using integer halves, e.g. a 48 by 48 bitmap
                // turns about (24, 24); save and restore keep the rotation from affecting later
                // drawing on the canvas.
                canvas.rotate(angle, b.getWidth() / 2, b.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return drawable;
    }

}
