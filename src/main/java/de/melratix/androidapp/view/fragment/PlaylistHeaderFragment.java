/*
 * Shows the header of one playlist: its title, track and duration stats, a cover grid filled by a
 * loader, and buttons to download, add to another playlist, edit the title or open the owner's
 * profile. The playlist comes from the fragment arguments and is replaced when a
 * PlaylistUpdatedEvent carries a different one; updateDisplay redraws everything from it and
 * restarts the image loader. Views are looked up in onViewCreated and wired in onActivityCreated,
 * so onViewCreated must run first. Bus subscribers keep the download icon, offline-mode state and
 * title edits in step with the rest of the app. Edit mode is active exactly while
 * playlistEditController is non-null.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.ClearDownloadStatusEvent;
import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.CurrentProfile;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadProcessState;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.api.impl.DeviceParser;
import de.melratix.androidapp.model.api.impl.ResetCountParser;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.impl.PlaylistUpdatedEvent;
import de.melratix.androidapp.util.Injector;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.adapter.PhotoObjectImageAdapter;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;
import de.melratix.androidapp.view.loading.MarkForDownloadTask;
import de.melratix.androidapp.view.loading.PlaylistPhotoObjectLoader;
import de.melratix.androidapp.view.loading.RemoveDownloadTask;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.PlaylistEditController;
import de.melratix.androidapp.view.util.PlaylistEditExceptionEvent;
import de.melratix.androidapp.view.util.ViewUtils;
import de.melratix.androidapp.view.view.StaticGridView;

import domain.exceptions.ApiException;
import domain.models.Fan;

import events.OfflineModeChangedEvent;

import images.PhotoObject;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

import settings.UiSettings;

/**
 * Serves as the header view, the cover-image loader callbacks, the click handler for every header
 * button and the PlaylistEditor that a PlaylistEditController drives.
 */
public class PlaylistHeaderFragment extends MelratixFragment implements LoaderManager.LoaderCallbacks<ImmutableList<? extends PhotoObject>>, View.OnClickListener, PlaylistEditController.PlaylistEditor {

	/**
	 * Argument key under which the Playlist is stored as a Serializable and read back in
	 * onActivityCreated.
	 */
	private static final String KEY_PLAYLIST = "ContainerParam";

	/**
	 * Current playlist; every view refresh, download action and edit reads from it.
	 */
	private Playlist playlist;

	private TextView playlistTitleView;

	private TextView playlistStatsView;

	private StaticGridView playlistImageGrid;

	private PhotoObjectImageAdapter<PhotoObject> photoObjectAdapter;

	private ImageView downloadImage;

	/**
	 * The download and edit buttons are hidden for playlists the user does not own, and
	 * viewProfileImage is hidden for owned ones.
	 */
	private ImageView editImage;
	private ImageView addToImage;
	private ImageView viewProfileImage;

	/**
	 * Child 0 holds the normal buttons and child 1 is shown during edit mode; cancelImage and
	 * acceptImage are the controls used to leave edit mode.
	 */
	private ViewAnimator editAnimator;
	private ImageView cancelImage;
	private ImageView acceptImage;

	@Inject
	MelratixApi api;

	@Inject
	DownloadDb downloadDb;

	@Inject
	DownloadManager downloadManager;

	@Inject
	MyMusicDb myMusicDb;

	@Inject
	MyMusicManager myMusicManager;

	@Inject
	AuthenticationManager authenticationManager;

	@Inject
	UiSettings uiSettings;

	@Inject
	Connectivity connectivity;

	/**
	 * Non-null only between startEditMode and cancelEditMode or commitEditMode. The cancel, accept
	 * and title clicks do nothing while it is null, and the edit click creates a new controller
	 * only while it is null.
	 */
	private PlaylistEditController playlistEditController;

	/**
	 * True when the current user's music database lists this playlist's id; recomputed on each
	 * updateDisplay.
	 */
	boolean mine = false;

	public static String TAG = "PlaylistHeaderFragment";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// Sends one "Playlist" screen-view hit each time the activity is created for this
		// fragment.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());

		Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
        t.setScreenName("Playlist");

		// Advertising id collection is turned on only when the flag equals exactly 1.
		if(Main.GoogleAnalyticsShouldEnalbeAdId==1){
			t.enableAdvertisingIdCollection(true);
		}

		t.send(new HitBuilders.ScreenViewBuilder().build());
		// A guest who arrived by deep link gets isShowingLogin set, and every onClick branch then
		// does nothing.
		if(SidebarActivity.isdeeplinkguest==true){
			isShowingLogin=true;
		}
		else{
			isShowingLogin=false;
		}
		downloadImage.setOnClickListener(this);
		editImage.setOnClickListener(this);
		addToImage.setOnClickListener(this);
		viewProfileImage.setOnClickListener(this);
		cancelImage.setOnClickListener(this);
		acceptImage.setOnClickListener(this);
		playlistTitleView.setOnClickListener(this);

		// The adapter starts with the playlist itself as its only photo object, so something is
		// drawn before the loader returns the cover images.
		playlist = (Playlist) getArguments().getSerializable(PlaylistHeaderFragment.KEY_PLAYLIST);

		photoObjectAdapter = new PhotoObjectImageAdapter<PhotoObject>(getActivity(), null);
		photoObjectAdapter.add(playlist);

		playlistImageGrid.setAdapter(photoObjectAdapter);

		updateDisplay();

	}

	/**
	 * Rebuilds the header from the playlist field. For a playlist of 12 tracks the stats read as
	 * the plural "songs" string for 12, followed by the duration parts, all joined with ", ".
	 */
	private void updateDisplay() {
		List<String> stats = new ArrayList<String>(5);
		stats.add(getResources().getQuantityString(R.plurals.songs, playlist.getTrackCount(),
				playlist.getTrackCount()));
		stats.addAll(ViewUtils.formatDurationForHeader(playlist.getLength(), getResources()));

		playlistStatsView.setText(Joiner.on(", ").join(stats));
		playlistTitleView.setText(playlist.getTitle());
		// Loader id 5 is restarted, not just initialised, so a replaced playlist gets fresh cover
		// images instead of the cached result.
		getLoaderManager().restartLoader(5, null, this);

		User user = authenticationManager.getUser();

		// A DbException here leaves the buttons' visibility unchanged.
		try {
			mine = myMusicDb.hasPlaylistId(user, playlist.getId());
			if (!mine) {
				downloadImage.setVisibility(View.GONE);
				editImage.setVisibility(View.GONE);

			} else {
				viewProfileImage.setVisibility(View.GONE);
			}

		} catch (DbException e1) {
		}

		// OFFLINE and PARTIALLY_OFFLINE both count as "downloaded". The boolean tag and the on/off
		// icon record which state the button shows.
		try {
			DownloadStatus ds = downloadDb.getContainerStatus(playlist);
			if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {
				downloadImage.setTag(true);
				downloadImage.setImageResource(R.drawable.edf_download_on);

			} else {
				downloadImage.setTag(false);
				downloadImage.setImageResource(R.drawable.edf_download_off);
			}

		} catch (DbException e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses the same guest check as onActivityCreated, so the flag is already set before any
		// view exists.
		if(SidebarActivity.isdeeplinkguest==true){
			isShowingLogin=true;
		}
		else{
			isShowingLogin=false;
		}
		return inflater.inflate(R.layout.playlist_header_frag, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		playlistTitleView = (TextView) view.findViewById(R.id.playlist_title);
		playlistStatsView = (TextView) view.findViewById(R.id.playlist_stats);
		playlistImageGrid = (StaticGridView) view.findViewById(R.id.playlistImage);
		downloadImage = (ImageView) view.findViewById(R.id.downloadImage);
		editImage = (ImageView) view.findViewById(R.id.editImage);
		addToImage = (ImageView) view.findViewById(R.id.addToImage);
		viewProfileImage = (ImageView)view.findViewById(R.id.viewProfileImage);

		editAnimator = (ViewAnimator) view.findViewById(R.id.edit_animator);
		cancelImage = (ImageView) view.findViewById(R.id.cancel);
		acceptImage = (ImageView) view.findViewById(R.id.accept);


	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on resume so changes made while paused, such as ownership or download status,
		// are shown.
		updateDisplay();

		playlistTitleView.setSelected(true);
		// Asks the download manager to report this playlist's status asynchronously; the result
		// can come back as a status-changed event handled below.
		downloadManager.notifyStatusAsync(playlist);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		// Download and removal run on a background thread because the device check and reset-count
		// calls hit the network. Looper.prepare lets code that needs a Looper run on that thread,
		// and every dialog is posted back with runOnUiThread.
		case R.id.downloadImage:
			if(isShowingLogin){

			}else{


				final Activity activity = this.getMelratixBaseActivity();
				Thread downloadThread=new Thread(){
					@Override
					public void run(){
						Looper.prepare();
						String android_id=Settings.Secure.getString(getMelratixBaseActivity().getContentResolver(),Settings.Secure.ANDROID_ID);
						String device_name=Build.MODEL;
						try {
							// The device is checked only when online and offline mode is off;
							// otherwise hasError keeps its previous value.
							if(connectivity.isOnline()&&!uiSettings.isOfflineModeActive())
							api.checkDevice(android_id, device_name);
						}

						catch(ApiException e){

						}
						// hasError is a static flag set by the device response parser. It is
						// cleared before being acted on so one failed check does not block the
						// next tap.
						if(DeviceParser.hasError==1){
							DeviceParser.hasError=0;
							final String strMessage;

							try {
								api.getDeviceResetCount();
								strMessage = ResetCountParser.Message;
								// The reset-count reply decides the dialog. A count of 1 offers
								// "Reset Devices" with a confirmation step; a count of 2 or more
								// only shows OK.
								if(  Integer.parseInt(ResetCountParser.DeviceCount)<2){
									activity.runOnUiThread(new Runnable(){
										@Override
										public void run(){
											AlertDialog.Builder builder = new AlertDialog.Builder(activity);
											builder.setTitle("Device Restricted");
											builder.setMessage("Unable to download playlist due to device Restrictions\n\nFor more information, please visit our website or contact our call centre."+"\n\n"+strMessage).setPositiveButton("Reset Devices", new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, int id) {

													activity.runOnUiThread(new Runnable(){
														@Override
														public void run(){
															AlertDialog.Builder builder = new AlertDialog.Builder(activity);
															builder.setTitle("Reset Devices");
															builder.setMessage("Are you sure you want to reset your devices?").setPositiveButton("Yes",

																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialogInterface, int id) {
																			// The reset request is network work, so it runs on
																			// its own thread with a Looper; failures are only
																			// logged.
																			Thread t = new Thread() {
																				@Override
																				public void run() {
																					Looper.prepare();
																					try {
																						api.resetOfflineDevices();
																					}
																					catch (ApiException e) {
																						Log.e(TAG, "Exception", e);
																					}
																				}
																			};
																			t.start();
																		}
																	}
															).setNegativeButton("No",
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialogInterface, int id) {

																		}
																	}
															);

															AlertDialog alert = builder.create();
															alert.show();
														}
													});



												}
											}).setNegativeButton("Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialogInterface, int id) {

														}
													}
											);
											AlertDialog alert = builder.create();
											alert.show();

										}
									});
								}
								else{
									activity.runOnUiThread(new Runnable(){
										@Override
										public void run(){
											AlertDialog.Builder builder = new AlertDialog.Builder(activity);
											builder.setTitle("Device Restricted");
											builder.setMessage("Unable to download playlist due to device Restrictions\n\nFor more information, please visit our website or contact our call centre."+"\n\n"+strMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog, int id) {
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {

														}
													});
												}
											});

											AlertDialog alert = builder.create();
											alert.show();

										}
									});
								}

							} catch (ApiException e) {
							}
						}
						else {
							// QueueDownloads either starts or removes the download, depending on
							// the current status. The manager's process state is then read to
							// explain why nothing may be downloading yet.
							QueueDownloads(playlist, activity);
							final DownloadProcessState downloadProcessState = downloadManager.getDownloadProcessState();

							// A mobile-data block offers a shortcut to the app's user settings; a
							// lost connection, in the next branch, opens the system settings
							// instead.
							if (downloadProcessState == DownloadProcessState.THREE_G_DISALLOWED) {
								activity.runOnUiThread(new Runnable(){
									@Override
									public void run(){
										AlertDialog.Builder builder = new AlertDialog.Builder(activity);
										builder.setTitle(activity.getString(R.string.download_3G_connection_disable_title));
										builder.setMessage(activity.getString(R.string.disabled_3G_message)).setNeutralButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

											}
										})
												.setNegativeButton("Network Settings",
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {

																EntityViewLauncher.viewUserSettings(getMelratixBaseActivity());
															}
														}
												);
										;
										AlertDialog alert = builder.create();
										alert.show();

									}
								});
							} else if (downloadProcessState == DownloadProcessState.DISCONNECTED) {
								activity.runOnUiThread(new Runnable(){
									@Override
									public void run(){
										AlertDialog.Builder builder = new AlertDialog.Builder(activity);
										builder.setTitle(activity.getString(R.string.download_network_disabled_title));
										builder.setMessage(activity.getString(R.string.network_disconnected_message)).setNeutralButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

											}
										})

												.setNegativeButton("Network Settings",
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {

																activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
															}
														}
												)
										;
										AlertDialog alert = builder.create();
										alert.show();
									}
								});
							}
						}
					}
				};
				downloadThread.start();}
			break;
		case R.id.addToImage:
			if(isShowingLogin){

			}else{
			// Opens a dialog for adding this playlist's contents to another playlist.
			AddToPlaylistDialogFragment.newInstance(playlist, false).show(getMelratixBaseActivity());}
			break;
		case R.id.cancel:
			if(isShowingLogin){

			}else{
			if (playlistEditController != null) {
				playlistEditController.cancelEditMode();
			}}
			break;
		case R.id.accept:
			if(isShowingLogin){

			}else{
			if (playlistEditController != null) {
				playlistEditController.commitEditMode(getActivity());
			}}
			break;
		case R.id.playlist_title:
			if(isShowingLogin){

			}else{
			// The title is editable only in edit mode. The dialog is seeded with the controller's
			// current title, which may already differ from the saved one.
			if (playlistEditController != null) {
				// 987 identifies the playlist title input dialog
				InputDialogFragment inputFragment = InputDialogFragment.newInstance(
						987,
						playlistEditController.getTitle(),
						getString(R.string.playlist_title),
						getString(R.string.update_button_title));
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				inputFragment.show(fragmentManager, "playlist");
			}}
			break;
			case R.id.viewProfileImage:
				if(isShowingLogin){

				}else{
				ViewProfile();
			}
				break;
		case R.id.editImage:

			if(isShowingLogin){

			}else{
			// The controller is announced on the bus before startEditMode, so subscribers,
			// including this fragment, can register with it first.
			if (playlistEditController == null) {
				PlaylistEditController newEditController = new PlaylistEditController(playlist);
				((Injector) getActivity().getApplicationContext()).inject(newEditController);
				bus.post(new PlaylistEditController.RegisterEditModeInterestEvent(newEditController));
				newEditController.startEditMode();
			}}
			break;
		default:
			break;
		}
	}

	/**
	 * Called from the download thread, so the dialog is built inside runOnUiThread.
	 */
	private void promptForRemovingDownload() {

		final MelratixBaseActivity2 activity = getMelratixBaseActivity();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.offline_availability_title));
				builder.setMessage(getString(R.string.offline_availability_message)).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Choosing Yes marks the container UNKNOWN and broadcasts the change
						// before removal starts, so the download icon switches off at once.
						downloadDb.createOrUpdateContainer(playlist, DownloadStatus.UNKNOWN);
						bus.post(new TracksContainerDownloadStatusChangedEvent(playlist, DownloadStatus.UNKNOWN));
						new RemoveDownloadTask(getActivity(), playlist).execute();
					}
				})


						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								})


				;

				AlertDialog alert = builder.create();
				alert.show();
			}
		});



	}

	@Override
	public Loader<ImmutableList<? extends PhotoObject>> onCreateLoader(int id, Bundle args) {
		return new PlaylistPhotoObjectLoader(getActivity(), playlist);
	}

	@Override
	public void onLoadFinished(Loader<ImmutableList<? extends PhotoObject>> loader,
			ImmutableList<? extends PhotoObject> data) {
		// Results are applied only above API level 11. Otherwise the grid keeps the single
		// playlist image added in onActivityCreated.
		if (Build.VERSION.SDK_INT > 11) {
			// Change notifications stay off while the adapter is cleared and refilled, so the grid
			// is not redrawn once per image.
			photoObjectAdapter.setNotifyOnChange(false);
			photoObjectAdapter.clear();
			for (PhotoObject photoObject : data) {
				photoObjectAdapter.add(photoObject);
			}
			// Exactly four images make a 2x2 mosaic; any other count, including 0 or 3, uses a 1x1
			// grid.
			if (data.size() == 4) {
				playlistImageGrid.setDimensions(2, 2);
			} else {
				playlistImageGrid.setDimensions(1, 1);
			}
			photoObjectAdapter.setNotifyOnChange(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<ImmutableList<? extends PhotoObject>> loader) {
	}

	@Subscribe
	public void offlineModeChanged(OfflineModeChangedEvent event) {
		// Offline mode dims the download and edit buttons to half opacity and disables the
		// download button.
		float alpha = event.active ? 0.5F : 1.0F;
		try {

		ViewUtils.setAlpha(downloadImage, alpha);
		downloadImage.setEnabled(!event.active);
		ViewUtils.setAlpha(editImage, alpha);

			DownloadStatus ds = downloadDb.getContainerStatus(playlist);
			// For any of the listed TEMP_ statuses the edit button is enabled only while offline
			// mode is active. For every other status it is enabled only while offline mode is off.
			if(ds == DownloadStatus.TEMP_CACHED || ds == DownloadStatus.TEMP_PARTIAL_CACHED || ds == DownloadStatus.TEMP_PARTIAL_CACHED2 || ds == DownloadStatus.TEMP_OFFLINE||
					ds == DownloadStatus.TEMP_PARTIALLY_OFFLINE ||ds == DownloadStatus.TEMP_PARTIAL ||ds == DownloadStatus.TEMP_QUEUED||
					ds == DownloadStatus.TEMP_UNAVAILABLE || ds == DownloadStatus.TEMP_DOWNLOADED || ds == DownloadStatus.TEMP_DOWNLOADING || ds == DownloadStatus.TEMP_ERROR ||
					ds == DownloadStatus.TEMP_UNKNOWN ){
				editImage.setEnabled(event.active);
			} else{
				editImage.setEnabled(!event.active);
			}



		} catch (DbException e) {
		}
	}

	@Subscribe
	public void inputValueAccepted(InputDialogFragment.ValueAcceptedEvent event) {
		// 987 matches the input id used when the title dialog was opened, so values from other
		// input dialogs are ignored. The value is applied only in edit mode, to the header, the
		// controller and the activity title.
		if (event.inputId == 987) {
			if (playlistEditController != null) {
				playlistTitleView.setText(event.value);
				playlistEditController.setTitle(event.value);
				getActivity().setTitle(event.value);
			}
		}
	}

	@Subscribe
	public void containerDownloadStatusChanged(TracksContainerDownloadStatusChangedEvent event) {
		// Only events for this playlist are handled. The status is re-read from the database
		// rather than taken from the event, using the same OFFLINE/PARTIALLY_OFFLINE rule as
		// updateDisplay.
		if (Objects.equal(playlist, event.container)) {
			try {
				DownloadStatus ds = downloadDb.getContainerStatus(playlist);
				if (ds == DownloadStatus.OFFLINE||ds ==DownloadStatus.PARTIALLY_OFFLINE) {
					downloadImage.setTag(true);
					downloadImage.setImageResource(R.drawable.edf_download_on);

				} else {
					downloadImage.setTag(false);
					downloadImage.setImageResource(R.drawable.edf_download_off);

				}
			} catch (DbException e) {
			}
		}
	}

	@Subscribe
	public void clearDownloadStatus(ClearDownloadStatusEvent event) {
		// Resets the button to "not downloaded" without changing its icon image.
		downloadImage.setTag(false);
		downloadImage.setColorFilter(null);
	}

	@Subscribe
	public void playlistUpdated(PlaylistUpdatedEvent event) {
		// Equal playlists are skipped, so a repeated event for the same playlist does not reload
		// the view or restart the loader.
		if (!Objects.equal(playlist, event.playlist)) {
			playlist = event.playlist;
			updateDisplay();
		}
	}

	@Subscribe
	public void backPressed(MelratixBaseActivity2.BackPressedEvent event) {
		// In edit mode Back cancels editing, and marking the event handled tells other subscribers
		// not to act on it.
		if (!event.isHandled() && playlistEditController != null) {
			playlistEditController.cancelEditMode();
			event.markHandled();
		}
	}

	@Subscribe
	public void registerEditModeInterest(PlaylistEditController.RegisterEditModeInterestEvent event) {
		// Answers the event posted from the edit click, so this fragment receives startEditMode
		// and the cancel/commit callbacks from that controller.
		event.playlistEditController.registerEditModeInterest(this);
	}

	@Subscribe
	public void playlistEditException(PlaylistEditExceptionEvent event) {
		Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean shouldStartEditMode() {
		return true;
	}

	@Override
	public void startEditMode(PlaylistEditController playlistEditController) {
		// Keeping the controller is what enables the cancel, accept and title clicks.
		this.playlistEditController = playlistEditController;
		editAnimator.setDisplayedChild(1);
		playlistTitleView.setBackgroundResource(R.drawable.dashed_border);
	}

	@Override
	public void cancelEditMode() {
		editAnimator.setDisplayedChild(0);
		playlistTitleView.setBackgroundDrawable(null);
		// Cancelling restores the saved title in both the header and the activity title, undoing
		// any value set through the input dialog.
		playlistTitleView.setText(playlist.getTitle());
		getActivity().setTitle(playlist.getTitle());
		playlistEditController = null;
	}

	@Override
	public void commitEditMode() {
		// Committing keeps the edited title on screen; the controller is expected to have saved it
		// before calling this.
		editAnimator.setDisplayedChild(0);
		playlistTitleView.setBackgroundDrawable(null);
		playlistEditController = null;
	}

	/**
	 * Toggles the download. An already downloaded or partly downloaded playlist triggers the
	 * removal prompt. Any other status is first marked PARTIALLY_OFFLINE and broadcast, so the
	 * icon turns on, and then MarkForDownloadTask starts on a new thread prepared with a Looper. A
	 * DbException while reading the status does neither.
	 */
	public void QueueDownloads(Playlist pl, Context cxt) {
		final Playlist playlist = pl;
		final Context context = cxt;
		try {
			DownloadStatus ds = downloadDb.getContainerStatus(playlist);
			if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {
				promptForRemovingDownload();
			} else {
				downloadDb.createOrUpdateContainer(playlist, DownloadStatus.PARTIALLY_OFFLINE);
				bus.post(new TracksContainerDownloadStatusChangedEvent(playlist, DownloadStatus.PARTIALLY_OFFLINE));
				Thread markThread=new Thread(){
					@Override
					public void run(){
						Looper.prepare();
						new MarkForDownloadTask(context, playlist).execute();
					}
				};
				markThread.start();
			}
		} catch (DbException e) {

		}
	}

	/**
	 * Opens the owner's profile dashboard. It looks up the fan by the playlist's username and uses
	 * the first result. It throws when no user is logged in, decides isLoggedInUser by a
	 * case-insensitive username match, and builds the picture address from the fan's username. Any
	 * failure, including an empty result list, is only logged.
	 */
	public void ViewProfile(){

		Thread t=new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					CurrentProfile currentProfile = new CurrentProfile();
					Fan profileOfFan = api.getFan(playlist.getUsername()).get(0);
					currentProfile.profileOfFan = profileOfFan;
					if(authenticationManager.getUser() == null) {
						throw new AuthenticationManager.UserNotLoggedInException();
					}

					currentProfile.isLoggedInUser = authenticationManager.getUser().getUsername().toLowerCase().equals(profileOfFan.getFanUsername().toLowerCase());

					currentProfile.profilePictureURL = "http://www.music-service.example/photos/users/"+ profileOfFan.getFanUsername()+"/160.jpg?no_placeholders=true";
					EntityViewLauncher.viewDashboard(getMelratixBaseActivity(),currentProfile);
				}
				catch (Exception e) {
					Log.i(TAG,"EXCEPTION"+e);
				}
			}
		};
		t.start();
	}

	/**
	 * Static, so every instance shares the guest flag set in onCreateView and onActivityCreated.
	 */
	public static boolean isShowingLogin=false;

}
