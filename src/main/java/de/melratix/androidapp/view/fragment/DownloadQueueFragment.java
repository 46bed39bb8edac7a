/*
 * Shows the download queue as a list of tracks under a status row, with a button that pauses,
 * resumes or opens settings depending on the download manager's current state. onStart restarts
 * loader 0, whose ActiveDownloadsLoader result fills an EntityAdapter wrapped in a
 * TriStateMergeAdapter, and registers for preference changes. onResume registers the adapter on
 * the bus and this fragment for Connectivity.ONLINE events. Clicks, preference changes, storage
 * events, connectivity events and finished loads all end in updateUI, which re-reads
 * DownloadProcessState and rewrites the status row and button. Reorders committed in the edit bar
 * rewrite the queue on the injected executor.
 */
package de.melratix.androidapp.view.fragment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import caching.CachedTrackData;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.DownloadService;
import de.melratix.androidapp.downloadservice.events.DownloadQueueEditedEvent;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadProcessState;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixDragSortListFragment;
import de.melratix.androidapp.view.loading.ActiveDownloadsLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.util.EditBar;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Track;

import events.Event;
import events.Events;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

public class DownloadQueueFragment extends MelratixDragSortListFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Track>>, View.OnClickListener, Events.Listener {
    public static String TAG = "DownloadQueueFragment";
    @Inject Events events;
    @Inject DownloadManager downloadManager;
    @Inject CachedTrackData cachedTrackData;
    @Inject MyMusicManager myMusicManager;
    @Inject FavoritesManager favoritesManager;
    @Inject DownloadDb downloadDb;
    @Inject NotificationManager notificationManager;
    @Inject SharedPreferences sharedPreferences;
    /**
     * Used only by DownloadEditBar, so that rewriting the download queue after a reorder runs on
     * the executor's thread instead of the UI thread.
     */
    @Inject
    ExecutorService executor;

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.downloads);
        // trackArrayAdapter is built in onActivityCreated, which runs before onResume, so it is
        // not null here; it stays on the bus only between onResume and onPause.
        bus.register(trackArrayAdapter);
        events.register(Connectivity.ONLINE, this);

        // The download state may have changed while the fragment was paused, so the status row is
        // recomputed on every resume.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(trackArrayAdapter);
        events.unregister(Connectivity.ONLINE, this);
    }

    private EntityAdapter<Track> trackArrayAdapter;
    private TriStateMergeAdapter mergeAdapter;
    private FrameLayout listHeaderContainer;
    public int type = 1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A screen view hit is sent each time the view is created, so recreating the view counts
        // as another view.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this.getMelratixBaseActivity());
        Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
        t.setScreenName("Download Queue");
        // Advertising ID collection is enabled only when this flag equals exactly 1.
        if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
            t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // The list_header frame holds the inflated edit bar; setEditBarVisible shows or hides the
        // whole frame depending on whether the loaded queue has tracks.
        listHeaderContainer = ((FrameLayout) view.findViewById(R.id.list_header));
        LayoutInflater localInflater = ViewUtils.buildLocalInflater(getActivity(), R.style.MelratixTheme_Light);
        listHeaderContainer.addView(localInflater.inflate(R.layout.edit_bar, listHeaderContainer, false));

        MelratixDragSortListFragment.test = 1;
        this.test = 1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();


        // The adapter renders rows with the download display strategy; onLoadFinished replaces its
        // contents.
        trackArrayAdapter =
                new EntityAdapter.Builder<>(getActivity(), EntityDisplayStrategies.DOWNLOAD_DISPLAY_STRATEGY, layoutInflater)
                        .downloadManager(downloadManager)
                        .cachedTrackData(cachedTrackData)
                        .favoritesManager(favoritesManager)
                        .myMusicManager(myMusicManager)
                        .downloadDb(downloadDb)
                        .favoritesManager(favoritesManager)
                        .deletetest(true)
                        .activity(getMelratixBaseActivity())
                        .build();



        // A fixed row placed above the tracks that explains why downloading is halted; its second
        // text line is made visible for the reason and its image is hidden. updatePauseRow fills
        // in both texts.
        downloadInfoRow = ViewUtils.createStaticEntityRow(getActivity(), layoutInflater, getListView(), R.string.pause_downloading, R.drawable.player_pause, "");
        downloadInfoRow.findViewById(R.id.second_row).setVisibility(View.VISIBLE);
        downloadInfoRow.findViewById(R.id.image).setVisibility(View.GONE);

        // The merge adapter switches between the loading view, the empty view and the list; the
        // info row is added inactive and later toggled by setActive in updatePauseRow.
        mergeAdapter = TriStateMergeAdapter.builder()
                .view(downloadInfoRow, false)
                .listAdapter(trackArrayAdapter)
                .emptyView(layoutInflater.inflate(R.layout.empty, null))
                .loadingView(layoutInflater.inflate(R.layout.loading, null))
                .build();




        // The edit bar gets this fragment, the editbar animator and the track adapter; no
        // reference to it is kept in this class.
        new DownloadEditBar(this, (ViewAnimator) getView().findViewById(R.id.editbar), trackArrayAdapter);

        // The start_download view is the single pause/resume/settings button; updatePauseRow
        // changes its download_txt label and download_btn icon to match the state.
        downloadBtn = getView().findViewById(R.id.start_download);
        downloadBtn.setOnClickListener(this);
        setListAdapter(mergeAdapter);
        // updatePauseRow needs downloadInfoRow, mergeAdapter and trackArrayAdapter, so this call
        // must stay after all three are assigned.
        updateUI();
    }

    private void setEditBarVisible(boolean visible) {
        if (visible) {
            listHeaderContainer.setVisibility(View.VISIBLE);
        } else {
            listHeaderContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // Mirrors the registration in onStart, so preference callbacks arrive only while the
        // fragment is started.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // restartLoader rather than initLoader discards any previous result, so every start
        // reloads the queue; onCreateLoader then switches the merge adapter to its loading view.
        getLoaderManager().restartLoader(0, null, this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        updateUI();
    }

    private View downloadInfoRow;

    /**
     * Acts on the state read at click time: NORMAL posts a paused notification and pauses,
     * USER_PAUSED posts a downloading notification and resumes, DISCONNECTED opens system
     * settings, THREE_G_DISALLOWED opens the app's user settings, and any other state only
     * refreshes the UI.
     */
    @Override
    public void onClick(View view) {
        DownloadProcessState downloadProcessState = downloadManager.getDownloadProcessState();
        switch (downloadProcessState) {
            case NORMAL:

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getMelratixBaseActivity().getApplicationContext());
               mBuilder.setContentTitle("Downloads Paused");
                mBuilder.setTicker(getString(R.string.pausing_download));

                // On API 21 and later the noti_24 drawable is used for both icons. Below that,
                // icon_melratix is used.
                if (Build.VERSION.SDK_INT >= 21) {
                    Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.noti_24);
                    mBuilder.setLargeIcon(LargeNotificationIcon);
                    mBuilder.setSmallIcon(R.drawable.noti_24);
                } else {
                    Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_melratix);
                    mBuilder.setLargeIcon(LargeNotificationIcon);
                    mBuilder.setSmallIcon(R.drawable.icon_melratix);
                }
                mBuilder.setOnlyAlertOnce(true);
                // Ongoing makes the paused notification non-dismissable by swipe, so the resume
                // action stays reachable.
                mBuilder.setOngoing(true);
                Intent notificationIntent = new Intent(getActivity(), SidebarActivity.class);
                // The content intent carries this fragment's class name under the "fragment" extra
                // when it opens SidebarActivity.
                notificationIntent.putExtra("fragment", DownloadQueueFragment.class.getName());
                // Request code 1001 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
                // refreshes its extras instead of creating another one.
                PendingIntent pending = PendingIntent.getActivity(getActivity(), 1001, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(pending);

                // The resume action sends "StartAction" to DownloadService rather than going
                // through this fragment.
                Intent resumeIntent = new Intent(getActivity(), DownloadService.class).setAction("StartAction");
                PendingIntent resumePendingIntent = PendingIntent.getService(getActivity(), 1001, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.download_play, getString(R.string.resume_downloading), resumePendingIntent);

                // Both branches post under notification id 1001, so the paused and downloading
                // notifications replace each other instead of stacking.
                notificationManager.notify(1001, mBuilder.build());
                downloadManager.setDownloadingPaused(true);
                break;
            case USER_PAUSED:
                NotificationCompat.Builder notyBuilder = new NotificationCompat.Builder(getMelratixBaseActivity().getApplicationContext());
                notyBuilder.setContentTitle(getString(R.string.downloading_track));
                notyBuilder.setTicker(getString(R.string.starting_download));

                if (Build.VERSION.SDK_INT >= 21) {
                    Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.noti_24);
                    notyBuilder.setLargeIcon(LargeNotificationIcon);
                    notyBuilder.setSmallIcon(R.drawable.noti_24);
                } else {
                    Bitmap LargeNotificationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_melratix);
                    notyBuilder.setLargeIcon(LargeNotificationIcon);
                    notyBuilder.setSmallIcon(R.drawable.icon_melratix);
                }
                notyBuilder.setOnlyAlertOnce(true);
                notyBuilder.setOngoing(true);
                // downloadingTrack is a static field that can be null; only when a track is set
                // does the notification get an indeterminate progress bar and an "artist - title"
                // line.
                if (DownloadService.downloadingTrack != null) {
                    notyBuilder.setProgress(0, 0, true);
                    notyBuilder.setContentText(DownloadService.downloadingTrack.getArtist().getName() + " - " + DownloadService.downloadingTrack.getTitle());
                }
                Intent notificationIntent2 = new Intent(getActivity(), SidebarActivity.class);
                notificationIntent2.putExtra("fragment", DownloadQueueFragment.class.getName());
                PendingIntent pending2 = PendingIntent.getActivity(getActivity(), 1001, notificationIntent2,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                notyBuilder.setContentIntent(pending2);

                Intent pauseIntent = new Intent(getActivity(), DownloadService.class).setAction("PauseAction");
                PendingIntent pausePendingIntent = PendingIntent.getService(getActivity(), 1001, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The pause action sends "PauseAction" to DownloadService, the counterpart of the
                // "StartAction" used by the paused notification.
                notyBuilder.addAction(R.drawable.notification_pause, getString(R.string.pause_downloading), pausePendingIntent);

                notificationManager.notify(1001, notyBuilder.build());
                downloadManager.setDownloadingPaused(false);
                break;
            case DISCONNECTED:
                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                break;
            case THREE_G_DISALLOWED:
                EntityViewLauncher.viewUserSettings(getMelratixBaseActivity());
                break;
        }
        // Runs after every case so the button and status row reflect the state just set.
        updateUI();
    }

    @Override
    public Loader<TwoStageListLoaderResult<Track>> onCreateLoader(int id, Bundle args) {
        // Setting the loading state here shows the loading view until onLoadFinished delivers a
        // result or an error.
        mergeAdapter.setLoading();
        return new ActiveDownloadsLoader(this.getActivity(),cachedTrackData);
    }

    @Override
    public void onLoadFinished(Loader<TwoStageListLoaderResult<Track>> loader, TwoStageListLoaderResult<Track> data) {
        // On an error only the merge adapter state changes; the previous tracks and edit bar
        // visibility are left as they were.
        if (data.isException()) {
            mergeAdapter.setError();
        } else {
            // The assert only runs when assertions are enabled; otherwise a null list here would
            // fail on the next line.
            assert data.data != null;
            // An empty queue hides the edit bar, since there is nothing to edit or reorder.
            setEditBarVisible(!data.data.isEmpty());
            trackArrayAdapter.replaceValues(data.data);
            // The loader is two-stage, so this callback can run more than once, and data.stage
            // tells the merge adapter which stage has loaded.
            mergeAdapter.setLoaded(data.stage);
        }
        updatePauseRow();
        updateUI();
    }

    @Override
    public void onLoaderReset(Loader<TwoStageListLoaderResult<Track>> loader) { }

    @Subscribe
    public void storageLowChanged(StorageManager.StorageLowEvent storageLowEvent) {
        updateUI();
    }

    @Subscribe
    public void storageAvailable(StorageManager.StorageAvailableEvent storageAvailableEvent) {
        updateUI();
    }

    @Subscribe
    public void downloadQueueEdited(DownloadQueueEditedEvent downloadQueueEditedEvent) {
        // Restarting the loader reloads the queue from its source, so the list reflects edits made
        // elsewhere.
        getLoaderManager().restartLoader(0,null,this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two preferences change the shown state; key.equals assumes the key passed in
        // is not null.
        if (key.equals("allow_3g_downloads") || key.equals("DownloadingPaused")) {
            updateUI();
        }
    }

    /**
     * Every UI refresh currently comes down to recomputing the pause row.
     */
    private void updateUI() {
        updatePauseRow();
    }

    private View downloadBtn;

    /**
     * Maps the current DownloadProcessState to the info row texts and the button; reads getView(),
     * so it relies on the fragment's view already existing.
     */
    private void updatePauseRow() {
        DownloadProcessState downloadProcessState = downloadManager.getDownloadProcessState();
        View view = getView();

        boolean pausable = false;

        // The four halted states write the "halted" title and a reason into the info row; only
        // DISCONNECTED and THREE_G_DISALLOWED also turn the button into a settings button,
        // matching onClick, which opens settings in those two states. EXTERNAL_STORAGE_UNAVAILABLE
        // and STORAGE_LOW leave the button as it was.
        switch (downloadProcessState) {
            case EXTERNAL_STORAGE_UNAVAILABLE:
                pausable=false;
                ((TextView) downloadInfoRow.findViewById(R.id.first_row)).setText(R.string.download_halted);
                ((TextView) downloadInfoRow.findViewById(R.id.first_row)).setTextColor(getResources().getColor(R.color.melratix_blue));
                ((TextView) downloadInfoRow.findViewById(R.id.second_row)).setText(R.string.external_storage_not_mounted);
                ((TextView) downloadInfoRow.findViewById(R.id.second_row)).setTextColor(getResources().getColor(R.color.melratix_blue));
                break;
            case THREE_G_DISALLOWED:
                pausable=false;
                ((TextView) downloadInfoRow.findViewById(R.id.first_row)).setText(R.string.download_halted);
                ((TextView) downloadInfoRow.findViewById(R.id.first_row)).setTextColor(getResources().getColor(R.color.melratix_blue));
                ((TextView) downloadInfoRow.findViewById(R.id.second_row)).setText(R.string.mobile_download_disabled);
                ((TextView) downloadInfoRow.findViewById(R.id.second_row)).setTextColor(getResources().getColor(R.color.melratix_blue));
                ((TextView) view.findViewById(R.id.download_txt)).setText(R.string.download_settings);
                ((ImageView) view.findViewById(R.id.download_btn)).setImageResource(R.drawable.settings);
                break;
            case STORAGE_LOW:
                pausable=false;
                ((TextView) downloadInfoRow.findViewById(R.id.first_row)).setText(R.string.download_halted);
                ((TextView) downloadInfoRow.findViewById(R.id.first_row)).setTextColor(getResources().getColor(R.color.melratix_blue));
                ((TextView) downloadInfoRow.findViewById(R.id.second_row)).setText(R.string.not_enough_free_space);
                ((TextView) downloadInfoRow.findViewById(R.id.second_row)).setTextColor(getResources().getColor(R.color.melratix_blue));
                break;
            case DISCONNECTED:
                pausable=false;
                ((TextView) downloadInfoRow.findViewById(R.id.first_row)).setText(R.string.download_halted);
                ((TextView) downloadInfoRow.findViewById(R.id.first_row)).setTextColor(getResources().getColor(R.color.melratix_blue));
                ((TextView) downloadInfoRow.findViewById(R.id.second_row)).setText(R.string.no_internet_connection);
                ((TextView) downloadInfoRow.findViewById(R.id.second_row)).setTextColor(getResources().getColor(R.color.melratix_blue));
                ((TextView) view.findViewById(R.id.download_txt)).setText(R.string.download_settings);
                ((ImageView) view.findViewById(R.id.download_btn)).setImageResource(R.drawable.settings);
                break;
            // USER_PAUSED and NORMAL are the pausable states; here the button only toggles between
            // play and pause.
            case USER_PAUSED:
                pausable=true;
                ((TextView) view.findViewById(R.id.download_txt)).setText(R.string.download_start);
                ((ImageView) view.findViewById(R.id.download_btn)).setImageResource(R.drawable.download_play);
                break;
            case NORMAL:
                pausable=true;
                ((TextView) view.findViewById(R.id.download_txt)).setText(R.string.download_pause);
                ((ImageView) view.findViewById(R.id.download_btn)).setImageResource(R.drawable.download_pause);
                break;
        }

        // The halted-reason row shows only in a non-pausable state with tracks queued, e.g.
        // DISCONNECTED with 3 tracks shows it, NORMAL with 3 hides it, and DISCONNECTED with an
        // empty queue hides it.
        mergeAdapter.setActive(downloadInfoRow, !pausable && !trackArrayAdapter.isEmpty());

    }

    /**
     * Entering edit mode pauses downloading if it was running, so the queue does not change during
     * editing; leaving edit mode does not resume it.
     */
    @Override
    public void setEditMode(boolean editMode) {
        if (editMode) {
            if (downloadManager.getDownloadProcessState() == DownloadProcessState.NORMAL) {
                // The static ResetBuilder flag on MelratixBaseActivity2 is set together with the
                // pause.
                MelratixBaseActivity2.ResetBuilder = true;
                downloadManager.setDownloadingPaused(true);
            }
            updateUI();
        }
        super.setEditMode(editMode);
    }

    private class DownloadEditBar extends EditBar<Track> {
        public DownloadEditBar(DownloadQueueFragment fragment, ViewAnimator viewAnimator, EntityAdapter<Track> listAdapter) {
            super(fragment, viewAnimator, listAdapter);
        }

        @Override
        protected void doCommitReorder(Context context, final ImmutableList<Track> originalEntities, final ImmutableList<Track> reordered, final boolean deleteReorder) {
            // ImmutableList.equals compares elements in order, so [A,B,C] against [B,A,C] counts
            // as a change, while an unchanged list submits no work at all.
            if(!originalEntities.equals(reordered))
            executor.execute(new Runnable() {
                @Override
                public void run() {
                        // The original tracks must be removed before the reordered list is added;
                        // the queue then holds the tracks in the order of the reordered list.
                        downloadManager.removeTracksNoStatusChange(originalEntities);

                        downloadManager.addToDownloadQueue(reordered);

                }
            });
        }
    }

    @Override
    public void onEvent(Event event) {
        updateUI();
    }
}
