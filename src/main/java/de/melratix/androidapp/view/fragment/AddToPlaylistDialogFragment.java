/*
 * Shows a dialog that sends a set of tracks to the player queue, to an existing playlist or to a
 * new one. The tracks come either as a ready list or as a container, stored as arguments by the
 * newInstance factories. The playlist rows are filled by a loader and follow a few static rows
 * inside a merged adapter. A click on a playlist starts an AppendToPlaylistTask, whose result
 * arrives later as bus events that either dismiss the dialog or show an error. Player actions on a
 * container hand a static task to a TaskProgressDialog and dismiss this dialog at once. The
 * instance is retained, so a running task survives a configuration change.
 */
package de.melratix.androidapp.view.fragment;

import Permissions.AccessDeniedEvent;
import Permissions.PermissionPolicy;
import Permissions.UserPermissions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import caching.CachedTrackData;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.exceptions.PlaylistOwnershipException;
import de.melratix.androidapp.util.DaggerAsyncTask;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;
import de.melratix.androidapp.view.loading.AppendToPlaylistTask;
import de.melratix.androidapp.view.loading.MyPlaylistsLoader;
import de.melratix.androidapp.view.loading.two_stage.TwoStageListLoaderResult;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.models.Track;
import domain.models.TracksContainer;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public class AddToPlaylistDialogFragment extends MelratixDialogFragment implements AdapterView.OnItemClickListener {

    // Injected Dependencies
    @Inject DownloadManager downloadManager;
    @Inject CachedTrackData cachedTrackData;
    @Inject PermissionPolicy permissions;
    @Inject UiSettings uiSettings;
    @Inject Connectivity connectivity;
    @Inject MyMusicManager myMusicManager;
    
    private ListView listView;
    /**
     * Child 0 holds the list and child 1 the loading indicator; the code switches to 1 while a
     * playlist append runs and back to 0 on failure.
     */
    private ViewAnimator viewAnimator;
    private EntityAdapter<Playlist> playlistsAdapter;

    /**
     * Non-null while a task started here is in flight. It is cleared on cancel and by the bus
     * handlers, and onActivityCreated checks it to bring back the loading view.
     */
    @SuppressWarnings("rawtypes")
    private DaggerAsyncTask activeAsyncTask;

    /**
     * No syncFirst key is stored here, so onItemClick reads it as false; player rows are always
     * offered for a plain track list.
     */
    public static AddToPlaylistDialogFragment newInstance(ImmutableList<Track> tracks) {
        AddToPlaylistDialogFragment fragment = new AddToPlaylistDialogFragment();
        Bundle args = new Bundle(2);
        args.putSerializable("tracks", tracks);
        args.putBoolean("allowAddToPlayer", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Delegates with allowAddToPlayer set to true.
     */
    public static AddToPlaylistDialogFragment newInstance(TracksContainer container, boolean syncFirst) {
        return newInstance(container, syncFirst, true);
    }

    public static AddToPlaylistDialogFragment newInstance(TracksContainer container,boolean syncFirst, boolean allowAddToPlayer) {
        AddToPlaylistDialogFragment fragment = new AddToPlaylistDialogFragment();
        Bundle args = new Bundle(3);
        // Only the container goes in, never a track list, so onItemClick sees tracks as null and
        // takes the container branches.
        args.putSerializable("container", container);
        args.putBoolean("syncFirst", syncFirst);
        args.putBoolean("allowAddToPlayer", allowAddToPlayer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields, including activeAsyncTask and the adapters, when the activity is
        // re-created.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MelratixTheme_Dialog_Light);
        
        // Without the edit permission, an AccessDeniedEvent is posted and the dialog is dismissed;
        // the rest of onCreate still runs.
        if (!permissions.isAllowed(UserPermissions.CanEditPlaylist)) {
            bus.post(new AccessDeniedEvent(UserPermissions.CanEditPlaylist));
            dismiss();
        }
    }

    @Override
    public View onMelratixCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a non-null container and attachToRoot true, inflate adds the layout to the
        // container and returns the container itself.
        return inflater.inflate(R.layout.add_to_playlist_dialog_frag, container, true);
    }

    @SuppressWarnings("unchecked")
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are inflated with the dialog's own inflater and context rather than the activity's.
        LayoutInflater layoutInflater = getDialog().getLayoutInflater();
        Context context = getDialog().getContext();
        MergeAdapter adapter = new MergeAdapter();

        // A missing key counts as true, so only the container factory called with false hides the
        // two player rows.
        if(getArguments().getBoolean("allowAddToPlayer", true)) {
            // The string tags given to these rows are what onItemClick compares against, so each
            // pair must match exactly.
            adapter.addView(ViewUtils.createStaticEntityRow(context,
                    layoutInflater, listView,
                    R.string.add_to_music_player_next,
                    R.drawable.add_to_music_player_next,
                    "current_next"), true);

            adapter.addView(ViewUtils.createStaticEntityRow(context,
                    layoutInflater,
                    listView,
                    R.string.add_to_music_player_bottom,
                    R.drawable.add_to_music_player_bottom,
                    "current_bottom"), true);
        }

        adapter.addView(ViewUtils.createStaticEntityRow(context,
                layoutInflater, listView,
                R.string.create_playlist,
                R.drawable.create_new_playlist,
                "new"), true);

        // Starts empty; MyPlaylistsLoaderCallbacks fills it when the loader delivers.
        playlistsAdapter = new EntityAdapter.Builder<Playlist>(context,
                EntityDisplayStrategies.NO_INDICATOR_PLAYLIST_DISPLAY_STRATEGY, layoutInflater)
                .cachedTrackData(cachedTrackData).build();

        adapter.addAdapter(playlistsAdapter);
        listView.setAdapter(adapter);
        // Clicks are told apart by view tags, not by position, so rows can be reordered without
        // changing the click handling.
        listView.setOnItemClickListener(this);

        //request loader
        getLoaderManager().initLoader(0, null, new MyPlaylistsLoaderCallbacks());

        // If there was an active task before, show the loading indicator...
        if(activeAsyncTask != null) {
            viewAnimator.setDisplayedChild(1);
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These lookups must run before onActivityCreated, which uses both views; Android calls
        // onViewCreated first.
        listView = (ListView) view.findViewById(R.id.list);
        viewAnimator = (ViewAnimator) view.findViewById(R.id.viewAnimator);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling with true also interrupts a running task, and clearing the field stops a
        // later onActivityCreated from showing the loading view.
        if(activeAsyncTask != null) {
            activeAsyncTask.cancel(true);
            activeAsyncTask = null;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Bundle arguments = getArguments();
        // Only one of these two keys is set, depending on which factory made the dialog; the other
        // reads as null.
        ImmutableList<Track> tracks = (ImmutableList<Track>) arguments.getSerializable("tracks");
        TracksContainer container = (TracksContainer) arguments.getSerializable("container");
        boolean syncFirst = arguments.getBoolean("syncFirst");

        //playlist was clicked?
        Object tag = view.getTag(R.integer.entity_tag);
        if (tag instanceof Playlist) {
            Playlist playlist = (Playlist) tag;
            // The loading view stays up until one of the bus handlers below runs.
            viewAnimator.setDisplayedChild(1);

            // A track list takes precedence over a container when both are present.
            if (tracks != null) activeAsyncTask = new AppendToPlaylistTask(getActivity(), playlist, tracks);
            else if (container != null) activeAsyncTask = new AppendToPlaylistTask(getActivity(), playlist, container, syncFirst);
            else return;

            // Nothing is awaited here; success or failure comes back through playlistCreated or
            // playlistCreationException.
            activeAsyncTask.execute();
        } else {
            //static entity row was clicked
            Object staticTag = view.getTag(R.integer.static_tag);
            if (Objects.equal(staticTag, "current_next")) {
                if(tracks != null) {
        			// If the player controller is not bound, nothing happens and the dialog stays
        			// open.
        			if(getMelratixBaseActivity().isPlayerControllerBound()) {
        				getMelratixBaseActivity().getPlayerController().addTracksNext(tracks);
        				dismiss();
        			}
            	} else {
            		// The message defaults to the working text. Playlist and Album containers
            		// switch it to syncing_playlist; any other type keeps working.
            		int messageResId = R.string.working;
                    if(container.getContainerType() == TracksContainer.ContainerType.Playlist) messageResId = R.string.syncing_playlist;
                    else if(container.getContainerType() == TracksContainer.ContainerType.Album) messageResId = R.string.syncing_playlist;
                            	
            		// No sync is requested when offline mode is on or there is no connection,
            		// whatever the argument said.
            		if(uiSettings.isOfflineModeActive() || !connectivity.isOnline()) syncFirst = false;
            		AddToPlayerNextTask addToPlayerNextTask = new AddToPlayerNextTask(getActivity(), container, syncFirst, myMusicManager);
                	activeAsyncTask = addToPlayerNextTask;
                	// The task is handed to a progress dialog shown on the activity, and the task
                	// reports through that dialog, so this dialog can be dismissed at once.
                	TaskProgressDialog.newInstance(addToPlayerNextTask, messageResId).show(getMelratixBaseActivity());
                	dismiss();
            	}
            }
            
            //write in the queue
            if (Objects.equal(staticTag, "current_bottom")) {
                if(tracks != null) {
        			if(getMelratixBaseActivity().isPlayerControllerBound()) {
        				getMelratixBaseActivity().getPlayerController().addTracks(tracks);
        				dismiss();
        			}
            	} else {
            		int messageResId = R.string.working;
                    if(container.getContainerType() == TracksContainer.ContainerType.Playlist) messageResId = R.string.syncing_playlist;
                    else if(container.getContainerType() == TracksContainer.ContainerType.Album) messageResId = R.string.syncing_playlist;
                            	
            		if(uiSettings.isOfflineModeActive() || !connectivity.isOnline()) syncFirst = false;
                	AddToPlayerTask addToPlayerTask = new AddToPlayerTask(getActivity(), container, syncFirst, myMusicManager);
                	activeAsyncTask = addToPlayerTask;
                	TaskProgressDialog.newInstance(addToPlayerTask, messageResId).show(getMelratixBaseActivity());
                	dismiss();
            	}
            } else if (Objects.equal(staticTag, "new")) {
                // The original container, tracks and syncFirst are passed on unchanged, because
                // only the player branches overwrite syncFirst.
                CreatePlaylistDialogFragment.newInstance(container, tracks, syncFirst).show(getMelratixBaseActivity());
                dismiss();
            }
        }
    }

    /**
     * Receives the bus event for a successful append; clearing the task before dismissing keeps a
     * stale loading view from returning.
     */
    @Subscribe public void playlistCreated(AppendToPlaylistTask.PlaylistUpdatedEvent event) {
        activeAsyncTask = null;
        dismiss();
    }

    @Subscribe public void playlistCreationException(AppendToPlaylistTask.PlaylistUpdateExceptionEvent event) {
        // Returns to the list and clears the task, so the user can pick another row. An ownership
        // failure gets its own message; every other exception gets the generic error.
        viewAnimator.setDisplayedChild(0);
        activeAsyncTask = null;

        if(event.e instanceof PlaylistOwnershipException) {
            Toast.makeText(getActivity(), R.string.playlist_must_belong_to_you, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so it keeps no reference to the dialog fragment, which is dismissed right after the
     * task is handed off. It reaches the activity only through its progress dialog.
     */
    public static class AddToPlayerNextTask extends TaskProgressDialog.DialogTask {
        private final TracksContainer container;
        private final boolean syncFirst;
        private final MyMusicManager myMusicManager;
        public AddToPlayerNextTask(Context context, TracksContainer container, boolean syncFirst, MyMusicManager myMusicManager) {
			super(context);
			this.container = container;
			this.syncFirst = syncFirst;
			this.myMusicManager = myMusicManager;
		}

		@SuppressWarnings("unchecked")
		@Override public Void call() throws Exception {
			// Fetches the container's tracks, syncing first if asked, then puts them at the front
			// of the queue. If the controller is not bound, the fetched tracks are not added.
			ImmutableList<Track> tracks = myMusicManager.getTracks(container, syncFirst);
			if(progressDialog.getMelratixBaseActivity().isPlayerControllerBound()) progressDialog.getMelratixBaseActivity().getPlayerController().addTracksNext(tracks);
            return null;
        }

        /**
         * Any exception thrown by call shows a long generic error toast.
         */
        @Override protected void onException(Exception e) {
            Toast.makeText(progressDialog.getActivity(), R.string.generic_error, Toast.LENGTH_LONG).show();
        }

        /**
         * Dismisses the progress dialog that shows this task.
         */
        @Override protected void onFinally() {
            progressDialog.dismiss();
        }
    }
    
    /**
     * Same as AddToPlayerNextTask, except call appends the tracks at the end of the queue with
     * addTracks.
     */
    public static class AddToPlayerTask extends TaskProgressDialog.DialogTask {
        private final TracksContainer container;
        private final boolean syncFirst;
        private final MyMusicManager myMusicManager;

        public AddToPlayerTask(Context context, TracksContainer container, boolean syncFirst, MyMusicManager myMusicManager) {
            super(context);
            this.container = container;
            this.syncFirst = syncFirst;
            this.myMusicManager = myMusicManager;
        }

		@SuppressWarnings("unchecked")
		@Override public Void call() throws Exception {
			ImmutableList<Track> tracks = myMusicManager.getTracks(container, syncFirst);
			if(progressDialog.getMelratixBaseActivity().isPlayerControllerBound()) progressDialog.getMelratixBaseActivity().getPlayerController().addTracks(tracks);
            return null;
        }

        @Override protected void onException(Exception e) {
            Toast.makeText(progressDialog.getActivity(), R.string.generic_error, Toast.LENGTH_LONG).show();
        }

        @Override protected void onFinally() {
            progressDialog.dismiss();
        }
    }
    
    /**
     * Inner, non-static class, so it reads the fragment's injected fields and playlistsAdapter
     * directly.
     */
    private class MyPlaylistsLoaderCallbacks implements LoaderManager.LoaderCallbacks<TwoStageListLoaderResult<Playlist>> {
        @Override public Loader<TwoStageListLoaderResult<Playlist>> onCreateLoader(int i, Bundle bundle) {
            return new MyPlaylistsLoader(getActivity(), cachedTrackData);
        }

        @Override public void onLoadFinished(Loader<TwoStageListLoaderResult<Playlist>> listLoader,
					        		TwoStageListLoaderResult<Playlist> result) {
            //any data available?
            if (result != null && result.data != null) {
		        // The online state is checked when each result arrives, not when the loader
		        // started.
		        if(uiSettings.isOfflineModeActive() || !connectivity.isOnline()) {
		        	playlistsAdapter.replaceValues(downloadManager.getTempEntities(result.data)); // When offline, show only the temporary entities
		        } else {
		        	playlistsAdapter.replaceValues(result.data);
		        }
            } else {
                // A null result or null data leaves the adapter's earlier contents in place and
                // shows a short error.
                Toast.makeText(getActivity(), getString(R.string.playlist_error), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Nothing is cleared on reset, so the adapter keeps the last playlists it received.
         */
        @Override public void onLoaderReset(Loader<TwoStageListLoaderResult<Playlist>> loader) {
        }
    }
}
