/*
 * Shows the player's current playlist under a bar of controls, and lets the user reorder it in an
 * edit mode, empty it, save it as a playlist or pick a track to play. When artist or genre radio
 * is on, tapping a track starts a background task instead. The task trims the shared radio list
 * held in the player state machine so it starts at the tapped track, shows up to six tracks,
 * starts playback and fetches more tracks when few remain. Edit mode is always switched in two
 * steps: setEditMode first, then setEditingEnabled with the new value. setEditingEnabled gets the
 * adapter's edit controller on entry and commits or aborts it on exit. Methods marked @Subscribe
 * update the controls and the list from player and activity events.
 */
package de.melratix.androidapp.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import caching.CachedTrackData;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.RadioArtistEvent;
import de.melratix.androidapp.model.api.impl.DefaultMelratixApi;
import de.melratix.androidapp.model.builder.PlaylistBuilder;
import de.melratix.androidapp.model.db.TracksDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.playerservice.PlayerService;
import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.playerservice.events.CurrentTrackChangedEvent;
import de.melratix.androidapp.playerservice.events.PlaylistChangedEvent;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.adapter.EntityAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixDragSortListFragment;
import de.melratix.androidapp.view.fragment.entitydialog.EntityDialogFragment;
import de.melratix.androidapp.view.util.EntityDisplayStrategies;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.exceptions.ApiException;
import domain.exceptions.BuilderException;
import domain.models.Artist;
import domain.models.Track;

import java.util.Vector;

import javax.inject.Inject;

import main.Main;

public class CurrentPlaylistFragment extends MelratixDragSortListFragment
implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	// DB injection
	@Inject 
	TracksDb tracksDb;
	
	/**
	 * Used only in currentTrackChanged to check radio state; the rest of the class reads radio
	 * state from sm.
	 */
	@Inject
	PlayerService playerService;
	
	/**
	 * Read only for the "chromecast_popup" flag in onItemClick.
	 */
	@Inject
	SharedPreferences sharedPreferences;
	
	/**
	 * Called from the radio tasks' doInBackground, so its requests run off the UI thread.
	 */
	@Inject
	DefaultMelratixApi api;
	
	@Inject
	FavoritesManager favoritesManager;
	
	/**
	 * Supplies the player playlist that currentTrackChanged searches to find the current track's
	 * index.
	 */
	@Inject
	MyMusicManager myMusicManager;
	
	@Override
	protected int getTheme() {
		return R.style.MelratixTheme_Light;
	}
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
	  
	  // The control bar and the base class's list are stacked in a vertical layout so the controls
	  // sit above the list; inflate gets attachToRoot false because mainLayout, not container,
	  // becomes the parent.
	  final LinearLayout mainLayout = new LinearLayout(getMelratixBaseActivity());
	  mainLayout.setOrientation(LinearLayout.VERTICAL);
	  
	  mainLayout.addView(inflater.inflate(R.layout.current_playlist_controls,
	    container, false));
	  mainLayout.addView(super.onCreateView(inflater, container,
	    savedInstanceState));
	  
	  return mainLayout;
	 }
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    	// A new tracker is built on each view creation, so each creation sends one "Current
    	// Playlist" screen view hit.
    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this.getMelratixBaseActivity());
    	Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
    	tracker.setScreenName("Current Playlist");
    	
    	// Only collect the advertising ID if it is enabled in the configuration
    	if (Main.GoogleAnalyticsShouldEnalbeAdId == 1){
    		tracker.enableAdvertisingIdCollection(true);
    	}
    	tracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Control views are looked up only while no list adapter is set; onActivityCreated relies
		// on these fields being assigned when it attaches listeners.
		if (getListAdapter() == null) {
			emptyPlaylistButton = (Button) view.findViewById(R.id.empty_list_button);
			saveAsPlaylistButton = (Button) view.findViewById(R.id.save_as_playlist_button);
			editButton = (ImageButton) view.findViewById(R.id.edit_button);
			editControls = (ViewGroup) view.findViewById(R.id.edit_controls);
			acceptEditButton = (ImageButton) view.findViewById(R.id.accept);
			cancelEditButton = (ImageButton) view.findViewById(R.id.cancel);


			// In radio mode the empty, save and edit controls are hidden, because the list then
			// comes from the radio tasks, not from a user-built playlist.
			if(sm.isGenreRadioOn()||sm.isArtistRadioOn()){
				emptyPlaylistButton.setVisibility(View.GONE);
				saveAsPlaylistButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
			}
			
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listeners are attached here, after onViewCreated has assigned the button fields.
		editButton.setOnClickListener(this);
		saveAsPlaylistButton.setOnClickListener(this);
		emptyPlaylistButton.setOnClickListener(this);
		acceptEditButton.setOnClickListener(this);
		cancelEditButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		// The inflater uses the same light style that getTheme returns, so rows share the
		// fragment's theme.
		final LayoutInflater layoutInflater = ViewUtils.buildLocalInflater(getActivity(), R.style.MelratixTheme_Light);
		listAdapter = new EntityAdapter.Builder<Track>(
				getActivity(), EntityDisplayStrategies.TRACK_DISPLAY_STRATEGY, layoutInflater)
										.downloadManager(downloadManager)
										.cachedTrackData(cachedTrackData)
										.favoritesManager(favoritesManager)
										.fakeNotEmpty(true)
										.build();
		setListAdapter(listAdapter);
	}
	
	@Override
	public void onStop() {
		// The adapter is on the bus only between onStart and onStop, so it receives events only
		// while the fragment is started.
		bus.unregister(listAdapter);
		super.onStop();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		bus.register(listAdapter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the fragment while editing discards the new order: commit is false, so the edit
		// controller is aborted.
		if (isEditMode()) {
			setEditMode(false);
			setEditingEnabled(false, false);
		}
	}

	@Subscribe @SuppressWarnings("unused")
	public void playlistChanged(PlaylistChangedEvent event) {
		// An empty playlist disables the empty, save and edit buttons and greys the edit icon; a
		// null filter restores the icon's own colour.
		final boolean playlistEmpty = event.playlist.isEmpty();
		emptyPlaylistButton.setEnabled(!playlistEmpty);
		saveAsPlaylistButton.setEnabled(!playlistEmpty);
		editButton.setEnabled(!playlistEmpty);
		if(playlistEmpty)
			editButton.setColorFilter(this.getResources().getColor(R.color.grey));
		else
			editButton.setColorFilter(null);
		listAdapter.replaceValues(event.playlist);
	}
	
	@Subscribe @SuppressWarnings("unused")
	public void backPressed(MelratixBaseActivity2.BackPressedEvent event) {
		// Acts only when in edit mode and no earlier handler has taken the event; it leaves edit
		// mode without committing and marks the event handled.
		if (!isEditMode() || event.isHandled()) {
			return;
		}
		
		setEditMode(false);
		setEditingEnabled(false, false);
		event.markHandled();
	}
	
	@Subscribe @SuppressWarnings("unused")
	public void currentTrackChanged(CurrentTrackChangedEvent event) {
		// Kept so the empty button can keep the playing track in the list.
		currentTrackChangedEvent = event;
		try{
			// In radio mode the list is scrolled to the top; otherwise the current track is
			// searched for by equality in the player playlist.
			if(playerService.isArtistRadioOn()||playerService.isGenreRadioOn()){
				listView.setSelection(0);
				listView.smoothScrollToPosition(0);	
			}else{	
				// Get track list holding current track
				ImmutableList<Track> track_list_duplicates = ImmutableList.copyOf(myMusicManager.getTracks(Playlist.PLAYER_PLAYLIST, false));
				
				// Extract index of current track
				int current_track_index = track_list_duplicates.indexOf(sm.getCurrentTrack());
				listView.smoothScrollToPosition(current_track_index);
				listView.setSelection(current_track_index);
			}
		}
		catch (Exception ex){
			
		}
	}
	
	/**
	 * enabled turns on dragging, shows accept and cancel, and hides the edit button (INVISIBLE
	 * keeps its space) and the empty and save buttons. Disabling does the reverse and finishes the
	 * controller: it commits when asked and a player controller is bound, otherwise it aborts. The
	 * controller field is then cleared, so each enable fetches it again.
	 */
	private void setEditingEnabled(boolean enabled, boolean commit) {
		listView.setDragEnabled(enabled);
		editControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
		editButton.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
		emptyPlaylistButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
		saveAsPlaylistButton.setVisibility(!enabled ? View.VISIBLE : View.GONE);
		
		if (!enabled) {
			listView.setFastScrollEnabled(true);
			// The adapter's current order replaces the player's tracks before the controller
			// commits; without a bound controller the edits are aborted even when commit is true.
			if (commit && getMelratixBaseActivity().isPlayerControllerBound()) {
				getMelratixBaseActivity().getPlayerController().replaceTracks(listAdapter.getAllEntities());
				editModeController.commit();
			} 
			else {
				editModeController.abort();
			}
			editModeController = null;
		}
		else {
			// Fast scroll is off while dragging and back on once editing ends.
			listView.setFastScrollEnabled(false);
			editModeController = listAdapter.getEditModeController();
			editModeController.enableEditMode(true, true);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.save_as_playlist_button:
			saveAsPlaylist();
			break;
		// Emptying keeps the playing track when one is known: with a current track T the player
		// receives [T], otherwise an empty list.
		case R.id.empty_list_button:
			if (getMelratixBaseActivity().isPlayerControllerBound()) {					
				ImmutableList<Track> tracks = ImmutableList.of();
				if (currentTrackChangedEvent != null && currentTrackChangedEvent.track != null) {
					tracks = ImmutableList.of(currentTrackChangedEvent.track);
				}
				getMelratixBaseActivity().getPlayerController().replaceTracks(tracks);
			}
			break;
		case R.id.edit_button:
			// While editing, the edit button is invisible, so this mostly enters edit mode; the
			// commit flag only matters if the toggle ends edit mode.
			setEditMode(!isEditMode());
			setEditingEnabled(isEditMode(), true);
			break;
		case R.id.cancel:
			// Cancel ends editing without committing, while accept below commits the new order.
			if (isEditMode()) {
				setEditMode(false);
				setEditingEnabled(false, false);
			}
			break;
		case R.id.accept:
			if (isEditMode()) {
				setEditMode(false);
				setEditingEnabled(false, true);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, final long id) {
		
		// The item's id, not its position, is used as the index into the adapter and the player.
		// When applicationStarted is false, a tap in radio mode starts a fetch task that cuts the
		// radio list at the tapped track. Otherwise the player jumps to that index. Edit mode and
		// an unbound controller ignore taps.
		if(!SidebarActivity.applicationStarted){
			if (!isEditMode() && getMelratixBaseActivity().isPlayerControllerBound()) {
				// Check if Genre Radio is on
				if(sm.isGenreRadioOn()){
					// Update Playlist
					new FetchGenreRadioTracks(listAdapter.getItem((int)id), false).execute("");
					
				// Check if Artist Radio is on
				}else if(sm.isArtistRadioOn()){
					new FetchArtistRadioTracks(listAdapter.getItem((int)id), false).execute("");
				}else{
					getMelratixBaseActivity().getPlayerController().setCurrentTrack((int) id);
				}
			}
		}
		else{
			// This branch does not check radio state; when downloadManager yields a URL and the
			// "chromecast_popup" preference is unset, a dialog offers streaming or playing on the
			// device.
			String uri =downloadManager.generateUrlForTrack(listAdapter.getItem((int) id));

			if(uri != null){
				
				// Show the Chromecast warning unless the popup preference is set
				if(!this.sharedPreferences.getBoolean("chromecast_popup", false)){
					
					// Create alert
					AlertDialog.Builder builder = new AlertDialog.Builder(this.getMelratixBaseActivity());
					builder.setTitle("Chromecast offline");
					builder.setMessage("Unfortunately Chromecast does not support the playback of offline content.\n\n"
							+ "It is still possible to stream the track, however this will use data.");
	
					// Stream on Chromecast
					builder.setPositiveButton("Stream", new DialogInterface.OnClickListener() {
						// Edit mode and binding are checked again because they can change while
						// the dialog is open.
						public void onClick(DialogInterface dialog, int which) {
	
							// Only switch tracks when the list is not in edit mode
							if (!isEditMode() && getMelratixBaseActivity().isPlayerControllerBound()) {
								getMelratixBaseActivity().getPlayerController().setCurrentTrack((int) id);
							}
						}
					});
	
					// Play on Device
					builder.setNeutralButton("Play on Device", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only this choice sets the static playOnDevice flag before switching
							// track; Stream leaves the flag unchanged.
							SidebarActivity.playOnDevice = true;
	
							// Only switch tracks when the list is not in edit mode
							if (!isEditMode() && getMelratixBaseActivity().isPlayerControllerBound()) {
								getMelratixBaseActivity().getPlayerController().setCurrentTrack((int) id);
							}
						}
					});
	
					// Cancel
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancelled --> nothing to do.
						}
					});
	
					// Show created warning
					builder.create().show();
					
					
				
				}else{										
					// Only switch tracks when the list is not in edit mode
					if (!isEditMode() && getMelratixBaseActivity().isPlayerControllerBound())							
						getMelratixBaseActivity().getPlayerController().setCurrentTrack((int) id);
				}
			
			}else{										
				// Only switch tracks when the list is not in edit mode
				if (!isEditMode() && getMelratixBaseActivity().isPlayerControllerBound())							
					getMelratixBaseActivity().getPlayerController().setCurrentTrack((int) id);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// In edit mode the long press is not consumed; otherwise it opens the entity dialog for
		// the item at index id.
		if (isEditMode()) {
			return false;
		}
		EntityDialogFragment.newInstance(listAdapter.getItem((int) id)).show(getMelratixBaseActivity());
		return true;
	}
	
	@Subscribe @SuppressWarnings("unused")
	public void playerFlipped(PlayerFragment.PlayerFlippedEvent event) {
		// Flipping the player discards edits in the same way as the back press.
		if (isEditMode()) {
			// disable edit mode if the player gets flipped
			setEditMode(false);
			setEditingEnabled(false, false);
		}
	}
	
	/**
	 * Builds a Playlist for the player playlist id, titled with the current playlist name, and
	 * opens the add-to-playlist dialog with it; a builder failure shows a generic error toast.
	 */
	private void saveAsPlaylist() {
		try {
			AddToPlaylistDialogFragment.newInstance(
					new PlaylistBuilder(Playlist.PLAYER_PLAYLIST).title(getString(R.string.current_playlist_name)).build(),
					false, 
					false
					).show(getMelratixBaseActivity());
		} catch (BuilderException e) {
			Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Passed to the adapter and used in onItemClick to generate a URL for a tapped track.
	 */
	@Inject
	DownloadManager downloadManager;

	@Inject
	CachedTrackData cachedTrackData;

	/**
	 * Holds the radio flags, the radio selection and the full radio track lists, which both radio
	 * tasks read and replace.
	 */
	@Inject
	PlayerStateMachine sm;

	/**
	 * Created in onActivityCreated and registered on the bus between onStart and onStop.
	 */
	private EntityAdapter<Track> listAdapter;

	private ImageButton editButton;
	private Button emptyPlaylistButton;
	private Button saveAsPlaylistButton;
	private ViewGroup editControls;
	private ImageButton acceptEditButton;
	private ImageButton cancelEditButton;
	/**
	 * Null until the first current-track event arrives.
	 */
	private CurrentTrackChangedEvent currentTrackChangedEvent;
	
	
	/**
	 * Fetches the artist radio tracks and stores them in the artist radio playlist.
	 * Returns null if anything fails.
	 */
	private ImmutableList<Track> getArtistRadioTracks() {
		// Runs inside doInBackground. The radio artist is posted only when tracks were found, and
		// the fetched tracks are stored as the artist radio playlist. An exception from the fetch,
		// the post or the store returns null. The caller then passes null to addAll or copyOf,
		// which throws and is caught in doInBackground.
		ImmutableList<Track> result;
		try {
			result = api.getArtistRadioTracks(sm.artistRadioArtistName);
			if (!result.isEmpty()) {
				postRadioArtist();
			}
			tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST, result);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * Posts the first radio artist found for the current artist radio name.
	 */
	private void postRadioArtist() throws ApiException {

		// Only the first matching artist is posted; an empty result posts nothing.
		ImmutableList<Artist> result = api.getRadioArtist(sm.artistRadioArtistName);

		if (!result.isEmpty())
			bus.post(new RadioArtistEvent(result.get(0)));
	}

	/**
	 * Called to replace the tracks in the current playlist and starts
	 * playing them from a specific position in the list.
	 * @param position The position of the track in the list.
	 */
	private void addToCurrentPlaylist(int position) {
		// position indexes the full radio list in sm. In radio mode the whole list and the track
		// at position go to the controller, and an empty list is skipped. Every call in this class
		// passes 0, so playback starts at the head of the trimmed list.
		MelratixBaseActivity2 activity = getMelratixBaseActivity();
		if(activity.isPlayerControllerBound()){

			if(sm.isGenreRadioOn()){

				// Checking for a non-empty list is enough to guard get(position) for the position
				// 0 that callers pass.
				if(sm.entireGenreRadioTrackList.size()>0){
					activity.getPlayerController().playGenreRadioTracks(
							sm.entireGenreRadioTrackList, null, sm.entireGenreRadioTrackList.get(position));
				}

			}else if(sm.isArtistRadioOn()){
				if(sm.entireArtistRadioTrackList.size()>0){
					activity.getPlayerController().playArtistRadioTracks(
							sm.entireArtistRadioTrackList, null, sm.entireArtistRadioTrackList.get(position));
				}

			}
			else {
				// Only switch tracks when the list is not in edit mode
				if (!isEditMode() && getMelratixBaseActivity().isPlayerControllerBound()){							
					getMelratixBaseActivity().getPlayerController().setCurrentTrack(position);
				}
			}

		}
	}
	
	/* Asynchronous call to get Artist Radio tracks */
	private class FetchArtistRadioTracks extends AsyncTask<String, Void, String> {
		
		/**
		 * vecTrackHolder holds the trimmed list built in onPreExecute and is extended in
		 * doInBackground, so the task relies on AsyncTask running onPreExecute first.
		 * vecTrackHolderAllTracks is a copy of the full list used only for the trim.
		 */
		Vector<Track> vecTrackHolder = new Vector<Track>();
		Vector<Track> vecTrackHolderAllTracks = new Vector<Track>();
		
		private Track selectedTrack;
		private Boolean shouldRefresh;
		
		public FetchArtistRadioTracks(Track selectedTrack, Boolean shouldRefresh){
			this.selectedTrack = selectedTrack;
			this.shouldRefresh = shouldRefresh;
		}
		
		
		/* Fetch more radio tracks when few are left, or a whole new list */
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// The two fields choose between three cases. A selection without refresh has
				// already been trimmed and is topped up. No selection and no refresh fetches a
				// whole new list. A refresh does no work here but still returns "Executed".
				if(!shouldRefresh && selectedTrack != null){
					// Example: a 20-track list tapped at index 10 keeps 10 tracks in onPreExecute;
					// 10 is at most 12, so a new fetch is appended after them.
					if(sm.entireArtistRadioTrackList.size()<=12){
						// Append new radio tracks to the remaining ones
						vecTrackHolder.addAll(getArtistRadioTracks());
						// The shared list is replaced by an immutable copy, not changed in place.
						sm.entireArtistRadioTrackList= ImmutableList.copyOf(vecTrackHolder);
						
						// Apply changes
						tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireArtistRadioTrackList));
					}
				}else if(!shouldRefresh && selectedTrack == null){
					sm.entireArtistRadioTrackList= getArtistRadioTracks();
					
					// Apply changes
					tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireArtistRadioTrackList));
				}
				// "Executed" is returned only without an exception; onPostExecute ignores the
				// result, so a failure shows only as an unchanged list.
				result = "Executed";
			} catch (Exception e) {
			}
			return result;
		}
		
		/* Display the first tracks of the radio list */
		@Override protected void onPostExecute(String result) {
			// At most the first six tracks are shown: a 4-track list shows 4, a 15-track list
			// shows 6. For a selection, playback already started in onPreExecute, so only the
			// display is refreshed. For a fresh list, playback starts at index 0.
			if(!shouldRefresh && selectedTrack != null){
				if(sm.entireArtistRadioTrackList != null){
					if(sm.entireArtistRadioTrackList.size()<6){
						listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, sm.entireArtistRadioTrackList.size()));
					}else{
						listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, 6));
					}
				}
			}else if(!shouldRefresh && selectedTrack == null && sm.entireArtistRadioTrackList != null){
				if(sm.entireArtistRadioTrackList.size()<6){
					listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, sm.entireArtistRadioTrackList.size()));
				}else{
					listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, 6));
				}
				addToCurrentPlaylist(0);
			}
		}
		
		/* Start the radio list at the selected track */
		@Override protected void onPreExecute() {
			// Runs on the UI thread before the fetch; any exception here is swallowed and the
			// remaining steps of this method are skipped.
			try{
				if(!shouldRefresh && selectedTrack != null){
					vecTrackHolder = new Vector<Track>();
					vecTrackHolder.clear();
					
					vecTrackHolderAllTracks = new Vector<Track>();
					vecTrackHolderAllTracks.clear();
					
					vecTrackHolderAllTracks.addAll(sm.entireArtistRadioTrackList);
					
					// Keep the tracks from the selected one onwards
					vecTrackHolder.addAll(vecTrackHolderAllTracks.subList(vecTrackHolderAllTracks.indexOf(selectedTrack), vecTrackHolderAllTracks.size()));
					// Example: with [A, B, C, D] and C tapped, the shared list becomes [C, D].
					sm.entireArtistRadioTrackList= ImmutableList.copyOf(vecTrackHolder);
					
					if(sm.entireArtistRadioTrackList != null){
						if(sm.entireArtistRadioTrackList.size()<6){
							listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, sm.entireArtistRadioTrackList.size()));
						}else{
							listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, 6));
						}
						// The tapped track, now at the head, starts playing before any fetch; the
						// trimmed list is then stored.
						addToCurrentPlaylist(0);
						tracksDb.storeContainerTracks(Playlist.ARTIST_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireArtistRadioTrackList));
					}
				}else if((shouldRefresh || selectedTrack != null) && sm.entireArtistRadioTrackList != null){
					if(sm.entireArtistRadioTrackList.size()<6){
						listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, sm.entireArtistRadioTrackList.size()));
					}else{
						listAdapter.replaceValues(sm.entireArtistRadioTrackList.subList(0, 6));
					}
				}
			}
			catch(Exception ex){
			}
		}
		
		/**
		 * The task publishes no progress.
		 */
		@Override protected void onProgressUpdate(Void... values) {}
	}
	
	
	/* Asynchronous call to get Genre Radio tracks */
	private class FetchGenreRadioTracks extends AsyncTask<String, Void, String> {
		
		Vector<Track> vecTrackHolder = new Vector<Track>();
		Vector<Track> vecTrackHolderAllTracks = new Vector<Track>();
		
		private Track selectedTrack;
		private Boolean shouldRefresh;
		
		/**
		 * Works like the artist task, but fetches genre radio tracks directly from the api for
		 * sm.radioGenreSelection and stores them as the genre radio playlist.
		 */
		public FetchGenreRadioTracks(Track selectedTrack, Boolean shouldRefresh){
			this.selectedTrack = selectedTrack;
			this.shouldRefresh = shouldRefresh;
		}
		
		
		/* Start the radio list at the selected track */
		@Override protected void onPreExecute() {
			 try{
				 // Trims the shared genre list to start at the selected track, shows up to six
				 // tracks, starts playback at the head and stores the trimmed list.
				 if(!shouldRefresh && selectedTrack != null){
					vecTrackHolder = new Vector<Track>();
					vecTrackHolder.clear();
		
					vecTrackHolderAllTracks = new Vector<Track>();
					vecTrackHolderAllTracks.clear();
				
					vecTrackHolderAllTracks.addAll(sm.entireGenreRadioTrackList);
					
					// Keep the tracks from the selected one onwards
					vecTrackHolder.addAll(vecTrackHolderAllTracks.subList(vecTrackHolderAllTracks.indexOf(selectedTrack), vecTrackHolderAllTracks.size()));
					sm.entireGenreRadioTrackList= ImmutableList.copyOf(vecTrackHolder);
					
					if(sm.entireGenreRadioTrackList != null){
						if(sm.entireGenreRadioTrackList.size()<6){
							listAdapter.replaceValues(sm.entireGenreRadioTrackList.subList(0, sm.entireGenreRadioTrackList.size()));
						}else{
							listAdapter.replaceValues(sm.entireGenreRadioTrackList.subList(0, 6));
						}
						addToCurrentPlaylist(0);
						
						// Apply changes
						tracksDb.storeContainerTracks(Playlist.GENRE_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireGenreRadioTrackList));
					}
					
				 }else if((shouldRefresh || selectedTrack != null) && sm.entireGenreRadioTrackList != null){
					if(sm.entireGenreRadioTrackList.size()<6){
						listAdapter.replaceValues(sm.entireGenreRadioTrackList.subList(0, sm.entireGenreRadioTrackList.size()));
					}else{
						listAdapter.replaceValues(sm.entireGenreRadioTrackList.subList(0, 6));
					}
				}
			}
			catch(Exception ex){
			}
		}
			
			
		/* Fetch more radio tracks when few are left, or a whole new list */
			@Override
			protected String doInBackground(String... params) {
				String result = null;
				try {
					if(!shouldRefresh && selectedTrack != null){
						// Tops up only when at most 12 tracks remain, appending the fetched tracks
						// after the trimmed ones.
						if(sm.entireGenreRadioTrackList.size()<=12){
							// Append new radio tracks to the remaining ones
							vecTrackHolder.addAll(ImmutableList.copyOf(api.getGenreRadioTracks(sm.radioGenreSelection)));
							sm.entireGenreRadioTrackList= ImmutableList.copyOf(vecTrackHolder);
							
							// Apply changes
							tracksDb.storeContainerTracks(Playlist.GENRE_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireGenreRadioTrackList));
						}
					}else if(!shouldRefresh && selectedTrack == null){
						// With no selection, the shared list is replaced by a fresh fetch; a null
						// result makes copyOf throw, which is caught below.
						sm.entireGenreRadioTrackList= ImmutableList.copyOf(api.getGenreRadioTracks(sm.radioGenreSelection));
						
						// Apply changes
						tracksDb.storeContainerTracks(Playlist.GENRE_RADIO_PLAYLIST, ImmutableList.copyOf(sm.entireGenreRadioTrackList));
					}
					result = "Executed";
				} catch (Exception e) {
				}
				return result;
			}
		
		/* Display the first tracks of the radio list */
			@Override protected void onPostExecute(String result) {
				// For a selection, playback already started in onPreExecute, so only the first six
				// or fewer tracks are redisplayed.
				if(!shouldRefresh && selectedTrack != null){
						// Update displayed track list
						if(sm.entireGenreRadioTrackList != null){
							if(sm.entireGenreRadioTrackList.size()<6){
								// Get new track list to display
								ImmutableList<Track> displayTracks = sm.entireGenreRadioTrackList.subList(0, sm.entireGenreRadioTrackList.size());
								
								// Display new list
								listAdapter.replaceValues(displayTracks);
							}else{
								// Get new track list to display
								ImmutableList<Track> displayTracks = sm.entireGenreRadioTrackList.subList(0, 6);
								
								// Display new list
								listAdapter.replaceValues(displayTracks);
							}
						}
						
				}else if(!shouldRefresh && selectedTrack == null){	
					// A fresh list is shown, up to six tracks, and played from index 0 whatever
					// its size.
					if(sm.entireGenreRadioTrackList != null){
						if(sm.entireGenreRadioTrackList.size()<6){
							// Get new track list to display
							ImmutableList<Track> displayTracks = sm.entireGenreRadioTrackList.subList(0, sm.entireGenreRadioTrackList.size());
							// Display new list
							listAdapter.replaceValues(displayTracks);
							addToCurrentPlaylist(0);	
						}else{
							// Get new track list to display
							ImmutableList<Track> displayTracks = sm.entireGenreRadioTrackList.subList(0, 6);
							// Display new list
							listAdapter.replaceValues(displayTracks);
							
							addToCurrentPlaylist(0);
						}
					}
					
				}
			}
			
			 /**
			  * The task publishes no progress.
			  */
			 @Override protected void onProgressUpdate(Void... values) {}
	}
}
