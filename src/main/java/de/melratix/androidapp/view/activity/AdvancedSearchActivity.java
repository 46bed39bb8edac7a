/*
 * Runs the advanced search screen as a list fragment: a text box, a chooser for one of four search
 * types (songs, albums, artists, fans), a loader-fed result list and a recent-search history for
 * each type. The static SearchType (0 tracks, 1 albums, 2 artists, 3 fans) selects the history
 * Vector, the EntityAdapter and the loader callback that are used. Each type switch, each emptied
 * box and each resume rebuilds a TriStateMergeAdapter around a fresh history view and that type's
 * adapter. It then either restarts the one shared loader id or shows the history or tutorial
 * state. Typing restarts the search, while the IME search key and result clicks append the query
 * to the type's history, kept in memory and as a ';'-joined string in HistoryPrefs. onResume
 * reloads those strings, so after every resume the Vectors match storage.
 */
package de.melratix.androidapp.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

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
import de.melratix.androidapp.view.util.TriStateMergeAdapter.Builder;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Album;
import domain.models.Artist;
import domain.models.Entity;
import domain.models.EntityObject;
import domain.models.Fan;
import domain.models.Track;
import domain.models.TrackToken;
import domain.models.TracksContainer;
import java.util.Collections;
import java.util.Vector;

import javax.inject.Inject;

import main.Main;

/**
 * Search screen fragment that also acts as its own View.OnClickListener. Much of its state lives
 * in static fields, so the search type, the open-chooser flag, the chooser anchor and the result
 * list are shared by every instance in the process and outlive any one view.
 */
public class AdvancedSearchActivity extends MelratixListFragment implements View.OnClickListener {


    /**
     * Handle to the HistoryPrefs file. Several handlers reassign it; onResume always sets it, and
     * onListItemClick writes through it without reopening, so it relies on a resume having
     * happened first.
     */
    SharedPreferences prefs;
    @Inject CachedTrackData cachedTrackData;
    @Inject DownloadManager downloadManager;
    @Inject FavoritesManager favoritesManager;
    /**
     * Used only to switch the genre radio off before a clicked track result is handled.
     */
    @Inject PlayerStateMachine sm;
    /**
     * Supplies the logged-in user whose username is compared with a clicked fan's; with no user,
     * the fan click throws.
     */
    @Inject AuthenticationManager authenticationManager;

    private static final String TAG = AdvancedSearchActivity.class.getSimpleName();
    /**
     * One loader id for all four search types. restartLoader with this id replaces whatever search
     * ran before, so a new query or a new type takes over the same slot.
     */
    private int loaderID = 831992;

    /**
     * Latest adapter for each type, reassigned whenever a merged adapter for that type is built.
     * The loader callbacks write results into these fields, so the adapter for the active type has
     * to be built before its loader delivers.
     */
    private EntityAdapter<Track> listAdapterTrack;
    private EntityAdapter<Album> listAdapterAlbum;
    private EntityAdapter<Artist> listAdapterArtist;
    private EntityAdapter<Fan> listAdapterFan;
    /**
     * The adapter currently on the list. It moves between history, tutorial, loading, error, empty
     * and loaded states. Clear-history handlers read this field at tap time, so they act on
     * whichever adapter is current then.
     */
    private TriStateMergeAdapter triStateMergeAdapter;

    /**
     * Handed to the adapter builders on the dialog path only.
     */
    private TracksContainer tracksContainer;

    /**
     * Unrotated triangle bitmap that the dismiss listeners redraw at 90 degrees to show the
     * chooser as closed.
     */
    public static Bitmap bmp2;
    /**
     * Clear-history view from the fragment layout, compared by identity in onClick.
     */
    private LinearLayout linClearHistory;
    /**
     * Static anchor for the type popup; set in onViewCreated and nulled in onDestroyView.
     */
    public static LinearLayout linSearchType;
    private ImageView ivSearchType;
    private ImageView ivSearchTypeArrow;
    private ImageView ivSearchBackArrow;
    /**
     * Source of every query. Loaders read its text when they are created, not when they finish.
     */
    public EditText searchBox;
    /**
     * Static artist value that is cleared each time artist results arrive.
     */
    public static Artist Suggestion = null;
    /**
     * Static result list, used as the parent for the second-stage progress row; nulled in
     * onDestroyView.
     */
    public static ListView listResults;
    /**
     * True while the type popup or dialog is showing. The chooser click branches on it to open or
     * close.
     */
    public static Boolean isOpen = false;
    /**
     * Active search type: 0 tracks, 1 albums, 2 artists, 3 fans. Because it is static, it survives
     * the fragment being recreated within the process, and onResume rebuilds the list for whatever
     * value it holds.
     */
    public static int SearchType = 0;
    /**
     * When this is 1 at onResume, the screen switches to fan search and resets it to 0.
     */
    public static int friendtest = 0;
    /**
     * Per-type in-memory histories in insertion order, which is also the row order shown. onResume
     * clears them and refills them from preferences.
     */
    Vector<String> TrackHistory;
    Vector<String> AlbumHistory;
    Vector<String> ArtistHistory;
    Vector<String> FanHistory;
    /**
     * The open PopupMenu, typed as Object and cast at each use. It is assigned only on the
     * SDK-above-11 path.
     */
    public static Object popupMenu;
    /**
     * Created in onCreateView; every tracker made later comes from it.
     */
    GoogleAnalytics analytics;
    /**
     * Wires the listeners once onViewCreated has found the views: the IME search key, the type
     * chooser, the back arrow and the text watcher. The four history Vectors are created empty
     * here, and onResume fills them afterwards.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TrackHistory = new Vector<>();
        AlbumHistory = new Vector<>();
        ArtistHistory = new Vector<>();
        FanHistory = new Vector<>();
        // getRotateDrawable rotates the back arrow by 90 degrees at draw time; the bitmap itself
        // stays as decoded.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.actionbar_back);
        ivSearchBackArrow.setImageDrawable(getRotateDrawable(bmp, 90f));
        // bmp2 was already decoded from the same drawable in onViewCreated, so this assignment
        // gives an equal bitmap.
        bmp2 = BitmapFactory.decodeResource(getResources(),R.drawable.triangle_white);
        // 90 degrees marks the closed state; the chooser handler uses 270 for the open state.
        ivSearchTypeArrow.setImageDrawable(getRotateDrawable(bmp2, 90f));

        // Handles the keyboard's search action. It only records the query in the active type's
        // history and does not start a search, because typing already restarted the loader.
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Stays false for every other IME action, so those reach the default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Empty queries are never recorded, but the search action is still reported as
                    // handled below.
                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                        // Preferences are reopened on each search action instead of reusing the
                        // field.
                        prefs = AdvancedSearchActivity.this.getActivity().getSharedPreferences("HistoryPrefs", Context.MODE_PRIVATE);

                        // Each branch checks the type's Vector for a duplicate and then appends to
                        // the stored string. Example: stored 'rock' plus new 'jazz' is written as
                        // 'rock;jazz'. With nothing stored, 'jazz' is written alone, so the string
                        // never starts with a separator.
                        if (SearchType == 0) {
                            // contains uses exact, case-sensitive equality, so 'Rock' and 'rock'
                            // are kept as two entries.
                            if (!TrackHistory.contains(AdvancedSearchActivity.this.searchBox.getText().toString())) {
                                TrackHistory.add(AdvancedSearchActivity.this.searchBox.getText().toString());
                                if (prefs.getString("TrackHistoryString", null) != null) {
                                    // apply writes in the background. The Vector was already
                                    // updated above, so the history shown does not depend on the
                                    // write finishing.
                                    prefs.edit().putString("TrackHistoryString",prefs.getString("TrackHistoryString", null) + ";" + AdvancedSearchActivity.this.searchBox.getText().toString()).apply();
                                } else {
                                    prefs.edit().putString("TrackHistoryString",AdvancedSearchActivity.this.searchBox.getText().toString()).apply();
                                }
                            }

                        } else if (SearchType == 1) {
                            // Album queries use AlbumHistory and the AlbumHistoryString key, with
                            // the same append scheme as tracks.
                            if (!AlbumHistory.contains(AdvancedSearchActivity.this.searchBox.getText().toString())) {
                                AlbumHistory.add(AdvancedSearchActivity.this.searchBox.getText().toString());
                                if (prefs.getString("AlbumHistoryString", null) != null) {
                                    prefs.edit().putString("AlbumHistoryString",prefs.getString("AlbumHistoryString", null) + ";" + AdvancedSearchActivity.this.searchBox.getText().toString()).apply();
                                } else {
                                    prefs.edit().putString("AlbumHistoryString",AdvancedSearchActivity.this.searchBox.getText().toString()).apply();
                                }
                            }

                        } else if (SearchType == 2) {
                            // Artist queries use ArtistHistory and the ArtistHistoryString key.
                            if (!ArtistHistory.contains(AdvancedSearchActivity.this.searchBox.getText().toString())) {
                                ArtistHistory.add(AdvancedSearchActivity.this.searchBox.getText().toString());
                                if (prefs.getString("ArtistHistoryString", null) != null) {
                                    prefs.edit().putString("ArtistHistoryString",prefs.getString("ArtistHistoryString", null) + ";" + AdvancedSearchActivity.this.searchBox.getText().toString()).apply();
                                } else {
                                    prefs.edit().putString("ArtistHistoryString",AdvancedSearchActivity.this.searchBox.getText().toString()).apply();
                                }
                            }

                        } else if (SearchType == 3) {
                            // Fan queries use FanHistory and FanHistoryString. A SearchType
                            // outside 0 to 3 records nothing.
                            if (!FanHistory.contains(AdvancedSearchActivity.this.searchBox.getText().toString())) {
                                FanHistory.add(AdvancedSearchActivity.this.searchBox.getText().toString());
                                if (prefs.getString("FanHistoryString", null) != null) {
                                    prefs.edit().putString("FanHistoryString",prefs.getString("FanHistoryString", null) + ";" + AdvancedSearchActivity.this.searchBox.getText().toString()).apply();
                                } else {
                                    prefs.edit().putString("FanHistoryString",AdvancedSearchActivity.this.searchBox.getText().toString()).apply();
                                }
                            }
                        }
                    }
                    // Set even when the box was empty, so a search key press on an empty box is
                    // consumed.
                    handled = true;
                }
                return handled;
            }
        });

        // Opens or closes the type chooser. Above SDK 11 it shows a PopupMenu anchored on
        // linSearchType; otherwise an AlertDialog offers the three types other than the current
        // one.
        linSearchType.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {
                // This local bitmap only feeds the open-state arrow; the closing listeners draw
                // with bmp2.
                Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.triangle_white);

                // A second tap while the menu is open only closes it. The dismiss listener
                // restores the arrow. On the dialog path the dialog's own dismiss listener has
                // already reset the flag and the arrow.
                if (isOpen) {
                    isOpen = false;

                    // On the dialog path nothing is dismissed here; only the flag changes.
                    if (Build.VERSION.SDK_INT > 11) {
                        ((PopupMenu) popupMenu).dismiss();
                    }
                } else {
                    // Set before the chooser is built, so a second tap takes the closing branch.
                    isOpen = true;
                    // 270 degrees turns the arrow round from its 90-degree closed state.
                    ivSearchTypeArrow.setImageDrawable(getRotateDrawable(bmp, 270f));
                    // The popup is themed with MelratixTheme_Light through this wrapper, not through
                    // the activity's own theme.
                    final Context wrapper = new ContextThemeWrapper(getActivity(), R.style.MelratixTheme_Light);
                    // PopupMenu exists from API level 11, but the test is strictly greater than
                    // 11, so level 11 itself takes the dialog path.
                    if (Build.VERSION.SDK_INT > 11) {
                        // Anchored on the chooser row, so the menu opens from it; the themed
                        // wrapper styles the items.
                        popupMenu = new PopupMenu(wrapper,linSearchType);
                        ((PopupMenu) popupMenu).getMenuInflater().inflate(R.menu.advanced_search_menu, ((PopupMenu) popupMenu).getMenu());
                        ((PopupMenu) popupMenu).setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            // Applies the chosen type. It rebuilds the merged adapter for that
                            // type, starts a search if the box has text and otherwise shows
                            // history or tutorial, then updates the icon and sends a screen view.
                            public boolean onMenuItemClick(MenuItem item) {
                                // Reset first so the next chooser tap opens the menu again instead
                                // of trying to close it.
                                isOpen = false;


                                // The item's text is matched against fixed titles. Any title other
                                // than the first three ends up in the fan branch.
                                if (item.toString().equals("Search for Song")) {
                                    // Set before the adapter is built, because the text watcher,
                                    // the IME handler and result clicks all branch on this value.
                                    SearchType = 0;

                                    // A new builder for each switch, so no state view from the
                                    // previous type's adapter is reused.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    // The light-themed inflater is used for the state views. The
                                    // history view below comes from the activity's plain inflater.
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // All four types use this one history layout; only the rows
                                    // added below differ.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    // Rows are appended to this container, which is inside the
                                    // inflated view.
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // The clear control empties both the Vector and the stored
                                    // key, then moves the current merged adapter to its tutorial
                                    // state.
                                    LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
                                    ClearHistory.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            TrackHistory.clear();
                                            prefs = getActivity().getSharedPreferences("HistoryPrefs", Context.MODE_PRIVATE);
                                            prefs.edit().remove("TrackHistoryString").apply();
                                            // triStateMergeAdapter is read when tapped, so this
                                            // acts on whichever adapter is current at that moment.
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    });
                                    // The history container gets list-row params that fill both
                                    // directions.
                                    AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(
                                            AbsListView.LayoutParams.MATCH_PARENT,
                                            AbsListView.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per entry, in insertion order. Example: TrackHistory
                                    // ['rock', 'jazz'] gives 'rock' above 'jazz'. An empty Vector
                                    // leaves the container without rows.
                                    for (int x = 0; x < TrackHistory.size(); x++) {
                                        // The loop index is copied into a final local so the row's
                                        // click listener can capture it.
                                        final int i = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        // setPadding takes raw pixels, so the row insets do not
                                        // scale with screen density.
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        historyTextView.setText(TrackHistory.elementAt(x));
                                        // A plain number passed to setTextSize is read as scaled
                                        // pixels.
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        // With no ellipsizing, long queries wrap instead of being
                                        // cut off.
                                        historyTextView.setEllipsize(null);

                                        // A strip 2 pixels high with a black background serves as
                                        // the divider under the entry.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tapping a row writes its entry into the box. setText
                                        // fires the text watcher, which restarts the search for
                                        // the current type, and the keyboard is then hidden.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(TrackHistory.get(i));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text is added first and the divider second, so the line
                                        // sits under the entry.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error and empty states use the same layout but are inflated
                                    // separately, since one View can have only one parent.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    // First-stage loading view. The second-stage loading row is
                                    // registered after the list adapter.
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    // The tutorial view is shown when the box is empty and this
                                    // type has no history.
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // The history view built above becomes the adapter's history
                                    // state.
                                    builder.historyView(view);
                                    EntityAdapter.EntityDisplayStrategy<Track> displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
                                    // Fresh track adapter with the injected managers. It only
                                    // receives data through SearchTracks.onLoadFinished.
                                    listAdapterTrack = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterTrack.setDividerVisible(false);
                                    // The track adapter supplies the rows shown in the loaded
                                    // state.
                                    builder.listAdapter(listAdapterTrack);

                                    // Second-stage progress row, built with the static listResults
                                    // from onViewCreated.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);

                                    // The merged adapter replaces the previous one in the field,
                                    // so clear handlers and loader callbacks now reach this one.
                                    triStateMergeAdapter = builder.build();

                                    setListAdapter(triStateMergeAdapter);
                                    // With text in the box, the new type's search starts at once
                                    // under the shared id, replacing the previous type's loader.
                                    // With an empty box, history is shown if this type has
                                    // entries, otherwise the tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchTracks());
                                    } else {
                                        if (TrackHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }

                                } else if (item.toString().equals("Search for Album")) {
                                    // Album branch: same construction as the song branch, but with
                                    // AlbumHistory and the album display strategy.
                                    SearchType = 1;
                                    // A new builder again, so the album list starts without the
                                    // track rows.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // A new history view, filled below from AlbumHistory only.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
                                    // Clearing album history removes only AlbumHistoryString; the
                                    // other three keys stay.
                                    ClearHistory.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            AlbumHistory.clear();
                                            prefs = getActivity().getSharedPreferences("HistoryPrefs", Context.MODE_PRIVATE);
                                            prefs.edit().remove("AlbumHistoryString").apply();
                                            // Moves the current merged adapter to the tutorial
                                            // state right after clearing.
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    });
                                    AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(
                                            AbsListView.LayoutParams.MATCH_PARENT,
                                            AbsListView.LayoutParams.MATCH_PARENT);
                                    // Full-size list-row params for the album history container.
                                    HistoryLayout.setLayoutParams(LLParams1);

                                    // Example: AlbumHistory ['blue'] produces exactly one row
                                    // reading 'blue'.
                                    for (int x = 0; x < AlbumHistory.size(); x++) {
                                        // Final copy of the index for the click listener below.
                                        final int i = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        // Pixel padding: 20 left and top, 10 right and bottom.
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Row text comes from AlbumHistory at index x.
                                        historyTextView.setText(AlbumHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);

                                        // Two-pixel black divider strip for this row.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // A tap fills the box with this album query; the watcher
                                        // then starts SearchAlbums because SearchType is 1.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // The Vector is read at tap time using the captured
                                                // index.
                                                searchBox.setText(AlbumHistory.get(i));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Entry text above, divider below.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Separate inflations for the error and empty states, because
                                    // a View can be attached only once.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    // Tutorial view for an empty box with no album history.
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // This history view belongs to the album adapter only.
                                    builder.historyView(view);

                                    EntityAdapter.EntityDisplayStrategy<Album> displayStrategy = EntityDisplayStrategies.ALBUM_DISPLAY_STRATEGY;
                                    // The album adapter reassigned here is the one
                                    // SearchAlbums.onLoadFinished fills.
                                    listAdapterAlbum = new EntityAdapter.Builder<Album>(activity, displayStrategy, inflater)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterAlbum.setDividerVisible(false);
                                    builder.listAdapter(listAdapterAlbum);
                                    // Second-stage loading row for album results.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);


                                    // From here on the album adapter is current for clearing and
                                    // loading.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // A non-empty box starts the album search immediately;
                                    // otherwise AlbumHistory decides between history and tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchAlbums());
                                    } else {
                                        if (AlbumHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                } else if (item.toString().equals("Search for Artist")) {
                                    // Artist branch: ArtistHistory and the artist display
                                    // strategy, otherwise the same as the other branches.
                                    SearchType = 2;

                                    // Builder for the artist merged adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for artist queries.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
                                    // The clear control for artist history removes
                                    // ArtistHistoryString and empties ArtistHistory.
                                    ClearHistory.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            ArtistHistory.clear();
                                            prefs = getActivity().getSharedPreferences("HistoryPrefs", Context.MODE_PRIVATE);
                                            // Only the artist key is removed from HistoryPrefs.
                                            prefs.edit().remove("ArtistHistoryString").apply();
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    });
                                    // Full-size params for the artist history container.
                                    AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(
                                            AbsListView.LayoutParams.MATCH_PARENT,
                                            AbsListView.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per artist query; with ArtistHistory empty, the
                                    // container stays without rows.
                                    for (int x = 0; x < ArtistHistory.size(); x++) {
                                        final int i = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        // Pixel padding, not density-scaled.
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text for this row.
                                        historyTextView.setText(ArtistHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);

                                        // Divider strip, 2 pixels high.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // A tap on an artist row puts the query in the box; the
                                        // watcher then runs SearchArtists.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // Uses the captured index against the current
                                                // ArtistHistory.
                                                searchBox.setText(ArtistHistory.get(i));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text view first, then the divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view for failed artist searches.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    // Importing state view, inflated per adapter like the others.
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    builder.historyView(view);

                                    // The artist display strategy decides how artist rows are
                                    // drawn.
                                    EntityAdapter.EntityDisplayStrategy<Artist> displayStrategy = EntityDisplayStrategies.ARTIST_DISPLAY_STRATEGY;
                                    // SearchArtists.onLoadFinished fills this adapter and may
                                    // shorten names on click.
                                    listAdapterArtist = new EntityAdapter.Builder<Artist>(activity, displayStrategy, inflater)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterArtist.setDividerVisible(false);
                                    builder.listAdapter(listAdapterArtist);
                                    // Second-stage loading row for artists.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);

                                    // From here on this adapter is the current one.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present: search artists now. Empty: history if
                                    // ArtistHistory has entries, else tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchArtists());
                                    } else {
                                        if (ArtistHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();

                                        } else {
                                            triStateMergeAdapter.setTutorial();

                                        }
                                    }

                                } else {
                                    // Fan branch, reached by 'Search for Friends' or any other
                                    // title not matched above.
                                    SearchType = 3;

                                    // Builder for the fan merged adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for fan queries.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
                                    // Clear control for fan history.
                                    ClearHistory.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Empties FanHistory in memory.
                                            FanHistory.clear();
                                            prefs = getActivity().getSharedPreferences("HistoryPrefs", Context.MODE_PRIVATE);
                                            // Removes FanHistoryString from preferences.
                                            prefs.edit().remove("FanHistoryString").apply();
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    });

                                    // Full-size params for the fan history container.
                                    AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(
                                            AbsListView.LayoutParams.MATCH_PARENT,
                                            AbsListView.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // Example: FanHistory ['ann', 'bo'] gives two rows, 'ann'
                                    // first.
                                    for (int x = 0; x < FanHistory.size(); x++) {
                                        // Captured index for the row click.
                                        final int i = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        // White row background behind black text.
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Row text from FanHistory.
                                        historyTextView.setText(FanHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);

                                        // Black 2-pixel divider under the fan entry.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // A tap fills the box with this fan query; the watcher
                                        // then starts SearchFans.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // Reads FanHistory at the captured index.
                                                searchBox.setText(FanHistory.get(i));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    // Empty-state view. SearchFans never switches to it, since
                                    // that callback has no empty check.
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    builder.historyView(view);

                                    // Fan display strategy for the rows.
                                    EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
                                    // SearchFans.onLoadFinished replaces this adapter's values.
                                    listAdapterFan = new EntityAdapter.Builder<Fan>(activity, displayStrategy, inflater)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterFan.setDividerVisible(false);
                                    builder.listAdapter(listAdapterFan);
                                    // Second-stage loading row for fans.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);

                                    // The fan merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present: search fans now. Empty: history or tutorial
                                    // depending on FanHistory.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchFans());
                                    } else {
                                        if (FanHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }

                                }

                                // A new tracker per selection; its screen name matches the type
                                // just chosen.
                                Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);

                                // SearchType was set in the branch above and is always 0 to 3
                                // here, so only one of the first four branches runs. Example:
                                // 'Search for Artist' gives 2, the artists icon and the
                                // 'AdvancedSearch Artists' screen name.
                                if (SearchType == 0) {
                                    tracker.setScreenName("AdvancedSearch Tracks");
                                    ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                } else if (SearchType  == 1) {
                                    ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    tracker.setScreenName("AdvancedSearch Albums");
                                } else if (SearchType  == 2) {
                                    ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    tracker.setScreenName("AdvancedSearch Artists");
                                } else if (SearchType  == 3) {
                                    ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    tracker.setScreenName("AdvancedSearch Friends");
                                } else {
                                    tracker.setScreenName("AdvancedSearch Songs");
                                    ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                }

                                // Advertising-id collection is switched on only when the flag
                                // equals 1.
                                if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
                                    tracker.enableAdvertisingIdCollection(true);
                                // Sends one screen-view hit for this selection.
                                tracker.send(new HitBuilders.ScreenViewBuilder().build());


                                // Returning true marks the menu click as consumed.
                                return true;
                            }
                        });
                        ((PopupMenu) popupMenu).setOnDismissListener(new PopupMenu.OnDismissListener() {

                            // PopupMenu calls this whenever it closes, including after a
                            // selection. It resets the flag and draws the arrow back at 90
                            // degrees.
                            public void onDismiss(PopupMenu menu) {
                                isOpen = false;
                                ivSearchTypeArrow.setImageDrawable(getRotateDrawable(bmp2, 90f));
                            }
                        });

                        ((PopupMenu) popupMenu).show();
                    } else {
                        // Older devices get a dialog offering the three other search types
                        AlertDialog.Builder builder = new AlertDialog.Builder(getMelratixBaseActivity());
                        // The buttons offered depend on the current type: each type gets the three
                        // others. From albums (1) they are Song, Artist and Friends; from fans (3)
                        // they are Song, Artist and Album.
                        builder.setTitle("Search Type");
                        // Current type 0: positive switches to albums, neutral to artists,
                        // negative to fans.
                        if (SearchType == 0) {
                            builder.setPositiveButton("Album", new DialogInterface.OnClickListener() {

                                // The dialog closes itself after a button press, and its dismiss
                                // listener then resets isOpen and the arrow.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Set before building, because the icon block at the end and
                                    // later watcher calls read this value.
                                    SearchType = 1;
                                    // Builder for the album adapter on the dialog path.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view filled from AlbumHistory below.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    // Container that receives the album rows.
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size LinearLayout params for the container on this
                                    // path.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // Rows are built from AlbumHistory and are shown below when the
                                    // box is empty.
                                    for (int x = 0; x < AlbumHistory.size(); x++) {
                                        // Final copy of the index for the row listener.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        // Pixel padding for the row.
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Row text from AlbumHistory.
                                        historyTextView.setText(AlbumHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = AlbumHistory.elementAt(x);

                                        // Divider strip, 2 pixels high.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Sets the box text and hides the keyboard; the watcher
                                        // does the search.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // Row taps fill the box and start the search.
                                                searchBox.setText(AlbumHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text above, divider below.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error state, inflated separately from the empty state.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // The album history view becomes the history state.
                                    builder.historyView(view);

                                    EntityAdapter.EntityDisplayStrategy<Album> displayStrategy = EntityDisplayStrategies.ALBUM_DISPLAY_STRATEGY;
                                    // On this path the adapter also receives tracksContainer.
                                    listAdapterAlbum = new EntityAdapter.Builder<Album>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterAlbum.setDividerVisible(false);
                                    builder.listAdapter(listAdapterAlbum);
                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);


                                    // The album adapter is now the current one.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // A non-empty box searches albums right away; otherwise
                                    // history or tutorial from AlbumHistory.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchAlbums());
                                    } else {
                                        if (AlbumHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 1 here, so the albums icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }

                                }
                            });
                            // Neutral button from type 0 switches to artists.
                            builder.setNeutralButton("Artist", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for artist search.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Artists from now on, for the watcher and for clicks.
                                    SearchType = 2;
                                    // Builder for the artist adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for ArtistHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per artist query.
                                    for (int x = 0; x < ArtistHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(ArtistHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = ArtistHistory.elementAt(x);

                                        // Black 2-pixel divider.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box; the search then restarts through the
                                        // watcher.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(ArtistHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text first, then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state for artists.
                                    builder.historyView(view);


                                    EntityAdapter.EntityDisplayStrategy<Artist> displayStrategy = EntityDisplayStrategies.ARTIST_DISPLAY_STRATEGY;
                                    // Artist adapter with tracksContainer, as on the rest of the
                                    // dialog path.
                                    listAdapterArtist = new EntityAdapter.Builder<Artist>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterArtist.setDividerVisible(false);
                                    builder.listAdapter(listAdapterArtist);
                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);

                                    // Artist merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchArtists; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchArtists());
                                    } else {
                                        if (ArtistHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 2, so the artists icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }
                                }
                            });
                            // Negative button from type 0 switches to fans.
                            builder.setNegativeButton("Friends", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for fan search.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Fans from now on.
                                    SearchType = 3;

                                    // Builder for the fan adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for FanHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // Rows follow FanHistory order.
                                    for (int x = 0; x < FanHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(FanHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = FanHistory.elementAt(x);

                                        // Divider strip.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box with the fan query.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(FanHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state for fans.
                                    builder.historyView(view);


                                    EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
                                    // Fan adapter with tracksContainer.
                                    listAdapterFan = new EntityAdapter.Builder<Fan>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterFan.setDividerVisible(false);
                                    builder.listAdapter(listAdapterFan);
                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);

                                    // Fan merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchFans; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchFans());
                                    } else {
                                        if (FanHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 3, so the friend icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }

                                }
                            });
                        } else if (SearchType == 1) {
                            // Current type 1: positive switches to songs, neutral to artists,
                            // negative to fans.
                            builder.setPositiveButton("Song", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for track search.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Tracks from now on.
                                    SearchType = 0;
                                    // Builder for the track adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for TrackHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // Example: TrackHistory ['a', 'b'] gives rows 'a' then 'b'.
                                    for (int x = 0; x < TrackHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(TrackHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = TrackHistory.elementAt(x);

                                        // Divider strip.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box; SearchTracks runs through the
                                        // watcher.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(TrackHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state for tracks.
                                    builder.historyView(view);

                                    EntityAdapter.EntityDisplayStrategy<Track> displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
                                    // Track adapter. addToCurrentPlaylist reads from this field
                                    // when a track is clicked.
                                    listAdapterTrack = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterTrack.setDividerVisible(false);
                                    builder.listAdapter(listAdapterTrack);

                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);

                                    // Track merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();

                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchTracks; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchTracks());
                                    } else {
                                        if (TrackHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 0, so the songs icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }
                                }
                            });
                            // Neutral button from type 1 switches to artists.
                            builder.setNeutralButton("Artist", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for artist search.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Artists from now on.
                                    SearchType = 2;
                                    // Builder for the artist adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for ArtistHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per artist query.
                                    for (int x = 0; x < ArtistHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(ArtistHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = ArtistHistory.elementAt(x);

                                        // Divider strip.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box with the artist query.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(ArtistHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state.
                                    builder.historyView(view);

                                    EntityAdapter.EntityDisplayStrategy<Artist> displayStrategy = EntityDisplayStrategies.ARTIST_DISPLAY_STRATEGY;
                                    // Artist adapter with tracksContainer.
                                    listAdapterArtist = new EntityAdapter.Builder<Artist>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterArtist.setDividerVisible(false);
                                    builder.listAdapter(listAdapterArtist);
                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);

                                    // Artist merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchArtists; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchArtists());
                                    } else {
                                        if (ArtistHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 2, so the artists icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }
                                }
                            });
                            // Negative button from type 1 switches to fans.
                            builder.setNegativeButton("Friends", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for fan search.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Fans from now on.
                                    SearchType = 3;
                                    // Builder for the fan adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for FanHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per fan query.
                                    for (int x = 0; x < FanHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(FanHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = FanHistory.elementAt(x);

                                        // Divider strip.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box with the fan query.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(FanHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state.
                                    builder.historyView(view);

                                    EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
                                    // Fan adapter with tracksContainer.
                                    listAdapterFan = new EntityAdapter.Builder<Fan>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterFan.setDividerVisible(false);
                                    builder.listAdapter(listAdapterFan);
                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);

                                    // Fan merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchFans; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchFans());
                                    } else {
                                        if (FanHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 3, so the friend icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }
                                }
                            });
                        } else if (SearchType == 2) {
                            // Current type 2: positive switches to songs, neutral to albums,
                            // negative to fans.
                            builder.setPositiveButton("Song", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for track search.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Tracks from now on.
                                    SearchType = 0;
                                    // Builder for the track adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for TrackHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per track query.
                                    for (int x = 0; x < TrackHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(TrackHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = TrackHistory.elementAt(x);

                                        // Divider strip.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box with the track query.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(TrackHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state.
                                    builder.historyView(view);

                                    EntityAdapter.EntityDisplayStrategy<Track> displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
                                    // Track adapter with tracksContainer.
                                    listAdapterTrack = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterTrack.setDividerVisible(false);
                                    builder.listAdapter(listAdapterTrack);

                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);




                                    // Track merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchTracks; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchTracks());
                                    } else {
                                        if (TrackHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 0, so the songs icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }


                                }
                            });
                            // Neutral button from type 2 switches to albums.
                            builder.setNeutralButton("Album", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for album search.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Albums from now on.
                                    SearchType = 1;

                                    // Builder for the album adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for AlbumHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per album query.
                                    for (int x = 0; x < AlbumHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(AlbumHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = AlbumHistory.elementAt(x);

                                        // Divider strip.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box with the album query.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(AlbumHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state.
                                    builder.historyView(view);

                                    EntityAdapter.EntityDisplayStrategy<Album> displayStrategy = EntityDisplayStrategies.ALBUM_DISPLAY_STRATEGY;
                                    // Album adapter with tracksContainer.
                                    listAdapterAlbum = new EntityAdapter.Builder<Album>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterAlbum.setDividerVisible(false);
                                    builder.listAdapter(listAdapterAlbum);
                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);


                                    // Album merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchAlbums; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchAlbums());
                                    } else {
                                        if (AlbumHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 1, so the albums icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }
                                }
                            });
                            // Negative button from type 2 switches to fans.
                            builder.setNegativeButton("Friends", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for fan search.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Fans from now on.
                                    SearchType = 3;

                                    // Builder for the fan adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for FanHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per fan query.
                                    for (int x = 0; x < FanHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(FanHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = FanHistory.elementAt(x);

                                        // Divider strip.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box with the fan query.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(FanHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state.
                                    builder.historyView(view);


                                    EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
                                    // Fan adapter with tracksContainer.
                                    listAdapterFan = new EntityAdapter.Builder<Fan>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterFan.setDividerVisible(false);
                                    builder.listAdapter(listAdapterFan);
                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);

                                    // Fan merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchFans; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchFans());
                                    } else {
                                        if (FanHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 3, so the friend icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }
                                }
                            });
                        } else if (SearchType == 3) {
                            // Current type 3: positive switches to songs, neutral to artists,
                            // negative to albums.
                            builder.setPositiveButton("Song", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for track search.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Tracks from now on.
                                    SearchType = 0;
                                    // Builder for the track adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for TrackHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per track query.
                                    for (int x = 0; x < TrackHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(TrackHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = TrackHistory.elementAt(x);

                                        // Divider strip.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box with the track query.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(TrackHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state.
                                    builder.historyView(view);

                                    EntityAdapter.EntityDisplayStrategy<Track> displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
                                    // Track adapter with tracksContainer.
                                    listAdapterTrack = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterTrack.setDividerVisible(false);
                                    builder.listAdapter(listAdapterTrack);

                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);


                                    // Track merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();

                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchTracks; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchTracks());
                                    } else {
                                        if (TrackHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 0, so the songs icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }
                                }
                            });
                            // Neutral button from type 3 switches to artists.
                            builder.setNeutralButton("Artist", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for artist search.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Artists from now on.
                                    SearchType = 2;
                                    // Builder for the artist adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for ArtistHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per artist query.
                                    for (int x = 0; x < ArtistHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(ArtistHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = ArtistHistory.elementAt(x);

                                        // Divider strip.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box with the artist query.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(ArtistHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state.
                                    builder.historyView(view);

                                    EntityAdapter.EntityDisplayStrategy<Artist> displayStrategy = EntityDisplayStrategies.ARTIST_DISPLAY_STRATEGY;
                                    // Artist adapter with tracksContainer.
                                    listAdapterArtist = new EntityAdapter.Builder<Artist>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterArtist.setDividerVisible(false);
                                    builder.listAdapter(listAdapterArtist);
                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);

                                    // Artist merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchArtists; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchArtists());
                                    } else {
                                        if (ArtistHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 2, so the artists icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }
                                }
                            });
                            // Negative button from type 3 switches to albums.
                            builder.setNegativeButton("Album", new DialogInterface.OnClickListener() {

                                // Rebuilds the list for album search.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Albums from now on.
                                    SearchType = 1;
                                    // Builder for the album adapter.
                                    Builder builder = TriStateMergeAdapter.builder();
                                    Activity activity = getActivity();
                                    LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                                    // History view for AlbumHistory.
                                    View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                                    final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                                    // Full-size params for the container.
                                    LinearLayout.LayoutParams LLParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    HistoryLayout.setLayoutParams(LLParams1);
                                    // One row per album query.
                                    for (int x = 0; x < AlbumHistory.size(); x++) {
                                        // Captured index.
                                        final int y = x;
                                        LinearLayout RowLayout = new LinearLayout(getActivity());
                                        RowLayout.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        RowLayout.setLayoutParams(LLParams3);
                                        RowLayout.setPadding(20, 20, 10, 10);
                                        RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                        TextView historyTextView = new TextView(getActivity());
                                        // Entry text.
                                        historyTextView.setText(AlbumHistory.elementAt(x));
                                        historyTextView.setTextSize(20);
                                        historyTextView.setTextColor(getResources().getColor(R.color.black));
                                        historyTextView.setPadding(20, 0, 0, 0);
                                        LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        historyTextView.setLayoutParams(LLParams2);
                                        historyTextView.setEllipsize(null);
                                        String s = AlbumHistory.elementAt(x);

                                        // Divider strip.
                                        LinearLayout LL = new LinearLayout(getActivity());
                                        LL.setBackgroundColor(getResources().getColor(R.color.black));
                                        LL.setOrientation(LinearLayout.VERTICAL);
                                        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2);
                                        LL.setLayoutParams(LLParams);
                                        // Tap fills the box with the album query.
                                        RowLayout.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                searchBox.setText(AlbumHistory.get(y));
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                            }

                                        });

                                        // Text then divider.
                                        RowLayout.addView(historyTextView);
                                        RowLayout.addView(LL);
                                        HistoryLayout.addView(RowLayout);
                                    }
                                    // Error view.
                                    builder.errorView(inflater.inflate(R.layout.search_empty, null));
                                    builder.loadingView(inflater.inflate(R.layout.loading, null),
                                            TwoStageLoaderResult.Stage.First);
                                    builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                                    builder.importingView(inflater.inflate(R.layout.importing, null));
                                    builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                                    // History state.
                                    builder.historyView(view);

                                    EntityAdapter.EntityDisplayStrategy<Album> displayStrategy = EntityDisplayStrategies.ALBUM_DISPLAY_STRATEGY;
                                    // Album adapter with tracksContainer.
                                    listAdapterAlbum = new EntityAdapter.Builder<Album>(activity, displayStrategy, inflater)
                                            .tracksContainer(tracksContainer)
                                            .downloadManager(downloadManager)
                                            .cachedTrackData(cachedTrackData)
                                            .favoritesManager(favoritesManager)
                                            .build();

                                    listAdapterAlbum.setDividerVisible(false);
                                    builder.listAdapter(listAdapterAlbum);
                                    // Second-stage loading row.
                                    builder.loadingView(
                                            ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                            TwoStageLoaderResult.Stage.Second);


                                    // Album merged adapter becomes current.
                                    triStateMergeAdapter = builder.build();
                                    setListAdapter(triStateMergeAdapter);
                                    // Text present starts SearchAlbums; empty shows history or
                                    // tutorial.
                                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                                        getLoaderManager().restartLoader(loaderID, null, new SearchAlbums());
                                    } else {
                                        if (AlbumHistory.size() > 0) {
                                            triStateMergeAdapter.setHistory();
                                        } else {
                                            triStateMergeAdapter.setTutorial();
                                        }
                                    }


                                    // SearchType is 1, so the albums icon is set.
                                    if (SearchType == 0) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
                                    } else if (SearchType  == 1) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
                                    } else if (SearchType  == 2) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
                                    } else if (SearchType  == 3) {
                                        ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
                                    } else {
                                        ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
                                    }
                                }
                            });
                        }
                        // A new dialog is created on each opening tap, with the buttons chosen
                        // above.
                        AlertDialog d = builder.create();
                        // Covers button presses, back presses and outside taps alike, restoring
                        // the flag and the closed arrow.
                        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                isOpen = false;
                                ivSearchTypeArrow.setImageDrawable(getRotateDrawable(bmp2, 90f));
                            }
                        });
                        // Asks for the soft keyboard to be shown while the dialog is up.
                        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        d.show();
                    }
                }
            }
        });

        // Leaves the screen by popping the back stack, then hides the keyboard using the search
        // box's window token.
        ivSearchBackArrow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            }

        });

        // Each edit restarts the active type's loader in onTextChanged. afterTextChanged then
        // keeps that loader through initLoader or, once the box is empty, destroys it and rebuilds
        // the history view. Example: backspacing 'a' to '' skips the restart and shows history.
        searchBox.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shared, so the box shows the query again when this screen comes back.
                MelratixBaseActivity2.Query = s.toString();
                // Only the active type's callback is started. Empty text skips the restart, which
                // leaves afterTextChanged to show history.
                if (SearchType == 0) {
                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                        // Watchers run on the UI thread, where runOnUiThread runs the runnable
                        // immediately instead of posting it.
                        getMelratixBaseActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // restartLoader calls onCreateLoader at once, which reads the new
                                // box text and sets the loading state.
                                getLoaderManager().restartLoader(loaderID, null, new SearchTracks());
                            }
                        });
                    }
                } else if (SearchType == 1) {
                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                        getMelratixBaseActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                getLoaderManager().restartLoader(loaderID, null, new SearchAlbums());
                            }
                        });
                    }
                } else if (SearchType == 2) {
                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                        getMelratixBaseActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                getLoaderManager().restartLoader(loaderID, null, new SearchArtists());
                            }
                        });
                    }
                } else if (SearchType == 3) {
                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                        getMelratixBaseActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                getLoaderManager().restartLoader(loaderID, null, new SearchFans());
                            }
                        });
                    }
                }


            }

            public void afterTextChanged(Editable s) {


                // Same per-type split as onTextChanged, for the second half of each edit.
                if (SearchType == 0) {
                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                        // initLoader finds the loader that onTextChanged just restarted under the
                        // same id and reuses it, so no second query starts.
                        getLoaderManager().initLoader(loaderID, null, new SearchTracks());
                    } else {
                        // Destroying the loader keeps late results for the old text from replacing
                        // the history view.
                        getLoaderManager().destroyLoader(loaderID);

                        // Same construction as a type switch.
                        Builder builder = TriStateMergeAdapter.builder();
                        Activity activity = getActivity();
                        LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                        // New history view with the track rows as they are now.
                        View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                        final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                        LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
                        // Clear control for this rebuilt track history view.
                        ClearHistory.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                TrackHistory.clear();
                                prefs = getActivity().getSharedPreferences("HistoryPrefs", Context.MODE_PRIVATE);
                                // Removes only the track key from HistoryPrefs.
                                prefs.edit().remove("TrackHistoryString").apply();
                                triStateMergeAdapter.setTutorial();
                            }
                        });
                        // Full-size list-row params for the container.
                        AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.MATCH_PARENT);
                        HistoryLayout.setLayoutParams(LLParams1);
                        // One row per stored track query.
                        for (int x = 0; x < TrackHistory.size(); x++) {
                            // Captured index for the row click.
                            final int i = x;
                            LinearLayout RowLayout = new LinearLayout(getActivity());
                            RowLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            RowLayout.setLayoutParams(LLParams3);
                            // Pixel padding for the row.
                            RowLayout.setPadding(20, 20, 10, 10);
                            RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            TextView historyTextView = new TextView(getActivity());
                            historyTextView.setText(TrackHistory.elementAt(x));
                            historyTextView.setTextSize(20);
                            historyTextView.setTextColor(getResources().getColor(R.color.black));
                            historyTextView.setPadding(20, 0, 0, 0);
                            LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            historyTextView.setLayoutParams(LLParams2);
                            historyTextView.setEllipsize(null);

                            // Two-pixel divider.
                            LinearLayout LL = new LinearLayout(getActivity());
                            LL.setBackgroundColor(getResources().getColor(R.color.black));
                            LL.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 2);
                            LL.setLayoutParams(LLParams);
                            // A tap refills the box, which restarts SearchTracks through this same
                            // watcher.
                            RowLayout.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    searchBox.setText(TrackHistory.get(i));
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                }

                            });

                            // Text then divider.
                            RowLayout.addView(historyTextView);
                            RowLayout.addView(LL);
                            HistoryLayout.addView(RowLayout);
                        }
                        // Error view.
                        builder.errorView(inflater.inflate(R.layout.search_empty, null));
                        builder.loadingView(inflater.inflate(R.layout.loading, null),
                                TwoStageLoaderResult.Stage.First);
                        builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                        builder.importingView(inflater.inflate(R.layout.importing, null));
                        builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                        // History state for tracks.
                        builder.historyView(view);
                        EntityAdapter.EntityDisplayStrategy<Track> displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
                        // New track adapter, without tracksContainer.
                        listAdapterTrack = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater)
                                .downloadManager(downloadManager)
                                .cachedTrackData(cachedTrackData)
                                .favoritesManager(favoritesManager)
                                .build();

                        listAdapterTrack.setDividerVisible(false);
                        builder.listAdapter(listAdapterTrack);
                        // Second-stage loading row.
                        builder.loadingView(
                                ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                TwoStageLoaderResult.Stage.Second);
                        // This adapter replaces the one the destroyed loader was feeding.
                        triStateMergeAdapter = builder.build();

                        setListAdapter(triStateMergeAdapter);
                        // No loader is involved here: the box is empty, so only history or
                        // tutorial can show.
                        if (TrackHistory.size() > 0) {
                            triStateMergeAdapter.setHistory();

                        } else {
                            triStateMergeAdapter.setTutorial();

                        }
                    }
                } else if (SearchType == 1) {
                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                        // Reuses the album loader restarted in onTextChanged.
                        getLoaderManager().initLoader(loaderID, null, new SearchAlbums());
                    } else {
                        // Stops album results for the old text before the history is rebuilt.
                        getLoaderManager().destroyLoader(loaderID);
                        Builder builder = TriStateMergeAdapter.builder();
                        Activity activity = getActivity();
                        LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                        // New album history view.
                        View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                        final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                        LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
                        // Clear control for album history.
                        ClearHistory.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                AlbumHistory.clear();
                                prefs = getActivity().getSharedPreferences("HistoryPrefs", Context.MODE_PRIVATE);
                                // Removes AlbumHistoryString only.
                                prefs.edit().remove("AlbumHistoryString").apply();
                                triStateMergeAdapter.setTutorial();
                            }
                        });
                        // Full-size params.
                        AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.MATCH_PARENT);
                        HistoryLayout.setLayoutParams(LLParams1);
                        // One row per album query.
                        for (int x = 0; x < AlbumHistory.size(); x++) {
                            // Captured index.
                            final int i = x;
                            LinearLayout RowLayout = new LinearLayout(getActivity());
                            RowLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            RowLayout.setLayoutParams(LLParams3);
                            RowLayout.setPadding(20, 20, 10, 10);
                            RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            TextView historyTextView = new TextView(getActivity());
                            historyTextView.setText(AlbumHistory.elementAt(x));
                            historyTextView.setTextSize(20);
                            historyTextView.setTextColor(getResources().getColor(R.color.black));
                            historyTextView.setPadding(20, 0, 0, 0);
                            LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            historyTextView.setLayoutParams(LLParams2);
                            historyTextView.setEllipsize(null);

                            // Divider strip.
                            LinearLayout LL = new LinearLayout(getActivity());
                            LL.setBackgroundColor(getResources().getColor(R.color.black));
                            LL.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 2);
                            LL.setLayoutParams(LLParams);
                            // A tap refills the box and restarts SearchAlbums.
                            RowLayout.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    searchBox.setText(AlbumHistory.get(i));
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                }

                            });

                            // Text then divider.
                            RowLayout.addView(historyTextView);
                            RowLayout.addView(LL);
                            HistoryLayout.addView(RowLayout);
                        }
                        // Error view.
                        builder.errorView(inflater.inflate(R.layout.search_empty, null));
                        builder.loadingView(inflater.inflate(R.layout.loading, null),
                                TwoStageLoaderResult.Stage.First);
                        builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                        builder.importingView(inflater.inflate(R.layout.importing, null));
                        builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                        // History state for albums.
                        builder.historyView(view);
                        EntityAdapter.EntityDisplayStrategy<Album> displayStrategy = EntityDisplayStrategies.ALBUM_DISPLAY_STRATEGY;
                        // New album adapter.
                        listAdapterAlbum = new EntityAdapter.Builder<Album>(activity, displayStrategy, inflater)
                                .downloadManager(downloadManager)
                                .cachedTrackData(cachedTrackData)
                                .favoritesManager(favoritesManager)
                                .build();

                        listAdapterAlbum.setDividerVisible(false);
                        builder.listAdapter(listAdapterAlbum);
                        // Second-stage loading row.
                        builder.loadingView(
                                ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                TwoStageLoaderResult.Stage.Second);
                        // Replaces the previous album merged adapter.
                        triStateMergeAdapter = builder.build();

                        setListAdapter(triStateMergeAdapter);
                        // AlbumHistory decides between the history and tutorial states.
                        if (AlbumHistory.size() > 0) {
                            triStateMergeAdapter.setHistory();

                        } else {
                            triStateMergeAdapter.setTutorial();

                        }
                    }
                } else if (SearchType == 2) {
                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                        // Reuses the artist loader restarted in onTextChanged.
                        getLoaderManager().initLoader(loaderID, null, new SearchArtists());
                    } else {
                        // Stops artist results for the old text.
                        getLoaderManager().destroyLoader(loaderID);
                        Builder builder = TriStateMergeAdapter.builder();
                        Activity activity = getActivity();
                        LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                        // New artist history view.
                        View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                        final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                        LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
                        // Clear control for artist history.
                        ClearHistory.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ArtistHistory.clear();
                                prefs = getActivity().getSharedPreferences("HistoryPrefs", Context.MODE_PRIVATE);
                                // Removes ArtistHistoryString only.
                                prefs.edit().remove("ArtistHistoryString").apply();
                                triStateMergeAdapter.setTutorial();
                            }
                        });
                        // Full-size params.
                        AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.MATCH_PARENT);
                        HistoryLayout.setLayoutParams(LLParams1);
                        // One row per artist query.
                        for (int x = 0; x < ArtistHistory.size(); x++) {
                            // Captured index.
                            final int i = x;
                            LinearLayout RowLayout = new LinearLayout(getActivity());
                            RowLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            RowLayout.setLayoutParams(LLParams3);
                            RowLayout.setPadding(20, 20, 10, 10);
                            RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            TextView historyTextView = new TextView(getActivity());
                            historyTextView.setText(ArtistHistory.elementAt(x));
                            historyTextView.setTextSize(20);
                            historyTextView.setTextColor(getResources().getColor(R.color.black));
                            historyTextView.setPadding(20, 0, 0, 0);
                            LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            historyTextView.setLayoutParams(LLParams2);
                            historyTextView.setEllipsize(null);

                            // Divider strip.
                            LinearLayout LL = new LinearLayout(getActivity());
                            LL.setBackgroundColor(getResources().getColor(R.color.black));
                            LL.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 2);
                            LL.setLayoutParams(LLParams);
                            // A tap refills the box and restarts SearchArtists.
                            RowLayout.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    searchBox.setText(ArtistHistory.get(i));
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                }

                            });

                            // Text then divider.
                            RowLayout.addView(historyTextView);
                            RowLayout.addView(LL);
                            HistoryLayout.addView(RowLayout);
                        }
                        // Error view.
                        builder.errorView(inflater.inflate(R.layout.search_empty, null));
                        builder.loadingView(inflater.inflate(R.layout.loading, null),
                                TwoStageLoaderResult.Stage.First);
                        builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                        builder.importingView(inflater.inflate(R.layout.importing, null));
                        builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                        // History state for artists.
                        builder.historyView(view);
                        EntityAdapter.EntityDisplayStrategy<Artist> displayStrategy = EntityDisplayStrategies.ARTIST_DISPLAY_STRATEGY;
                        // New artist adapter.
                        listAdapterArtist = new EntityAdapter.Builder<Artist>(activity, displayStrategy, inflater)
                                .downloadManager(downloadManager)
                                .cachedTrackData(cachedTrackData)
                                .favoritesManager(favoritesManager)
                                .build();

                        listAdapterArtist.setDividerVisible(false);
                        builder.listAdapter(listAdapterArtist);
                        // Second-stage loading row.
                        builder.loadingView(
                                ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                TwoStageLoaderResult.Stage.Second);
                        // Replaces the previous artist merged adapter.
                        triStateMergeAdapter = builder.build();
                        setListAdapter(triStateMergeAdapter);
                        // ArtistHistory decides between history and tutorial.
                        if (ArtistHistory.size() > 0) {
                            triStateMergeAdapter.setHistory();

                        } else {
                            triStateMergeAdapter.setTutorial();

                        }
                    }
                } else if (SearchType == 3) {
                    if (AdvancedSearchActivity.this.searchBox.getText().toString().length() != 0) {
                        // Reuses the fan loader restarted in onTextChanged.
                        getLoaderManager().initLoader(loaderID, null, new SearchFans());
                    } else {
                        // Stops fan results for the old text.
                        getLoaderManager().destroyLoader(loaderID);

                        Builder builder = TriStateMergeAdapter.builder();
                        Activity activity = getActivity();
                        LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
                        // New fan history view.
                        View view =LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
                        final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
                        LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
                        // Clear control for fan history.
                        ClearHistory.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                FanHistory.clear();
                                prefs = getActivity().getSharedPreferences("HistoryPrefs", Context.MODE_PRIVATE);
                                // Removes FanHistoryString only.
                                prefs.edit().remove("FanHistoryString").apply();
                                triStateMergeAdapter.setTutorial();
                            }
                        });
                        // Full-size params.
                        AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.MATCH_PARENT);
                        HistoryLayout.setLayoutParams(LLParams1);
                        // One row per fan query.
                        for (int x = 0; x < FanHistory.size(); x++) {
                            // Captured index.
                            final int i = x;
                            LinearLayout RowLayout = new LinearLayout(getActivity());
                            RowLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            RowLayout.setLayoutParams(LLParams3);
                            RowLayout.setPadding(20, 20, 10, 10);
                            RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            TextView historyTextView = new TextView(getActivity());
                            historyTextView.setText(FanHistory.elementAt(x));
                            historyTextView.setTextSize(20);
                            historyTextView.setTextColor(getResources().getColor(R.color.black));
                            historyTextView.setPadding(20, 0, 0, 0);
                            LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            historyTextView.setLayoutParams(LLParams2);
                            historyTextView.setEllipsize(null);

                            // Divider strip.
                            LinearLayout LL = new LinearLayout(getActivity());
                            LL.setBackgroundColor(getResources().getColor(R.color.black));
                            LL.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 2);
                            LL.setLayoutParams(LLParams);
                            // A tap refills the box and restarts SearchFans.
                            RowLayout.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    searchBox.setText(FanHistory.get(i));
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                                }

                            });

                            // Text then divider.
                            RowLayout.addView(historyTextView);
                            RowLayout.addView(LL);
                            HistoryLayout.addView(RowLayout);
                        }
                        // Error view.
                        builder.errorView(inflater.inflate(R.layout.search_empty, null));
                        builder.loadingView(inflater.inflate(R.layout.loading, null),
                                TwoStageLoaderResult.Stage.First);
                        builder.emptyView(inflater.inflate(R.layout.search_empty, null));
                        builder.importingView(inflater.inflate(R.layout.importing, null));
                        builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
                        // History state for fans.
                        builder.historyView(view);
                        EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
                        // New fan adapter.
                        listAdapterFan = new EntityAdapter.Builder<Fan>(activity, displayStrategy, inflater)
                                .downloadManager(downloadManager)
                                .cachedTrackData(cachedTrackData)
                                .favoritesManager(favoritesManager)
                                .build();

                        listAdapterFan.setDividerVisible(false);
                        builder.listAdapter(listAdapterFan);
                        // Second-stage loading row.
                        builder.loadingView(
                                ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading),
                                TwoStageLoaderResult.Stage.Second);
                        // Replaces the previous fan merged adapter.
                        triStateMergeAdapter = builder.build();
                        setListAdapter(triStateMergeAdapter);
                        // FanHistory decides between history and tutorial.
                        if (FanHistory.size() > 0) {
                            triStateMergeAdapter.setHistory();

                        } else {
                            triStateMergeAdapter.setTutorial();

                        }
                    }
                }
            }
        });
    }

    /**
     * Hands the fragment's arguments to the base class's setCurrentProfile when the fragment is
     * created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        setCurrentProfile(args);
    }

	/**
	 * Reloads all four histories from preferences and rebuilds the merged adapter for the current
	 * SearchType. A pending friendtest then switches to fan search and rebuilds once more. It runs
	 * after onStart, so it replaces the track adapter set there.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Cleared first so reloading does not add stored entries on top of entries already in
		// memory.
		TrackHistory.clear();
		AlbumHistory.clear();
		ArtistHistory.clear();
		FanHistory.clear();

		// histories are stored as ";"-separated strings
		prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);		
		// null means nothing has been stored yet for that type.
		String strTrackHistory = prefs.getString("TrackHistoryString", null);
		String strAlbumHistory = prefs.getString("AlbumHistoryString", null);
		String strArtistHistory = prefs.getString("ArtistHistoryString", null);
		String strFanHistory = prefs.getString("FanHistoryString", null);
		
		// Logs each raw stored string, null included.
		Log.i(TAG, "TracksTest REBUILD" + strTrackHistory);
		Log.i(TAG, "TracksTest REBUILD" + strAlbumHistory);
		Log.i(TAG, "TracksTest REBUILD" + strArtistHistory);
		Log.i(TAG, "TracksTest REBUILD" + strFanHistory);
		
		if(strTrackHistory != null){
			// split(';') turns 'rock;jazz' into ['rock', 'jazz']; split also drops trailing empty
			// pieces, so 'rock;' gives just ['rock'].
			String[] tokensTracks = strTrackHistory.split(";");
			// Appended in stored order, which becomes the row order.
			Collections.addAll(TrackHistory, tokensTracks);
		}
		if(strAlbumHistory != null){
			String[] tokensAlbums = strAlbumHistory.split(";");
			Collections.addAll(AlbumHistory, tokensAlbums);
		}
		if(strArtistHistory != null){
			String[] tokensArtists = strArtistHistory.split(";");
			Collections.addAll(ArtistHistory, tokensArtists);
		}
		if(strFanHistory != null){
			String[] tokensFan = strFanHistory.split(";");
			Collections.addAll(FanHistory, tokensFan);
		}
		
		// One branch per current type. Each builds what a type switch builds and ends by setting
		// the chooser icon itself, because no chooser handler ran.
		if(SearchType == 0){
		TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
		final Activity context = getActivity();
		final LayoutInflater inflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Light);

		// History view built from the freshly reloaded TrackHistory.
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
		final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
		final LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
		// Clear control for track history after a resume.
		ClearHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackHistory.clear();	
				prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);	
				// Removes TrackHistoryString only.
				prefs.edit().remove("TrackHistoryString").apply();
				triStateMergeAdapter.setTutorial();
			}
		});
		
		// FILL_PARENT is the older name for MATCH_PARENT and has the same value.
		AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
		HistoryLayout.setLayoutParams(LLParams1);
		
		// One row per reloaded track query.
		for(int x=0;x<TrackHistory.size();x++){
			
			// Captured index for the row click.
			final int i5 = x;
			
			final LinearLayout RowLayout = new LinearLayout(getActivity());
			RowLayout.setOrientation(LinearLayout.VERTICAL);		
			LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			RowLayout.setLayoutParams( LLParams3 );
			// Pixel padding for the row.
			RowLayout.setPadding(20, 20, 10, 10);
			RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
				
			final TextView historyTextView = new TextView(getActivity());
			historyTextView.setText(TrackHistory.elementAt(x));
			historyTextView.setTextSize(20f);
			historyTextView.setTextColor(getResources().getColor(R.color.black));
			historyTextView.setPadding(20, 0, 0, 0);
			LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			historyTextView.setLayoutParams( LLParams2 );
			historyTextView.setEllipsize(null);
			
			// thin divider line below the entry
			final LinearLayout LL = new LinearLayout(getActivity());
			// Black background on a 2-pixel strip.
			LL.setBackgroundColor(getResources().getColor(R.color.black));
			LL.setOrientation(LinearLayout.VERTICAL);		
			LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2);
			LL.setLayoutParams( LLParams );

			// A tap refills the box and restarts SearchTracks through the watcher.
			RowLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchBox.setText(TrackHistory.get(i5));
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
		   	});
			
			// Text then divider.
			RowLayout.addView(historyTextView);
			RowLayout.addView(LL);
			HistoryLayout.addView(RowLayout);
		}
		
		// Error and empty states, inflated separately.
		builder.errorView(inflater.inflate(R.layout.search_empty, null));
		builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
		builder.emptyView(inflater.inflate(R.layout.search_empty, null));
		builder.importingView(inflater.inflate(R.layout.importing, null));
		builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
		// History state for tracks.
		builder.historyView(view);
		
		EntityAdapter.EntityDisplayStrategy<Track> displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
		// Track adapter without tracksContainer.
		listAdapterTrack = new EntityAdapter.Builder<Track>(context, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
		listAdapterTrack.setDividerVisible(false);
		builder.listAdapter(listAdapterTrack);
		// Second-stage loading row.
		builder.loadingView(ViewUtils.createProgressEntityRow(context, inflater, listResults, R.string.loading),TwoStageLoaderResult.Stage.Second);
		// Replaces the onStart adapter.
		triStateMergeAdapter = builder.build();

		setListAdapter(triStateMergeAdapter);
		// A query still in the box, such as the shared query that onViewCreated put back, restarts
		// the track search on resume instead of showing history.
		if(searchBox.getText().toString().length() != 0){
			getLoaderManager().restartLoader(loaderID, null, new SearchTracks() );		
		}else if(TrackHistory.size() > 0){
			triStateMergeAdapter.setHistory();	
		}else{
			triStateMergeAdapter.setTutorial();
		}
		// Songs icon for type 0.
		ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_songs_tab_icon));
		}else if(SearchType == 1){
			// Album rebuild on resume.
			TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
			final Activity context = getActivity();
			final LayoutInflater inflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Light);

			// History view from the reloaded AlbumHistory.
			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
			final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
			final LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
			// Clear control for album history.
			ClearHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlbumHistory.clear();
					prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);	
					// Removes AlbumHistoryString only.
					prefs.edit().remove("AlbumHistoryString").apply();
					triStateMergeAdapter.setTutorial();
				}
			});
			
			// Full-size params.
			AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
			HistoryLayout.setLayoutParams(LLParams1);
			
			// One row per album query.
			for(int x=0;x<AlbumHistory.size();x++){
				
				// Captured index.
				final int i5 = x;
				
				final LinearLayout RowLayout = new LinearLayout(getActivity());
				RowLayout.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				RowLayout.setLayoutParams( LLParams3 );
				RowLayout.setPadding(20, 20, 10, 10);
				RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
					
				final TextView historyTextView = new TextView(getActivity());
				historyTextView.setText(AlbumHistory.elementAt(x));
				historyTextView.setTextSize(20f);
				historyTextView.setTextColor(getResources().getColor(R.color.black));
				historyTextView.setPadding(20, 0, 0, 0);
				LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				historyTextView.setLayoutParams( LLParams2 );
				historyTextView.setEllipsize(null);
				
				// Divider strip.
				final LinearLayout LL = new LinearLayout(getActivity());
				LL.setBackgroundColor(getResources().getColor(R.color.black));
				LL.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2);
				LL.setLayoutParams( LLParams );

				// A tap refills the box and restarts SearchAlbums.
				RowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchBox.setText(AlbumHistory.get(i5));
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					}
			   	});
				
				// Text then divider.
				RowLayout.addView(historyTextView);
				RowLayout.addView(LL);
				HistoryLayout.addView(RowLayout);
			}
			
			// Error view.
			builder.errorView(inflater.inflate(R.layout.search_empty, null));
			builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
			builder.emptyView(inflater.inflate(R.layout.search_empty, null));
			builder.importingView(inflater.inflate(R.layout.importing, null));
			builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
			// History state.
			builder.historyView(view);
			
			EntityAdapter.EntityDisplayStrategy<Album> displayStrategy = EntityDisplayStrategies.ALBUM_DISPLAY_STRATEGY;
			// Album adapter.
			listAdapterAlbum = new EntityAdapter.Builder<Album>(context, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
			listAdapterAlbum.setDividerVisible(false);
			builder.listAdapter(listAdapterAlbum);
			// Second-stage loading row.
			builder.loadingView(ViewUtils.createProgressEntityRow(context, inflater, listResults, R.string.loading),TwoStageLoaderResult.Stage.Second);
			// Replaces the onStart adapter.
			triStateMergeAdapter = builder.build();

			setListAdapter(triStateMergeAdapter);
			// A query in the box restarts the album search; otherwise history or tutorial.
			if(searchBox.getText().toString().length() != 0){
				getLoaderManager().restartLoader(loaderID, null, new SearchAlbums() );		
			}else if(AlbumHistory.size() > 0){
				triStateMergeAdapter.setHistory();	
			}else{
				triStateMergeAdapter.setTutorial();
			}
		// Albums icon for type 1.
		ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_albums_tab_icon));
		}else if(SearchType == 2){
			// Artist rebuild on resume.
			TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
			final Activity context = getActivity();
			final LayoutInflater inflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Light);

			// History view from the reloaded ArtistHistory.
			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
			final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
			final LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
			// Clear control for artist history.
			ClearHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArtistHistory.clear();
					prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);	
					// Removes ArtistHistoryString only.
					prefs.edit().remove("ArtistHistoryString").apply();
					triStateMergeAdapter.setTutorial();
				}
			});
			
			// Full-size params.
			AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
			HistoryLayout.setLayoutParams(LLParams1);
			
			// One row per artist query.
			for(int x=0;x<ArtistHistory.size();x++){
				
				// Captured index.
				final int i5 = x;
				
				final LinearLayout RowLayout = new LinearLayout(getActivity());
				RowLayout.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				RowLayout.setLayoutParams( LLParams3 );
				RowLayout.setPadding(20, 20, 10, 10);
				RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
					
				final TextView historyTextView = new TextView(getActivity());
				historyTextView.setText(ArtistHistory.elementAt(x));
				historyTextView.setTextSize(20f);
				historyTextView.setTextColor(getResources().getColor(R.color.black));
				historyTextView.setPadding(20, 0, 0, 0);
				LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				historyTextView.setLayoutParams( LLParams2 );
				historyTextView.setEllipsize(null);
				
				// Divider strip.
				final LinearLayout LL = new LinearLayout(getActivity());
				LL.setBackgroundColor(getResources().getColor(R.color.black));
				LL.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2);
				LL.setLayoutParams( LLParams );

				// A tap refills the box and restarts SearchArtists.
				RowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchBox.setText(ArtistHistory.get(i5));
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					}
			   	});
				
				// Text then divider.
				RowLayout.addView(historyTextView);
				RowLayout.addView(LL);
				HistoryLayout.addView(RowLayout);
			}
			
			// Error view.
			builder.errorView(inflater.inflate(R.layout.search_empty, null));
			builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
			builder.emptyView(inflater.inflate(R.layout.search_empty, null));
			builder.importingView(inflater.inflate(R.layout.importing, null));
			builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
			// History state.
			builder.historyView(view);
			
			EntityAdapter.EntityDisplayStrategy<Artist> displayStrategy = EntityDisplayStrategies.ARTIST_DISPLAY_STRATEGY;
			// Artist adapter.
			listAdapterArtist = new EntityAdapter.Builder<Artist>(context, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
			listAdapterArtist.setDividerVisible(false);
			builder.listAdapter(listAdapterArtist);
			// Second-stage loading row.
			builder.loadingView(ViewUtils.createProgressEntityRow(context, inflater, listResults, R.string.loading),TwoStageLoaderResult.Stage.Second);
			// Replaces the onStart adapter.
			triStateMergeAdapter = builder.build();

			setListAdapter(triStateMergeAdapter);
			// A query in the box restarts the artist search; otherwise history or tutorial.
			if(searchBox.getText().toString().length() != 0){
				getLoaderManager().restartLoader(loaderID, null, new SearchArtists() );		
			}else if(ArtistHistory.size() > 0){
				triStateMergeAdapter.setHistory();	
			}else{
				triStateMergeAdapter.setTutorial();
			}
		// Artists icon for type 2.
		ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.mymusic_artists_tab_icon));
		}else if(SearchType == 3){
			// Fan rebuild on resume.
			TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
			final Activity context = getActivity();
			final LayoutInflater inflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Light);

			// History view from the reloaded FanHistory.
			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
			final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
			final LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
			// Clear control for fan history.
			ClearHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FanHistory.clear();
					prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);	
					// Removes FanHistoryString only.
					prefs.edit().remove("FanHistoryString").apply();
					triStateMergeAdapter.setTutorial();
				}
			});
			
			// Full-size params.
			AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
			HistoryLayout.setLayoutParams(LLParams1);
			
			// One row per fan query.
			for(int x=0;x<FanHistory.size();x++){
				
				// Captured index.
				final int i5 = x;
				
				final LinearLayout RowLayout = new LinearLayout(getActivity());
				RowLayout.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				RowLayout.setLayoutParams( LLParams3 );
				RowLayout.setPadding(20, 20, 10, 10);
				RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
					
				final TextView historyTextView = new TextView(getActivity());
				historyTextView.setText(FanHistory.elementAt(x));
				historyTextView.setTextSize(20f);
				historyTextView.setTextColor(getResources().getColor(R.color.black));
				historyTextView.setPadding(20, 0, 0, 0);
				LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				historyTextView.setLayoutParams( LLParams2 );
				historyTextView.setEllipsize(null);
				
				// Divider strip.
				final LinearLayout LL = new LinearLayout(getActivity());
				LL.setBackgroundColor(getResources().getColor(R.color.black));
				LL.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2);
				LL.setLayoutParams( LLParams );

				// A tap refills the box and restarts SearchFans.
				RowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchBox.setText(FanHistory.get(i5));
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					}
			   	});
				
				// Text then divider.
				RowLayout.addView(historyTextView);
				RowLayout.addView(LL);
				HistoryLayout.addView(RowLayout);
			}
			
			// Error view.
			builder.errorView(inflater.inflate(R.layout.search_empty, null));
			builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
			builder.emptyView(inflater.inflate(R.layout.search_empty, null));
			builder.importingView(inflater.inflate(R.layout.importing, null));
			builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
			// History state.
			builder.historyView(view);
			
			EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
			// Fan adapter.
			listAdapterFan = new EntityAdapter.Builder<Fan>(context, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
			listAdapterFan.setDividerVisible(false);
			builder.listAdapter(listAdapterFan);
			// Second-stage loading row.
			builder.loadingView(ViewUtils.createProgressEntityRow(context, inflater, listResults, R.string.loading),TwoStageLoaderResult.Stage.Second);
			// Replaces the onStart adapter.
			triStateMergeAdapter = builder.build();

			setListAdapter(triStateMergeAdapter);
			// A query in the box restarts the fan search; otherwise history or tutorial.
			if(searchBox.getText().toString().length() != 0){
				getLoaderManager().restartLoader(loaderID, null, new SearchFans() );		
			}else if(FanHistory.size() > 0){
				triStateMergeAdapter.setHistory();	
			}else{
				triStateMergeAdapter.setTutorial();
			}
		// Friend icon for type 3.
		ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
		}else{
			// A SearchType outside 0 to 3 only sets a background icon, so the track adapter from
			// onStart stays on the list.
			ivSearchType.setBackgroundResource(R.drawable.mymusic_songs_tab_icon);
		}
		
		// a pending request to open the fan search switches to that type
		if(friendtest == 1){
			// Reset before rebuilding so the next resume takes the normal path.
			friendtest = 0;
		 	// Forces fan search regardless of the branch that just ran, which rebuilds the list a
		 	// second time.
		 	SearchType = 3;
			TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
			final Activity context = getActivity();
			final LayoutInflater inflater = ViewUtils.buildLocalInflater(context, R.style.MelratixTheme_Light);

			// History view from FanHistory.
			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.recent_searches_tracks, null);
			final LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);
			final LinearLayout ClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
			// Clear control for fan history.
			ClearHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FanHistory.clear();
					prefs = getActivity().getSharedPreferences("HistoryPrefs", getActivity().MODE_PRIVATE);	
					// Removes FanHistoryString only.
					prefs.edit().remove("FanHistoryString").apply();
					triStateMergeAdapter.setTutorial();
				}
			});
			
			// Full-size params.
			AbsListView.LayoutParams LLParams1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
			HistoryLayout.setLayoutParams(LLParams1);
			
			// One row per fan query.
			for(int x=0;x<FanHistory.size();x++){
				
				// Captured index.
				final int i5 = x;
				
				final LinearLayout RowLayout = new LinearLayout(getActivity());
				RowLayout.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				RowLayout.setLayoutParams( LLParams3 );
				RowLayout.setPadding(20, 20, 10, 10);
				RowLayout.setBackgroundColor(getResources().getColor(R.color.white));
					
				final TextView historyTextView = new TextView(getActivity());
				historyTextView.setText(FanHistory.elementAt(x));
				historyTextView.setTextSize(20f);
				historyTextView.setTextColor(getResources().getColor(R.color.black));
				historyTextView.setPadding(20, 0, 0, 0);
				LinearLayout.LayoutParams LLParams2 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				historyTextView.setLayoutParams( LLParams2 );
				historyTextView.setEllipsize(null);
				
				// Divider strip.
				final LinearLayout LL = new LinearLayout(getActivity());
				LL.setBackgroundColor(getResources().getColor(R.color.black));
				LL.setOrientation(LinearLayout.VERTICAL);		
				LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 2);
				LL.setLayoutParams( LLParams );

				// A tap refills the box and restarts SearchFans.
				RowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchBox.setText(FanHistory.get(i5));
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					}
			   	});
				
				// Text then divider.
				RowLayout.addView(historyTextView);
				RowLayout.addView(LL);
				HistoryLayout.addView(RowLayout);
			}
			
			// Error view.
			builder.errorView(inflater.inflate(R.layout.search_empty, null));
			builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
			builder.emptyView(inflater.inflate(R.layout.search_empty, null));
			builder.importingView(inflater.inflate(R.layout.importing, null));
			builder.tutorialView(inflater.inflate(R.layout.tutorial, null));
			// History state.
			builder.historyView(view);
			
			EntityAdapter.EntityDisplayStrategy<Fan> displayStrategy = EntityDisplayStrategies.FAN_DISPLAY_STRATEGY;
			// Fan adapter.
			listAdapterFan = new EntityAdapter.Builder<Fan>(context, displayStrategy, inflater).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();
			listAdapterFan.setDividerVisible(false);
			builder.listAdapter(listAdapterFan);
			// Second-stage loading row.
			builder.loadingView(ViewUtils.createProgressEntityRow(context, inflater, listResults, R.string.loading),TwoStageLoaderResult.Stage.Second);
			// Replaces the adapter built by the branch above.
			triStateMergeAdapter = builder.build();

			setListAdapter(triStateMergeAdapter);
			// A query in the box starts the fan search at once; otherwise history or tutorial.
			if(searchBox.getText().toString().length() != 0){
				getLoaderManager().restartLoader(loaderID, null, new SearchFans() );		
			}else if(FanHistory.size() > 0){
				triStateMergeAdapter.setHistory();	
			}else{
				triStateMergeAdapter.setTutorial();
			}
		// Friend icon, since fan search is now active.
		ivSearchType.setImageDrawable(getResources().getDrawable(R.drawable.ad_friend2));
		}
	}

    /**
     * Sends the base 'AdvancedSearch' screen view and returns the fragment layout. searchBox is
     * taken from one inflation while the returned view comes from a second one, and onViewCreated
     * later reassigns searchBox from the returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
        Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
        tracker.setScreenName("AdvancedSearch");
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
            tracker.enableAdvertisingIdCollection(true);
        }
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        // This inflation is used only to find the box; it is not the view returned.
        searchBox = (EditText) inflater.inflate(R.layout.advanced_search, container, false).findViewById(R.id.searchbox);

        return inflater.inflate(R.layout.advanced_search, container, false);
    }

    /**
     * Looks up every view field in the returned layout and refills the box with the shared query.
     * That setText fires no watcher, because onActivityCreated adds the watcher later.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Closed-arrow bitmap, ready before any dismiss listener can use it.
        bmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.triangle_white);

        linClearHistory = (LinearLayout) view.findViewById(R.id.clearHistory);
        ivSearchType = (ImageView) view.findViewById(R.id.ivSearchType);
        ivSearchTypeArrow = (ImageView) view.findViewById(R.id.ivSearchTypeArrow);
        ivSearchBackArrow = (ImageView) view.findViewById(R.id.ivSearchBackArrow);
        linSearchType = (LinearLayout) view.findViewById(R.id.linSearchType);
        // Stored statically; later adapter builds pass it to createProgressEntityRow.
        listResults = (ListView) view.findViewById(R.id.list);

        searchBox = (EditText) view.findViewById(R.id.searchbox);
        // The box is pre-filled with the query shared on MelratixBaseActivity2, so the search text
        // carries over when this screen opens.
        searchBox.setText(MelratixBaseActivity2.Query);
    }

    /**
     * Saves nothing beyond the default. The search type and the query persist only through static
     * fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Nulls the static view references so they do not outlive the destroyed view, and resets
     * isOpen so the next view starts with the chooser closed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        linSearchType = null;
        listResults = null;
        popupMenu = null;
        isOpen = false;
    }

    /**
     * Wraps the bitmap in a drawable that rotates the canvas about the bitmap's centre on every
     * draw, so the bitmap is never copied or rotated itself.
     */
    public Drawable getRotateDrawable(final Bitmap b, final float angle) {
        final Drawable dr = new BitmapDrawable(getResources(), b) {
            @Override
            public void draw(final Canvas canvas) {
                // save and restore bracket the rotation, so later drawing on the same canvas is
                // not rotated.
                canvas.save();
                // The pivot uses integer division: a 41 by 20 bitmap pivots at (20, 10).
                canvas.rotate(angle, b.getWidth() / 2, b.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return dr;
    }

    /**
     * When the sender is the clear-history view, clears only the active type's in-memory history.
     * Stored preferences and the current list state are left unchanged.
     */
    @Override
    public void onClick(View v) {
        // Identity comparison with the view found in onViewCreated.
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

    /**
     * Puts a track-type merged adapter with error, loading, empty and importing views on the list,
     * but with no tutorial or history view. onResume, which follows, replaces it with the adapter
     * for the current type.
     */
    @Override
    public void onStart() {
        super.onStart();

        // build our tri-state merge adapter
        TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();

        // The light-themed inflater is also used for every state view here.
        Activity activity = getActivity();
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
        // Same adapter settings as the rebuilds elsewhere.
        listAdapterTrack.setDividerVisible(false);
        builder.listAdapter(listAdapterTrack);

        // listResults was set in onViewCreated, which runs before onStart.
        builder.loadingView(ViewUtils.createProgressEntityRow(activity, inflater, listResults, R.string.loading), TwoStageLoaderResult.Stage.Second);

        // build the adapter
        triStateMergeAdapter = builder.build();

        // register to the list
        setListAdapter(triStateMergeAdapter);
    }

    /**
     * Records the query in the active type's history and in analytics, then acts on the clicked
     * item. Placeholder rows do nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // && binds tighter than ||, so each instanceof test is paired only with its own id or
        // title check.
        Object tempobj = l.getItemAtPosition(position);
        // header placeholder rows are not clickable
        if (tempobj instanceof Track && ((Track) tempobj).getId() == 999999999l || tempobj instanceof Album && ((Album) tempobj).getTitle().equals("Results Header...") || tempobj instanceof Artist && ((Artist) tempobj).getId() == 999999999l || tempobj instanceof Fan && ((Fan) tempobj).getId() == 999999999l) {

        } else {
            if (SearchType == 0) {
                // The query is recorded, and its analytics event sent, only the first time it
                // leads to a click for this type while it is in history.
                if (!this.TrackHistory.contains(searchBox.getText().toString())) {
                    this.TrackHistory.add(searchBox.getText().toString());
                    Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
                    if (Main.GoogleAnalyticsShouldEnalbeAdId == 1) {
                        tracker.enableAdvertisingIdCollection(true);
                    }
                    // The event label is the query text, and the action names the type.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Search")
                            .setAction("Track Search")
                            .setLabel(searchBox.getText().toString())
                            .build());

                    // this.prefs is the handle opened in onResume. The string is appended to in
                    // the same way as in the IME handler.
                    if (this.prefs.getString("TrackHistoryString", null) != null) {
                        this.prefs.edit().putString("TrackHistoryString", this.prefs.getString("TrackHistoryString", null) + ";" + searchBox.getText().toString()).apply();
                    } else {
                        this.prefs.edit().putString("TrackHistoryString", searchBox.getText().toString()).apply();
                    }
                }
            } else if (SearchType == 1) {
                // Album clicks record album queries.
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
                // Artist clicks record artist queries.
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
                // Fan clicks record fan queries.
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
            // Runs for every non-placeholder click after history is saved; the long id is narrowed
            // to int.
            tryOnListItemClick(l, position, (int) id);
            // Hides the keyboard after the action, using the box's window token.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }

    /**
     * Dispatches a clicked result by type: a track plays, an album or artist opens its view, and a
     * fan opens a dashboard fragment.
     */
    public void tryOnListItemClick(ListView l, int position, int id) {
        if (SearchType == 0) {
            // The genre radio is switched off before the item is checked, even if it turns out not
            // to be a Track.
            sm.setIsGenreRadioOn(false);
            Object tempobj = l.getItemAtPosition(position);
            if (tempobj instanceof Track) {
                // Looks up the track's token in the cached data to check whether it can play.
                TrackToken trackToken = cachedTrackData.getTrackTokenFor((EntityObject) tempobj);

                // A null token counts as playable; only a non-null token that reports not playable
                // shows the license dialog.
                if (trackToken != null && !trackToken.isPlayable()) {
                    MyAlertDialogFragment.newInstance(R.string.license_unavailable_title, R.string.license_unavailable).show(getMelratixBaseActivity());
                } else {
                    addToCurrentPlaylist(position);
                }
            }
        } else if (SearchType == 1) {
            // The album is looked up by the row id passed in, not by position.
            EntityViewLauncher.view(getMelratixBaseActivity(), listAdapterAlbum.getItem(id), currentProfile);
        } else if (SearchType == 2) {
            // The artist is also looked up by row id.
            Artist artist = listAdapterArtist.getItem(id);

            // Suggestion names are cut at the "_MelratixSuggestion" marker, so "Band_MelratixSuggestion"
            // becomes "Band" and "A_B_MelratixSuggestion" becomes "A_B". The adapter's artist object itself is
            // changed, so the list keeps the shortened name.
            if (artist.getName().contains("_MelratixSuggestion")) {
                artist.setName(artist.getName().substring(0, artist.getName().indexOf("_MelratixSuggestion")));
            }
            EntityViewLauncher.view(getMelratixBaseActivity(), listAdapterArtist.getItem(id), currentProfile);
        } else if (SearchType == 3) {
            // This local currentProfile hides the inherited field within this branch.
            CurrentProfile currentProfile = new CurrentProfile();
            // The item at the clicked position is cast to Fan directly.
            Fan fan = (Fan) l.getItemAtPosition(position);
            currentProfile.profileOfFan = fan;
            // With no logged-in user, UserNotLoggedInException is thrown out of the click.
            if (authenticationManager.getUser() == null) {
                throw new AuthenticationManager.UserNotLoggedInException();
            }
            // Case-insensitive match: 'Anna' against 'anna' sets isLoggedInUser to true.
            currentProfile.isLoggedInUser = authenticationManager.getUser().getUsername().toLowerCase().equals(fan.getFanUsername().toLowerCase());
            // The picture address is built from the fan's username with a fixed size segment.
            currentProfile.profilePictureURL = "http://www.musicservice.example/photos/users/" + fan.getFanUsername() + "/160.jpg?no_placeholders=true";
            // 7 is only an initial capacity; three entries are stored.
            final Bundle args = new Bundle(7);
            args.putString("TitleParam", "Dashboard");
            args.putSerializable("HeaderParam", ProfilesHeaderFragment.class.getName());
            args.putSerializable("CurrentProfileParam", currentProfile);
            // Creates DashboardFragment by class name, with the header class named in the
            // arguments.
            final Fragment frag = Fragment.instantiate(getActivity(), DashboardFragment.class.getName(), args);

            // Replaces the fragment container with slide animations and adds the change to the
            // back stack under the fragment's class name, so back returns to this search.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.fragment_container, frag)
                    .addToBackStack(frag.getClass().getName())
                    .commit();
        }
    }

    /**
     * Plays the clicked track alone, as a one-item list starting at index 0, and opens the player.
     * If the player controller is not bound, nothing happens.
     */
    private void addToCurrentPlaylist(int currentTrackPosition) {
        MelratixBaseActivity2 melratixBaseActivity = getMelratixBaseActivity();
        if (melratixBaseActivity.isPlayerControllerBound()) {
            Vector<Track> theTracks = new Vector<Track>();
            theTracks.clear();
            // The list position is used directly as an index into the track adapter.
            Track track = listAdapterTrack.getItem(currentTrackPosition);
            theTracks.add(track);
            // The immutable copy is what playTracks receives.
            ImmutableList<Track> ImmutableTracks = ImmutableList.copyOf(theTracks);
            melratixBaseActivity.getPlayerController().playTracks(ImmutableTracks, null, 0);
            PlayerFragment.showPlayer(melratixBaseActivity);
        }
    }

    /**
     * Loader callbacks for fan search. The query is read from the box when the loader is created.
     */
    public class SearchFans implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<domain.models.Fan>> {

        @Override
        public Loader<TwoStageListLoaderResult<domain.models.Fan>> onCreateLoader(int id, Bundle bundle) {

            // setLoading runs whenever the loader is created, so each restart shows the loading
            // state.
            triStateMergeAdapter.setLoading();
            // Concatenating with "" turns the box text into a String; 'Own' is passed on
            // unchanged.
            return new FriendsSearchLoader(getActivity(), "Own", cachedTrackData, searchBox.getText() + "");
        }

        @Override
        public void onLoadFinished(Loader<TwoStageListLoaderResult<domain.models.Fan>> loader,
                                   TwoStageListLoaderResult<domain.models.Fan> result) {
            // A failed load switches the whole list to the error view.
            if (result.isException()) {
                triStateMergeAdapter.setError();
            } else {
                // On success the fan adapter's values are replaced by the new data.
                listAdapterFan.replaceValues(result.data);
                // No empty-result check follows here, unlike the other three callbacks, so an
                // empty result stays in the loaded state.
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                listAdapterFan.refreshStatuses();
            }

        }

        @Override
        public void onLoaderReset(Loader<TwoStageListLoaderResult<domain.models.Fan>> loader) {
        }

    }

    /**
     * Loader callbacks for artist search.
     */
    public class SearchArtists implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<domain.models.Artist>> {

        @Override
        public Loader<TwoStageListLoaderResult<domain.models.Artist>> onCreateLoader(int id, Bundle bundle) {

            // Loading state for each new artist query.
            triStateMergeAdapter.setLoading();
            // Entity.Artist selects the entity kind; the final argument is passed as given.
            return new SearchLoaderArtists(getActivity(), cachedTrackData, Entity.Artist, searchBox.getText() + "", 1);
        }

        @Override
        public void onLoadFinished(Loader<TwoStageListLoaderResult<domain.models.Artist>> loader,
                                   TwoStageListLoaderResult<domain.models.Artist> result) {
            // Errors switch to the error view.
            if (result.isException()) {
                triStateMergeAdapter.setError();
            } else {
                // Replaces the artist adapter's values.
                listAdapterArtist.replaceValues(result.data);
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                listAdapterArtist.refreshStatuses();
                // Suggestion is cleared after every successful artist load.
                if (Suggestion != null) {
                    Suggestion = null;
                }
                // setEmpty runs after setLoaded, so an empty result ends in the empty state.
                if (result.isEmptyResult()) {
                    triStateMergeAdapter.setEmpty();
                }
            }

        }

        @Override
        public void onLoaderReset(Loader<TwoStageListLoaderResult<domain.models.Artist>> loader) {
        }

    }

    /**
     * Loader callbacks for track search.
     */
    public class SearchTracks implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<domain.models.Track>> {

        @Override
        public Loader<TwoStageListLoaderResult<domain.models.Track>> onCreateLoader(int id, Bundle bundle) {

            // Loading state for each new track query.
            triStateMergeAdapter.setLoading();
            // Entity.Track selects the entity kind.
            return new SearchLoaderTracks(getActivity(), cachedTrackData, Entity.Track, searchBox.getText() + "", 1);
        }

        @Override
        public void onLoadFinished(Loader<TwoStageListLoaderResult<domain.models.Track>> loader,
                                   TwoStageListLoaderResult<domain.models.Track> result) {
            // Errors switch to the error view.
            if (result.isException()) {
                triStateMergeAdapter.setError();
            } else {
                // Replaces the track adapter's values, which addToCurrentPlaylist later reads by
                // position.
                listAdapterTrack.replaceValues(result.data);
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                listAdapterTrack.refreshStatuses();
                // An empty result moves from loaded to the empty state.
                if (result.isEmptyResult()) triStateMergeAdapter.setEmpty();
            }


        }

        @Override
        public void onLoaderReset(Loader<TwoStageListLoaderResult<domain.models.Track>> loader) {
        }

    }

    /**
     * Loader callbacks for album search.
     */
    public class SearchAlbums implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<domain.models.Album>> {

        @Override
        public Loader<TwoStageListLoaderResult<domain.models.Album>> onCreateLoader(int id, Bundle bundle) {

            // Loading state for each new album query.
            triStateMergeAdapter.setLoading();
            // Entity.Album selects the entity kind.
            return new SearchLoaderAlbums(getActivity(), cachedTrackData, Entity.Album, searchBox.getText() + "", 1);
        }

        @Override
        public void onLoadFinished(Loader<TwoStageListLoaderResult<domain.models.Album>> loader,
                                   TwoStageListLoaderResult<domain.models.Album> result) {
            // Errors switch to the error view.
            if (result.isException()) {
                triStateMergeAdapter.setError();
            } else {
                // Replaces the album adapter's values.
                listAdapterAlbum.replaceValues(result.data);
                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                listAdapterAlbum.refreshStatuses();
                // An empty result ends in the empty state.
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
