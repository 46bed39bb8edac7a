/*
 * Shows the charts track list with loading, empty and error states and cover prefetching. onStart
 * builds a TriStateMergeAdapter around an EntityAdapter of tracks, an optional "header" child
 * fragment view and stage-specific loading views, and registers the list adapter on the bus.
 * onStop unregisters it. onResume, which runs after onStart and so finds both adapters built,
 * starts loader 0. Its result fills the list and starts a thread that downloads each track's album
 * cover. A tap plays the list from the tapped track or starts shuffle from the header; a long
 * press opens a dialog for the track.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import caching.CachedTrackData;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.impl.DefaultMyMusicManager;
import de.melratix.androidapp.playerservice.PlayerController;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixDragSortListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.loading.ChartsLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageLoaderResult;
import de.melratix.androidapp.view.loading.two_stage.TwoStageTrackListLoader;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.TriStateMergeAdapter;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;

import downloads.covers.RealCoverDownloader;

import java.util.Random;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public class ChartsFragment extends MelratixDragSortListFragment implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Track>>, AdapterView.OnItemLongClickListener {

    @Inject UiSettings uiSettings;
    @Inject DownloadManager downloadManager;
    @Inject CachedTrackData cachedTrackData;
    @Inject DefaultMyMusicManager musicManager;
    @Inject Connectivity connectivity;
    @Inject FavoritesManager favoritesManager;
    @Inject Random random;
    @Inject RealCoverDownloader rcd;
    private EntityAdapter<Track> listAdapter;
    /*
     * This adapter wraps the EntityAdapter to show loading states, headers and error messages
     */
    private TriStateMergeAdapter triStateMergeAdapter;
    
    /**
     * Static, so one value is shared by every instance and can be read or set from other classes.
     */
    public static boolean PopupVisable = false;

    @Override
    public void onResume() {
        // Relies on onStart having already built triStateMergeAdapter and listAdapter.
        super.onResume();

        // set loading state
        triStateMergeAdapter.setLoading();

        // start loading
        getLoaderManager().initLoader(0, null, this);

        // force status update
        listAdapter.refreshStatuses();

        //update actionbar title
        getActivity().setTitle(getString(R.string.activities_top_10));
    }

    @Override
    public void onStop() {
        // Pairs with the register at the end of onStart. onStart builds a new listAdapter each
        // time, so the old one is unregistered here before being replaced.
        bus.unregister(listAdapter);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // build list adapter with header, loading view and empty view
        TriStateMergeAdapter.Builder builder = TriStateMergeAdapter.builder();
        Activity activity = getActivity();

        // add header
        Fragment headerFragment = getChildFragmentManager().findFragmentByTag("header");
        // The header is optional; without a child fragment tagged "header" the list has no header
        // row.
        if (headerFragment != null) {
            builder.header(headerFragment.getView());
        }

        // create views
        LayoutInflater inflater = ViewUtils.buildLocalInflater(activity, R.style.MelratixTheme_Light);
        builder.errorView(inflater.inflate(R.layout.error, null));
        // Loading views are keyed by stage: the loading layout is for the first stage, and the
        // progress row added below is for the second.
        builder.loadingView(inflater.inflate(R.layout.loading, null), TwoStageLoaderResult.Stage.First);
        builder.emptyView(inflater.inflate(R.layout.empty, null));
        builder.importingView(inflater.inflate(R.layout.importing, null));

        // create list adapter
        EntityAdapter.EntityDisplayStrategy<Track> displayStrategy = EntityDisplayStrategies.CHART_TRACKS_DISPLAY_STRATEGY;
        listAdapter = new EntityAdapter.Builder<Track>(activity, displayStrategy, inflater)
            .downloadManager(downloadManager)
            .cachedTrackData(cachedTrackData)
            .favoritesManager(favoritesManager)
            .build();
        listAdapter.setDividerVisible(false);

        // add track list
        builder.listAdapter(listAdapter);

        // add loading footer for the second stage
        View progressEntityRow = ViewUtils.createProgressEntityRow(
                activity, inflater, listView, R.string.loading);
        // The progress row serves as the loading footer while the second stage loads.
        builder.loadingView(progressEntityRow, TwoStageLoaderResult.Stage.Second);

        // create the adapter
        triStateMergeAdapter = builder.build();
        setListAdapter(triStateMergeAdapter);
        listView.setItemsCanFocus(false);
        listView.setOnItemLongClickListener(this);

        bus.register(listAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {

        // In edit mode long presses are declined, so the drag-sort list keeps control of the
        // gesture.
        if (isEditMode()) {
            return false;
        } else {

            Object object = l.getItemAtPosition(position);

            if (object instanceof Track) {

                // The row id, not position, indexes listAdapter, because position counts every row
                // of the merged list, including the header.
                EntityDialogFragment.newInstance(listAdapter.getItem((int) id)).show(getMelratixBaseActivity());
                
                return true;
            } 
            else {

                return false;
            }					
        }				
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        if (isEditMode()) {
            return;
        }

        Object item = l.getItemAtPosition(position);
        if (item instanceof Track) {

            TrackToken trackToken = cachedTrackData.getTrackTokenFor((EntityObject) item);
            // A null token means no licence information, and the track is played anyway; only a
            // token that reports not playable shows the dialog.
            if (trackToken != null && !trackToken.isPlayable()) {
            	
            	
                MyAlertDialogFragment.newInstance(
                        R.string.license_unavailable_title, R.string.license_unavailable).
                        show(getMelratixBaseActivity());
            } 
            else {

                addToCurrentPlaylist((int) id);
            }
        } else if (item instanceof View) {

            View layout = (View) item;
            // The item is a View when the tapped row is a header view; only the one tagged
            // "Shuffle" reacts, and only while the player controller is bound.
            if (Objects.equal(layout.getTag(R.integer.static_tag), "Shuffle") &&
                    getMelratixBaseActivity().isPlayerControllerBound()) {

                ImmutableList<Track> trackList = listAdapter.getAllEntities();
                int tracksNumb = trackList.size();
                if (tracksNumb != 0) {
                    // nextInt(n) gives 0 to n-1, so with 10 tracks playback starts at one of
                    // indexes 0 to 9. The zero check avoids nextInt(0), which throws
                    // IllegalArgumentException.
                    int startID = random.nextInt(tracksNumb);

                    PlayerController playerController = getMelratixBaseActivity().getPlayerController();
                    playerController.setShuffle(true);
                    playerController.playTracks(trackList, null, startID);

                    // show player fragment
                    PlayerFragment.showPlayer(getMelratixBaseActivity());
                }
            }
        }
    }

    /**
     * Plays the whole list starting at the given index and opens the player; if the controller is
     * not bound, the tap does nothing.
     */
    private void addToCurrentPlaylist(int currentTrackPosition) {

        MelratixBaseActivity2 activity = getMelratixBaseActivity();
        if (activity.isPlayerControllerBound()) {

            activity.getPlayerController().playTracks(
                    listAdapter.getAllEntities(), null, currentTrackPosition);

            PlayerFragment.showPlayer(activity);
        }
    }

    /**
     * The LoaderManager calls this only when no loader with id 0 exists yet; later initLoader
     * calls reuse that loader and deliver its last result again.
     */
    @Override
    public Loader<TwoStageListLoaderResult<Track>> onCreateLoader(int id, Bundle args) {

        // set loading state
        triStateMergeAdapter.setLoading();

        // build loader
        return new ChartsLoader(getActivity(), cachedTrackData);
    }

    @Override
    public void onLoadFinished(Loader<TwoStageListLoaderResult<Track>> optionalLoader,
                               final TwoStageListLoaderResult<Track> result) {

        // On an exception only the error view is shown, and the list keeps its previous items.
        if (result.isException()) {

            // Results from a loader that is not a TwoStageTrackListLoader, without an exception,
            // leave the adapter and its state untouched.
            triStateMergeAdapter.setError();
        } else if (optionalLoader instanceof TwoStageTrackListLoader) {

            // set adapter items
            listAdapter.replaceValues(result.data);

            // update adapter state
            triStateMergeAdapter.setLoaded(result.stage);
            
            //cache the covers
            Thread t = new Thread(){

		@Override
		public void run(){
			// Looper.prepare gives the worker thread its own message queue.
			Looper.prepare(); //For Preparing Message Pool for the child Thread
	                // Runs once per loaded track, up to getResultCount, calling download with that
	                // track's album. Each stage delivered to this method starts another such
	                // thread.
	                for(int x = 0; x < result.getResultCount(); x++)
	                {
	                	rcd.download(((Track) ((ImmutableList) result.data).get(x)).getAlbum());
	                }
		}
	    };
	    t.start();
        }
    }
    
    /**
     * Nothing to release here; the adapter keeps its last items.
     */
    @Override
    public void onLoaderReset(Loader<TwoStageListLoaderResult<Track>> optionalLoader) {
    }
}
