/*
 * Runs an artist radio screen: the user names an artist through a dialog, a popup menu or a
 * history row, and startRadio stores that name on the injected PlayerStateMachine, adds it to a
 * semicolon-separated history in SharedPreferences and starts a FetchTracks task. FetchTracks
 * fetches the artist's tracks through the api on a worker thread, keeps the full list in
 * sm.entireArtistRadioTrackList and TracksDb, shows at most six of them in listAdapter and hands
 * the whole list to the PlayerController. A child fragment tagged "header" supplies the bar, image
 * and text views: onActivityCreated adds it, onResume looks its views up, and RadioArtistEvent and
 * setArtist fill it once the artist is known. buildList rebuilds the adapters and history rows and
 * registers listAdapter on the bus, and onStop unregisters it, so any rebuild while started must
 * unregister the old adapter first. Stopping the radio empties the shared track list and the
 * player queue and resets the header.
 */
package de.melratix.androidapp.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import caching.CachedTrackData;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.RadioArtistEvent;
import de.melratix.androidapp.model.api.impl.DefaultMelratixApi;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.activity.SplashActivity;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixDragSortListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;
import de.melratix.androidapp.view.view.DominantMeasurement;
import de.melratix.androidapp.view.view.MelratixImageView;

import domain.exceptions.ApiException;
import domain.models.Artist;
import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;

import events.OfflineModeChangedEvent;

import images.Aspect;
import images.PhotoObject;
import images.SizeHint;

import java.util.Random;
import java.util.Vector;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public class ArtistRadioFragment extends MelratixDragSortListFragment implements AdapterView.OnItemLongClickListener {
    /**
     * Scratch copy of the stored history names, refilled in startRadio only to check whether the
     * new name is already present.
     */
    Vector<String> vecHolder = new Vector();
    /**
     * Read by onResume together with strAutoStartArtist: when this is 1 and the name is not empty,
     * the radio is started for that name and this is set back to 0.
     */
    public static int intAutoStart = 0;
    public static String strAutoStartArtist = "";
    private String artistRadioSearch = null;
    private boolean runSecond = true;
    private int loaderID = 256;
    /**
     * Artist shown in the header. isRadioOn copies it from the state machine, RadioArtistEvent
     * sets it, and every stop path sets it to null; onResume re-applies it when it is not null.
     */
    private Artist memArtist = null;
    /**
     * Typed as Object and cast only inside showPopupMenu, which the bar listener reaches only when
     * SDK_INT is above 11.
     */
    Object popupMenu;
    /**
     * Names split from the stored history string, cleared and refilled by each buildList; one
     * clickable row is built per entry, in stored order.
     */
    Vector<String> HistoryNames = new Vector<String>();
    public int BarActive = 0;
    /**
     * These header views are looked up in onResume, so the bar listener, the popup menu and the
     * stop paths depend on onResume having run first.
     */
    RelativeLayout Bar;
    ImageView artistImageView;
    ImageView OptionsButton, FavouritedIcon;
    TextView BarText;
    @Inject
    DefaultMelratixApi api;
    @Inject
    CachedTrackData cachedTrackData;
    @Inject
    TracksDb tracksDb;
    @Inject
    PlayerStateMachine sm;
    @Inject
    Connectivity connectivity;
    @Inject
    DownloadManager downloadManager;
    @Inject
    FavoritesManager favoritesManager;
    @Inject
    UiSettings uiSettings;
    @Inject
    Random random;
    /**
     * Replaced on every buildList; it holds at most the first six tracks of the radio list and is
     * the object registered on the bus.
     */
    private EntityAdapter<Track> listAdapter;
    /**
     * Switches the list between its loading, loaded, empty, error and history views; built
     * together with listAdapter in buildList.
     */
    private TriStateMergeAdapter triStateMergeAdapter;
    /**
     * Static row tagged "ChangeArtistRadioRow"; onListItemClick matches that tag, and setArtist
     * writes the artist name into its first_row text.
     */
    private View changeArtistRadioRow;
    SharedPreferences prefs;

    @Override
    protected String getAnalyticsName() {
        // For this class the result is "ArtistRadioFragment-mytracks"; a subclass would put its
        // own simple name before the hyphen.
        return String.format("%s-%s", getClass().getSimpleName(), "mytracks");
    }

    /**
     * Binds the header views and then picks one of three paths: a running radio with a pending
     * auto-start is torn down and restarted for the new name; a running radio without one
     * re-applies the remembered artist and redisplays the cached list; with no radio running, the
     * list is rebuilt and an auto-start name, if any, is started.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Artist Radio");

        // The header fragment is added in onActivityCreated, and its view has to exist by now,
        // since every lookup below goes through it.
        Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        Bar = (RelativeLayout) headerFragment.getView().findViewById(R.id.Bar);
        artistImageView = (ImageView) headerFragment.getView().findViewById(R.id.artistImage);
        OptionsButton = (ImageView) headerFragment.getView().findViewById(R.id.options);
        FavouritedIcon = (ImageView) headerFragment.getView().findViewById(R.id.favoritedIcon);
        // The back arrow is drawn turned 180 degrees while the menu is closed; showPopupMenu turns
        // it to 270 while the menu is open, and its dismiss listener turns it back.
        final Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
        OptionsButton.setImageDrawable(getRotateDrawable(backBitmap, 180f));

        Bar.setOnClickListener(viewClickListener);

        BarText = (TextView) headerFragment.getView().findViewById(R.id.BarText);
        BarActive = 0;

        // isRadioOn also loads memArtist from the state machine, which the else branch below
        // depends on.
        if(isRadioOn()) {
            // An auto-start takes over a running radio by first repeating the Stop Radio teardown:
            // flag off, empty list, empty player queue and placeholder header.
            if(intAutoStart == 1 && strAutoStartArtist.length() != 0) {
                BarActive = 0;
                FavouritedIcon.setVisibility(View.GONE);
                this.sm.setIsArtistRadioOn(false);

                ImmutableList<Track> tracks = ImmutableList.of();
                // The same empty list goes to both the state machine and the player, so the old
                // radio's tracks can neither be shown nor played while the new fetch runs.
                sm.entireArtistRadioTrackList = tracks;
                getMelratixBaseActivity().getPlayerController().replaceTracks(tracks);

                BarText.setText("Choose Artist");
                memArtist = null;
                Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.radio_header_placeholder);
                artistImageView.setImageBitmap(Bitmap.createBitmap(placeholder));
                artistRadioSearch = "";
                // buildList rebuilds listAdapter and triStateMergeAdapter, and startRadio uses both,
                // so it has to run first.
                bus.unregister(listAdapter);
                buildList();

                // Cleared before starting, so that a later resume does not start the same artist
                // again.
                intAutoStart = 0;
                String strInput = strAutoStartArtist.trim();
                startRadio(strInput);
            }
            else {
            if(this.memArtist != null){
                // Calls the subscriber method directly with the remembered artist, which refreshes
                // the header and bar text without waiting for a bus post.
                final RadioArtistEvent rae = new RadioArtistEvent(this.memArtist);
                RadioArtistEvent(rae);
                FavouritedIcon.setVisibility(View.VISIBLE);
                // With refresh true and no track, the task only redisplays the first six cached
                // tracks in onPreExecute; it fetches nothing and onPostExecute does nothing.
                new FetchTracks(null,true).execute("");

            } else
            {
                // No artist is known yet, so the favourite marker stays hidden.
                FavouritedIcon.setVisibility(View.GONE);
            }
            }
        } else {
            //Radio not on
            if(intAutoStart == 1 && strAutoStartArtist.length() != 0) {
                // Reset first so that this name is started only once.
                intAutoStart = 0;
                intAutoStart = 0;
                BarText.setText("Choose Artist");
                // Same order as above: buildList creates the adapters that startRadio calls into.
                bus.unregister(listAdapter);
                buildList();

                String strInput = strAutoStartArtist.trim();
                startRadio(strInput);
            } else {

            BarText.setText("Choose Artist");
            // This unregisters the adapter that onStart's buildList registered before buildList
            // registers a fresh one.
            bus.unregister(listAdapter);
            buildList();
            }
        }
    }

    /**
     * The bar tap depends on state. With a radio running it offers Change Artist or Stop Radio, as
     * nested AlertDialogs on SDK 11 and below and as a PopupMenu above that. With no radio it asks
     * straight away for an artist name.
     */
    View.OnClickListener viewClickListener = new View.OnClickListener(){
        @Override
        public void onClick(final View v) {
            if(isRadioOn()) {
                // SDK 11 and below take the dialog path; showPopupMenu, targeted at API 11, is
                // used only for later versions.
                if(Build.VERSION.SDK_INT <= 11){
                    AlertDialog.Builder alert2 = new AlertDialog.Builder(getMelratixBaseActivity());
                    alert2.setTitle("Artist Radio");
                    alert2.setPositiveButton("Change Artist", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getMelratixBaseActivity());
                            alert.setTitle("Artist Radio");
                            alert.setMessage("Enter an artist you like:");
                            // Set an EditText view to get user input
                            final EditText input = new EditText(getActivity());
                            alert.setView(input);
                            alert.setPositiveButton("Start Radio", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The trimmed text goes to startRadio, which shows an alert
                                    // instead of starting when the text is blank.
                                    String strInput = input.getText().toString().trim();
                                    ArtistRadioFragment.this.startRadio(strInput);
                                }
                            });

                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });

                            AlertDialog alertDialog = alert.create();
                            // Asks for the soft keyboard to show together with the dialog, since
                            // its only content is the text field.
                            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            alertDialog.show();
                        }
                    });

                    alert2.setNegativeButton("Stop Radio", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Toast.makeText(getActivity(), "Stopping Radio", Toast.LENGTH_SHORT).show();
                            // Stopping clears the radio flag and the track list, empties the
                            // player queue, resets the header to the placeholder, forgets the
                            // artist, and rebuilds the screen through buildList.
                            BarActive = 0;
                            final Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
                            OptionsButton.setImageDrawable(getRotateDrawable(backBitmap, 180f));
                            FavouritedIcon.setVisibility(View.GONE);
                            sm.setIsArtistRadioOn(false);

                            ImmutableList<Track> tracks = ImmutableList.of();
                            sm.entireArtistRadioTrackList = tracks;
                            getMelratixBaseActivity().getPlayerController().replaceTracks(tracks);

                            BarText.setText("Choose Artist");
                            memArtist = null;
                            Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.radio_header_placeholder);
                            artistImageView.setImageBitmap(Bitmap.createBitmap(placeholder));
                            artistRadioSearch = "";
                            bus.unregister(listAdapter);
                            buildList();
                        }
                    });

                    // The outer dialog holds only two buttons, Change Artist and Stop Radio.
                    AlertDialog alertDialog = alert2.create();
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alertDialog.show();
                } else {
                    showPopupMenu(v);
                }
            } else {
                // No radio is running, so the name prompt opens directly; the same prompt is built
                // in the history, list-row and popup paths.
                AlertDialog.Builder alert = new AlertDialog.Builder(getMelratixBaseActivity());
                alert.setTitle("Artist Radio");
                alert.setMessage("Enter an artist you like:");
                // Set an EditText view to get user input
                final EditText input = new EditText(getActivity());
                alert.setView(input);
                alert.setPositiveButton("Start Radio", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String strInput = input.getText().toString().trim();
                        ArtistRadioFragment.this.startRadio(strInput);
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alert.create();
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog.show();
            }
        }
    };

    /**
     * Undoes the registration made by the buildList call in onStart; listAdapter always points at
     * the adapter most recently registered.
     */
    @Override
    public void onStop() {
        bus.unregister(listAdapter);
        super.onStop();
    }

    /**
     * Each start rebuilds the whole list, so the history rows reflect names added while the
     * fragment was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        buildList();
    }

    /**
     * Called again directly to rebuild the screen; onStart itself would register this fragment on
     * the bus a second time, which the bus refuses.
     */
    private void buildList() {
        // Becomes true only when the stored history string was read and split; it decides between
        // the history view and the empty view at the end.
        Boolean History = false;

        // History is kept newest first, separated by semicolons: "B;A" gives the rows B and then
        // A. A missing key yields null, the split then throws, the empty catch leaves History
        // false and no rows are built.
        try {
            HistoryNames.clear();
            prefs = getActivity().getSharedPreferences("HistoryArtistPrefs", getActivity().MODE_PRIVATE);
            String strHistory = prefs.getString("HistoryArtistString", null);
            String[] tokens = strHistory.split(";");

            for (String token : tokens) {
                HistoryNames.add(token);
            }
            History = true;
        } catch (Exception e) {
        }

        final TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
        final Activity activity = getActivity();

        final Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        // When the header fragment exists, its view becomes the list header; buildList runs from
        // onStart, after onActivityCreated has added it.
        if (headerFragment != null) {
            builder.header(headerFragment.getView());
        }
        final LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);

        // The tag passed last is what onListItemClick compares with getTag(R.integer.static_tag)
        // to recognise this row.
        changeArtistRadioRow = ViewUtils.createStaticRadioEntityRow(
                activity,
                inflater,
                listView,
                activity.getString(R.string.choose_artist_radio),
                R.drawable.artist_radio_black,
                "ChangeArtistRadioRow");

        //Add the History Layout
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.historyartist2, null);
        // Rows for each history name are added to this layout, which is later handed to the
        // builder as the history view.
        LinearLayout HistoryLayout = (LinearLayout) view.findViewById(R.id.HistoryLinLayout);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        HistoryLayout.setLayoutParams(layoutParams);

        // Each pass builds one row (thumbnail and name) followed by a 2-pixel black divider, so n
        // names give 2n children.
        for (int x = 0; x < HistoryNames.size(); x++) {
            final LinearLayout RowLayout = new LinearLayout(getActivity());
            RowLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParamsRow = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            RowLayout.setLayoutParams(layoutParamsRow);

            RowLayout.setPadding(20,20,10,10);

            TextView historyTextView = new TextView(getActivity());
            historyTextView.setText(HistoryNames.elementAt(x));
            historyTextView.setTextSize(20);
            historyTextView.setTextColor(getResources().getColor(R.color.black));
            historyTextView.setEllipsize(null);
            historyTextView.setGravity(Gravity.CENTER_VERTICAL);
            historyTextView.setPadding(20,0,20,0);

            LinearLayout.LayoutParams layoutParamsT = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            historyTextView.setLayoutParams(layoutParamsT);

            final String Name = HistoryNames.elementAt(x);
            // The thumbnail starts as a placeholder bitmap and is replaced with the artist photo
            // if the lookup below finds one.
            final MelratixImageView historyArtistImage = new MelratixImageView(getActivity(), Aspect.Square, DominantMeasurement.Width, null, SizeHint.LIST);

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_artist_45);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;

            // Sized relative to the screen: on a 1080 by 1920 display the image gets 1080/5 = 216
            // by 1920/8 = 240 pixels.
            LinearLayout.LayoutParams layoutParamsI = new TableRow.LayoutParams((width/5),(height/8));
            historyArtistImage.setLayoutParams(layoutParamsI);
            historyArtistImage.setImageBitmap(Bitmap.createBitmap(bmp));

            // Each history entry starts its own thread for the artist lookup, so ten names mean
            // ten concurrent requests. The photo is set on the UI thread, and any failure leaves
            // the placeholder in place.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        final ImmutableList<Artist> ArtistList2 = api.getRadioArtist(Name);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ArtistList2 != null && !ArtistList2.isEmpty()) {
                                    // The first artist found is cast to PhotoObject to give the
                                    // image view its picture.
                                    historyArtistImage.setPhotoObject((PhotoObject) ArtistList2.get(0));
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }.start();

            // An online tap starts the radio for the row's name at once and then looks up the
            // artist separately for the header; an offline tap only shows the network dialog. Any
            // exception in the handler is swallowed.
            RowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(connectivity.isOnline()){
                            String strInput = Name.toString().trim();
                            startRadio(strInput);
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        final ImmutableList<Artist> ArtistList = api.getRadioArtist(Name);
                                        // Asked off the UI thread, as for the thumbnails. The header is
                                        // set on the UI thread when an artist is found, and an
                                        // ApiException shows the network dialog.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // isAdded guards against the fragment having been
                                                // detached while the lookup was running, since
                                                // setArtist goes through the child fragment manager.
                                                if (isAdded() && ArtistList != null && !ArtistList.isEmpty()) {
                                                    setArtist(ArtistList.get(0));
                                                }
                                            }
                                        });
                                    } catch (ApiException ex) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle("Network Unavailable");
                                                builder.setMessage("We are unable to connect to the Internet. \n" +
                                                        "Would you like to enter 'Disabled Connectivity' Mode");
                                                builder.setPositiveButton("Disable Connectivity", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {

                                                        // Choosing offline mode finishes this activity,
                                                        // opens SplashActivity outside the recents list,
                                                        // posts the offline event on the bus, sets the
                                                        // offline setting and toggles the shared sidebar
                                                        // drawer.
                                                        getActivity().finish();
                                                        Intent intent = new Intent(getActivity( ), SplashActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                        startActivity(intent);

                                                        bus.post(new OfflineModeChangedEvent(true));
                                                        uiSettings.activateOfflineMode();

                                                        SidebarActivity.mMenuDrawer.toggleMenu();
                                                    }
                                                });
                                                builder.setNegativeButton("Wait", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Waiting keeps the app online; in fullscreen mode
                                                        // on Lollipop and later it sets the immersive,
                                                        // fullscreen and hidden-navigation flags again.
                                                        if (uiSettings.isFullscreenModeActive()) {
                                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                                            }
                                                        }
                                                    }
                                                });
                                                builder.create().show();
                                            }
                                        });
                                    }
                                }
                            }.start();
                        } else {

                            // Same dialog as in the ApiException path above, reached here when
                            // connectivity reports the device offline before any request is made.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Network Unavailable");
                                    builder.setMessage("We are unable to connect to the Internet. \n" +
                                            "Would you like to enter 'Disabled Connectivity' Mode");
                                    builder.setPositiveButton("Disable Connectivity", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            getActivity().finish();
                                            Intent intent = new Intent(getActivity( ), SplashActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            startActivity(intent);

                                            bus.post(new OfflineModeChangedEvent(true));
                                            uiSettings.activateOfflineMode();

                                            SidebarActivity.mMenuDrawer.toggleMenu();
                                        }
                                    });
                                    builder.setNegativeButton("Wait", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (uiSettings.isFullscreenModeActive()) {
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                    getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                                }
                                            }
                                        }
                                    });
                                    builder.create().show();
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });

            // Image first and then the name, so the thumbnail sits at the row's left edge.
            RowLayout.addView(historyArtistImage);
            RowLayout.addView(historyTextView);

            LinearLayout LL = new LinearLayout(getActivity());
            LL.setBackgroundColor(getResources().getColor(R.color.black));
            LL.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 2);

            LL.setLayoutParams(layoutParamsLL);

            HistoryLayout.addView(RowLayout);
            HistoryLayout.addView(LL);
        }

        // Build loading view
        builder.errorView(inflater.inflate(R.layout.error, null));
        // The first-stage loading view fills the list while a fetch runs; a second-stage progress
        // row is registered further down.
        builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
        builder.emptyView(inflater.inflate(R.layout.empty, null));
        // Shown by setHistory at the end of this method when the stored history could be read.
        builder.historyView(view);

// Build list container
        final EntityAdapter.EntityDisplayStrategy<Track> displayStrategy = EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY;
        // No tracks container is given; the adapter gets the download, cached-track and favourites
        // managers so it can show each track's status.
        this.listAdapter = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater).tracksContainer(null).downloadManager(downloadManager).cachedTrackData(cachedTrackData).favoritesManager(favoritesManager).build();

        this.listAdapter.setDividerVisible(false);
        builder.listAdapter(this.listAdapter);

// Generate list footer
        builder.loadingView(ViewUtils.createProgressEntityRow(activity, inflater, listView, R.string.loading), TwoStageLoaderResult.Stage.Second);

        triStateMergeAdapter = builder.build();
        setListAdapter(triStateMergeAdapter);
        ListView list = listView;
        // Rows do not take focus, so taps reach onListItemClick and long presses reach
        // onItemLongClick.
        list.setItemsCanFocus(false);
        list.setOnItemLongClickListener(this);

        // Registered here and unregistered in onStop. Each rebuild registers the newly created
        // adapter; callers that rebuild while started unregister the old one first.
        bus.register(this.listAdapter);
        // The initial state depends only on the stored history, even while a radio is running;
        // FetchTracks later switches it to loaded, empty or error.
        if (History == true)
            triStateMergeAdapter.setHistory();
        else
            triStateMergeAdapter.setEmpty();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tag check keeps a header added earlier, or restored by the child fragment manager,
        // from being added a second time.
        if (getChildFragmentManager().findFragmentByTag("header") == null) {
            final Fragment headerFragment = Fragment.instantiate(getActivity(), ArtistRadioHeaderFragment.class.getName());
            getChildFragmentManager().beginTransaction().add(headerFragment, "header").commit();
        }
    }

    /**
     * Tries to show context menu if the selected list row is a track entity.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Returning true consumes the long press, and that happens only when a track dialog was
        // opened; edit mode and non-track rows return false.
        boolean found = false;

        if (!isEditMode()) {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof Track) {
                EntityDialogFragment.newInstance(listAdapter.getItem((int) id), null).show(getMelratixBaseActivity());
                found = true;
            }
        }

        return found;
    }

    /**
     * Starts a radio for the given name and records it in the artist history. Blank input leaves
     * the stored name, so a running radio keeps fetching for its own artist.
     */
    private void startRadio(String strInput) {
        // Both values are reset on every call, including a blank one that starts nothing.
        runSecond = true;
        loaderID++;

        if (Strings.isNullOrEmpty(strInput.trim())) {
            MyAlertDialogFragment.newInstance(R.string.title_radio_search, R.string.empty_radio_search)
                    .show(getMelratixBaseActivity());
        } else {
            // The state machine holds the name that getArtistRadioTracks and postRadioArtist read
            // on the worker thread, so it must be set before the task starts.
            sm.artistRadioArtistName = strInput;
            // Loading shows at once; the task's onPreExecute sets it again, and onPostExecute
            // replaces it with the list, the empty view or the error view.
            triStateMergeAdapter.setLoading();

            new FetchTracks(null,false).execute("");

            listAdapter.refreshStatuses();
            // Genre radio is turned off before artist radio is turned on, so at most one of the
            // two flags is set after a start.
            this.sm.setIsGenreRadioOn(false);
            this.sm.setIsArtistRadioOn(true);

            // The new name is put in front unless it is already present as an exact,
            // case-sensitive match. With "A;B" stored, "C" gives "C;A;B" and "A" leaves it as is.
            // An empty stored string splits to one empty token, so "C" is stored alone. Writes use
            // apply, which saves asynchronously.
            prefs = getActivity().getSharedPreferences("HistoryArtistPrefs", getActivity().MODE_PRIVATE);
            try {
                Log.i("Here Should Add", "Here Should Add");
                String strHistory = prefs.getString("HistoryArtistString", null);

                if (strHistory != null) {
                    String[] tokens = strHistory.split(";");
                    vecHolder.clear();
                    for (String token : tokens) {
                        vecHolder.add(token);
                    }

                    try {
                        if (vecHolder.contains(sm.artistRadioArtistName) == false) {
                            if (strHistory.length() == 0)
                                strHistory = sm.artistRadioArtistName;
                            else
                                strHistory = sm.artistRadioArtistName + ";" + strHistory;

                            prefs.edit().putString("HistoryArtistString", strHistory).apply();
                        }
                    } catch (Exception e) {
                        Log.i("Exception: ", "" + e);
                        strHistory = sm.artistRadioArtistName;
                        prefs.edit().putString("HistoryArtistString", strHistory).apply();

                    }
                } else {
                    // With no history yet, the name becomes the whole string.
                    prefs.edit().putString("HistoryArtistString", sm.artistRadioArtistName).apply();

                }
            } catch (Exception e) {
                Log.i("Exception: ", "" + e);

                prefs.edit().putString("HistoryArtistString", sm.artistRadioArtistName).apply();
            }
        }
    }

    /**
     * Tapping a track jumps the radio to it unless its token says it cannot be played; a null
     * token counts as playable. Tapping the change-artist row opens the name prompt, and the
     * Shuffle row plays the shown tracks from a random start.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Object item = l.getItemAtPosition(position);
        if (item instanceof Track) {
            TrackToken trackToken = cachedTrackData.getTrackTokenFor((EntityObject) item);

            if (trackToken != null && !trackToken.isPlayable()) {
                MyAlertDialogFragment.newInstance(R.string.license_unavailable_title, R.string.license_unavailable)
                        .show(getMelratixBaseActivity());
            } else {
                // Passing the tapped track makes onPreExecute cut the list so it starts at this
                // track and begin playback there.
                new FetchTracks((Track) item,false).execute("");
            }
        } else if (item instanceof View && Objects.equal(((View) item).getTag(R.integer.static_tag), "ChangeArtistRadioRow")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getMelratixBaseActivity());
            alert.setTitle("Artist Radio");
            alert.setMessage("Enter an artist you like:");
            // Set an EditText view to get user input
            final EditText input = new EditText(getActivity());
            alert.setView(input);
            alert.setPositiveButton("Start Radio", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String strInput = input.getText().toString().trim();
                    ArtistRadioFragment.this.startRadio(strInput);
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.create().show();
        } else if (item instanceof View && Objects.equal(((View) item).getTag(R.integer.static_tag), "Shuffle") && getMelratixBaseActivity().isPlayerControllerBound()) {
            // Only the tracks held by the adapter, at most six, take part in the shuffle.
            ImmutableList<Track> tracks = listAdapter.getAllEntities();
            final int count = tracks.size();
            if (count != 0) {
                // nextInt(count) returns 0 to count-1: with six tracks the start index is between
                // 0 and 5.
                int rand = random.nextInt(count);
                final PlayerController playerController = getMelratixBaseActivity().getPlayerController();
                playerController.setShuffle(true);
                playerController.playTracks(tracks, null, rand);
                PlayerFragment.showPlayer(getMelratixBaseActivity());
            }
        }
    }

    /**
     * Posted by postRadioArtist from the fetch and called directly by onResume; it updates the
     * remembered artist, the header image and the bar text. A null artist changes nothing.
     */
    @Subscribe
    public void RadioArtistEvent(RadioArtistEvent event) {
        if (event.artist != null) {
            this.memArtist = event.artist;
            setArtist(this.memArtist);
            Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
            BarText = (TextView) headerFragment.getView().findViewById(R.id.BarText);
            BarText.setText(this.memArtist.getName());
        }
    }

    /**
     * Fills both the header fragment and the change-artist row with the artist, so both must
     * already exist: the header from onActivityCreated and the row from buildList.
     */
    private void setArtist(final Artist artist) {
        ArtistRadioHeaderFragment hg = ((ArtistRadioHeaderFragment) getChildFragmentManager().findFragmentByTag("header"));
        hg.setRadioArtist(artist);
        TextView changeArtistRadioText = (TextView) changeArtistRadioRow.findViewById(R.id.first_row);
        changeArtistRadioText.setText(artist.getName());
    }

    /**
     * Runs in one of three modes chosen by its arguments. With no track and refresh false it
     * fetches a new list and starts playback. With a track and refresh false it cuts the list to
     * start at that track, plays it and tops the list up. With refresh true it only redisplays the
     * cached list.
     */
    private class FetchTracks extends AsyncTask<String, Void, String> {
        /**
         * vecTrackHolder receives the cut list in onPreExecute, and doInBackground appends to it,
         * so a top-up keeps the remaining tracks ahead of the new ones.
         */
        Vector<Track> vecTrackHolder = new Vector();
        Vector<Track> vecTrackHolderAllTracks = new Vector();
        private Track selectedTrack;
        private Boolean shouldRefresh;

        public FetchTracks(Track track, Boolean refresh){
            this.selectedTrack = track;
            this.shouldRefresh = refresh;
        }

        @Override
        protected String doInBackground(String... strings) {
            String strOut = null;
            try {

                // AsyncTask runs onPreExecute first, so the cut list is already in the state
                // machine when its size is checked here.
                if (shouldRefresh == false && selectedTrack != null) {
                    // A new batch is fetched only when 12 or fewer tracks remain: cutting a
                    // 20-track list at index 10 leaves 10, and a fetch of 20 makes it 30. If the
                    // fetch fails, addAll throws and the catch leaves the cut list.
                    if (sm.entireArtistRadioTrackList.size() <= 12) {
                        vecTrackHolder.addAll(getArtistRadioTracks());
                        sm.entireArtistRadioTrackList = ImmutableList.copyOf(vecTrackHolder);
                        tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireArtistRadioTrackList));
                    }
                } else if (shouldRefresh == false && selectedTrack == null) {
                    // Replaces the list outright; getArtistRadioTracks returns null on failure,
                    // and onPostExecute turns that into the error view.
                    sm.entireArtistRadioTrackList = getArtistRadioTracks();
                    tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireArtistRadioTrackList));
                }
                strOut = "Executed";
            } catch (Exception e) {
            }
            return strOut;
        }

        @Override
        protected void onPostExecute(String s) {
            // Only a fresh fetch, with no track and no refresh, is finished here; the other modes
            // did their display work in onPreExecute.
            if (shouldRefresh == true || selectedTrack != null) {
                //Do Nothing
            } else {

                if (shouldRefresh == false) {
                    if (selectedTrack == null) {
                        // A null list means the fetch failed, so the error view is shown. An empty
                        // list shows the empty view and plays nothing.
                        if (sm.entireArtistRadioTrackList != null) {
                            // At most six tracks are shown: a 25-track list shows indices 0 to 5,
                            // and a 4-track list shows all 4.
                            if(sm.entireArtistRadioTrackList.size() < 6)
                                listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0,sm.entireArtistRadioTrackList.size()));
                            else
                                listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, 6));

                            if (sm.entireArtistRadioTrackList.isEmpty()) {
                                triStateMergeAdapter.setEmpty();
                            } else {
                                triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                                // Playback begins at the first track, with the full list queued.
                                addToCurrentPlaylist(0);
                            }
                        } else {
                            triStateMergeAdapter.setError();
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                 // Cuts the list so it starts at the tapped track: tapping the track at index 5 of
                 // 20 leaves 15. The cut list is shown, played from its head and stored here on
                 // the UI thread, before doInBackground decides on a top-up.
                 if (shouldRefresh == false && selectedTrack != null) {
                    vecTrackHolder = new Vector();
                    vecTrackHolder.clear();
                    vecTrackHolderAllTracks = new Vector();
                    vecTrackHolderAllTracks.clear();
                    vecTrackHolderAllTracks.addAll(sm.entireArtistRadioTrackList);
                    vecTrackHolder.addAll(vecTrackHolderAllTracks.subList(vecTrackHolderAllTracks.indexOf(selectedTrack),vecTrackHolderAllTracks.size()));

                    sm.entireArtistRadioTrackList = ImmutableList.copyOf(vecTrackHolder);
                    if (sm.entireArtistRadioTrackList != null) {
                        if(sm.entireArtistRadioTrackList.size() < 6)
                            listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0,sm.entireArtistRadioTrackList.size()));
                        else
                            listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, 6));

                        triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                        addToCurrentPlaylist(0);

                        tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST,ImmutableList.copyOf(sm.entireArtistRadioTrackList));
                    }
                } else if (shouldRefresh == false && selectedTrack == null){
                    // A fresh fetch shows the loading view before the worker thread starts.
                    triStateMergeAdapter.setLoading();
                } else {
                    // Refresh mode: the cached list is shown again as it is, with no fetch and no
                    // playback change.
                    if (sm.entireArtistRadioTrackList != null) {
                        if(sm.entireArtistRadioTrackList.size() < 6)
                            listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0,sm.entireArtistRadioTrackList.size()));
                        else
                            listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, 6));

                        triStateMergeAdapter.setLoaded(TwoStageLoaderResult.Stage.Second);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }


    /**
     * Does nothing unless the player controller is bound. It queues the whole radio list and
     * starts at the track at the given index; both callers pass 0 with a list holding at least one
     * track.
     */
    private void addToCurrentPlaylist(int currentTrackPosition) {
        MelratixBaseActivity2 melratixBaseActivity2 = getMelratixBaseActivity();
        if (melratixBaseActivity2.isPlayerControllerBound()) {
            final PlayerController playerController = melratixBaseActivity2.getPlayerController();
            playerController.playArtistRadioTracks(sm.entireArtistRadioTrackList, null, sm.entireArtistRadioTrackList.get(currentTrackPosition));
        }
    }

    /**
     * Besides answering, this copies the state machine's artist into memArtist when the radio is
     * on; any exception from the state machine counts as off.
     */
    private boolean isRadioOn() {
        try {
            if(this.sm.isArtistRadioOn() == true) {
                memArtist = this.sm.getArtistRadio();

                runSecond = false;
                return true;
            }
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Turns the arrow to 270 degrees while the menu is open. A choice titled "Stop Radio" tears
     * the radio down; any other choice resets the arrow and opens the name prompt.
     */
    @TargetApi(11)
    private void showPopupMenu(View v) {
        final Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
        OptionsButton.setImageDrawable(getRotateDrawable(backBitmap, 270f));

        popupMenu = new PopupMenu(getActivity(), OptionsButton);
         /** Adding menu items to the popup menu */
        ((PopupMenu) popupMenu).getMenuInflater().inflate(R.menu.artist_popup_menu_on, ((PopupMenu) popupMenu).getMenu());

     /** Defining menu item click listener for the popup menu */
        ((PopupMenu) popupMenu).setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The choice is recognised by its displayed title, so renaming that item in the
                // menu resource would send it to the change-artist branch.
                if(item.toString().equals("Stop Radio")) {
                    Toast.makeText(getActivity(), "Stopping Radio", Toast.LENGTH_SHORT).show();
                    BarActive = 0;
                    final Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
                    OptionsButton.setImageDrawable(getRotateDrawable(backBitmap, 180f));
                    FavouritedIcon.setVisibility(View.GONE);
                    sm.setIsArtistRadioOn(false);

                    ImmutableList<Track> tracks = ImmutableList.of();
                    sm.entireArtistRadioTrackList = tracks;
                    getMelratixBaseActivity().getPlayerController().replaceTracks(tracks);

                    BarText.setText("Choose Artist");
                    memArtist = null;
                    Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.radio_header_placeholder);
                    artistImageView.setImageBitmap(Bitmap.createBitmap(placeholder));
                    artistRadioSearch = "";
                    bus.unregister(listAdapter);
                    buildList();

                } else {
                    BarActive = 0;
                    final Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
                    OptionsButton.setImageDrawable(getRotateDrawable(backBitmap, 180f));

                    Toast.makeText(getActivity(), "Change Artist", Toast.LENGTH_SHORT).show();
                    AlertDialog.Builder alert = new AlertDialog.Builder(getMelratixBaseActivity());
                    alert.setTitle("Artist Radio");
                    alert.setMessage("Enter an artist you like:");
                    // Set an EditText view to get user input
                    final EditText input = new EditText(getActivity());
                    // Unlike the other prompts, this one requests focus for the field and lets the
                    // dialog resize for the keyboard instead of forcing the keyboard open.
                    input.requestFocus();
                    alert.setView(input);
                    alert.setPositiveButton("Start Radio", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String strInput = input.getText().toString().trim();
                            ArtistRadioFragment.this.startRadio(strInput);

                        }
                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    alertDialog.show();
                }
                return true;
            }

        });

        ((PopupMenu) popupMenu).setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                // The arrow goes back to 180 degrees however the menu closes, including after a
                // choice.
                final Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_back);
                OptionsButton.setImageDrawable(getRotateDrawable(backBitmap, 180f));
            }

        });

        ((PopupMenu) popupMenu).show();


        }

    /**
     * Turns the bitmap about its centre at draw time, using integer halves: a 48 by 48 image
     * pivots at (24, 24). The drawable's bounds stay unrotated, which suits the square arrow
     * turned by multiples of 90 degrees.
     */
    Drawable getRotateDrawable(final Bitmap b, final float angle) {
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), b) {
            @Override
            public void draw(final Canvas canvas) {
                canvas.save();
                canvas.rotate(angle, b.getWidth() / 2, b.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return drawable;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each row's context menu is built from the shared context_menu resource.
        getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        item.getItemId();
        return super.onContextItemSelected(item);
    }

    /**
     * Fetches tracks for the artist name held by the state machine and stores them as the radio
     * playlist. Any failure returns null, which a freshly started radio shows as the error view.
     */
    private ImmutableList<Track> getArtistRadioTracks() {
        ImmutableList<Track> artistRadioTracks;

        try {
            artistRadioTracks = this.api.getArtistRadioTracks(sm.artistRadioArtistName);
            if(!artistRadioTracks.isEmpty())
                postRadioArtist();

            tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST, artistRadioTracks);
        } catch (Exception e) {
            artistRadioTracks = null;
        }

        return artistRadioTracks;
    }

    /**
     * Asks the api again, this time for the artist record behind the stored name, and posts the
     * first match on the bus from the calling thread; an empty result posts nothing and a failure
     * is left to the caller.
     */
    private void postRadioArtist() throws ApiException {
            final ImmutableList<Artist> artistRadioArtist = this.api.getRadioArtist(sm.artistRadioArtistName);
            if(!artistRadioArtist.isEmpty())
                bus.post(new RadioArtistEvent(artistRadioArtist.get(0)));
    }
}
