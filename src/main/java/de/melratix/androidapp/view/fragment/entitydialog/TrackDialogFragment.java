/*
 * Builds the action dialog for a single track. getButtons creates the buttons and their click
 * handlers, setupView fills the title, artist and album rows, and two bus subscribers update the
 * favorite button and hide some buttons in offline mode. Downloading runs on a background thread
 * that first asks the API whether this device may download, reading the answer from static fields
 * of DeviceParser and ResetCountParser. It then either shows device-restriction dialogs or queues
 * the track with the download manager. Every dialog is built inside runOnUiThread, since the
 * worker thread must not create views.
 */
package de.melratix.androidapp.view.fragment.entitydialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.TrackStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadProcessState;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.api.impl.DeviceParser;
import de.melratix.androidapp.model.api.impl.ResetCountParser;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.util.SocialSharingUtil;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.fragment.AddToPlaylistDialogFragment;
import de.melratix.androidapp.view.loading.MarkAsFavoriteTask;
import de.melratix.androidapp.view.util.EntityViewLauncher;

import domain.exceptions.ApiException;
import domain.models.Track;

import events.OfflineModeChangedEvent;

import java.util.Vector;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public final class TrackDialogFragment extends EntityDialogFragment<Track>{	
	
	/**
	 * Log tag used by the move-to-downloads and device-reset error logs.
	 */
	public static String TAG = "TrackDialogFragment";
	
	@Inject protected MelratixApi api;
	@Inject protected UiSettings uiSettings;
	@Inject protected Connectivity connectivity;
	@Inject protected MyMusicDb myMusicDb;
	@Inject protected MyMusicManager myMusicManager;
	@Inject protected AuthenticationManager authenticationManager;
	@Inject protected DownloadDb downloadDb;
	
	private EntityDialogButton favoriteBtn;
	private EntityDialogButton artistBtn;
	private EntityDialogButton albumBtn;
	private EntityDialogButton downloadBtn;
	private EntityDialogButton removeDownloadBtn;
	private EntityDialogButton removeCachedTrackBtn;
	private EntityDialogButton moveToDownloadsBtn;
	private EntityDialogButton shareBtn;
	
	/**
	 * The list handed to downloadManager.downloadTracks2; the download thread rebuilds it from
	 * vecTheTrack just before that call.
	 */
	protected ImmutableList<Track> ilTrack;
	protected Vector<Track> vecTheTrack = new Vector<Track>();

	@Override
	protected ImmutableList<EntityDialogButton> getButtons(final Track track){
		favoriteBtn = new EntityDialogButton(
                this.getString(R.string.mark_as_favorite),
                R.drawable.edf_favorite_off) {
        	@Override
        	public boolean onClick(View v) {
    			// The view's tag holds the current favorite state as a Boolean, and a missing tag
    			// counts as not favorited. A tag of TRUE starts the task with false, so a click
    			// always requests the opposite of the shown state.
    			Object data     = v.getTag();
    			boolean current = data != null && ((Boolean) data).booleanValue() ? true : false;
    			
    			new MarkAsFavoriteTask(getActivity(), track, !current).execute();    			
    			
    			return true;
        	}
        };//endNEWbtn
        
        artistBtn = new EntityDialogButton(track.getArtist().getName(), R.drawable.edf_artist) {
        	@Override
        	public boolean onClick(View v) {
    			// if artist has no open music profile go to chart
    			if (track.getAlbum().getArtist().getAlbumCount() < 1) {
    				// The album count checked belongs to the album's artist, while both launched
    				// views use the track's own artist.
    				EntityViewLauncher.viewArtistChartNoProfile(getMelratixBaseActivity(), track.getArtist());
    			} else {
    				EntityViewLauncher.view(getMelratixBaseActivity(), track.getArtist());
    			}
    			
    			return true;
        	}
        };//endNEWbtn
        
        albumBtn = new EntityDialogButton(track.getAlbum().getTitle(), R.drawable.edf_album) {
        	@Override
        	public boolean onClick(View v) {
        		EntityViewLauncher.view(getMelratixBaseActivity(), track.getAlbum());
    			return true;
        	}
        };//endNEWbtn
        
        downloadBtn = new EntityDialogButton("Download", R.drawable.edf_download_off) {
        	@Override
        	public boolean onClick(View v) {
        		
				Download(track);

				return true;
        	}
        };//endNEWbtn
        
        removeDownloadBtn = new EntityDialogButton("Remove Downloaded Track", R.drawable.edf_download_on) {
        	@Override
        	public boolean onClick(View v) {
				// removeTracks takes a list, so the single track is wrapped in a one-element
				// ImmutableList; the cached-track button below does exactly the same.
				Vector<Track> vecTracks = new Vector<Track>();
				vecTracks.add(track);
				ImmutableList<Track> ilTracks = ImmutableList.copyOf(vecTracks);
				downloadManager.removeTracks(ilTracks);
				return true;
        	}
        };//endNEWbtn
        
        removeCachedTrackBtn = new EntityDialogButton("Remove Cached Track", R.drawable.edf_download_on) {
        	@Override
        	public boolean onClick(View v) {
				Vector<Track> vecTracks = new Vector<Track>();
				vecTracks.add(track);
				ImmutableList<Track> ilTracks = ImmutableList.copyOf(vecTracks);
				downloadManager.removeTracks(ilTracks);
				return true;
        	}
        };//endNEWbtn
        
        shareBtn = new EntityDialogButton("Share " + track.getTitle(), R.drawable.edf_share) {
        	@Override
        	public boolean onClick(View v) {
        		
        		// Any exception from building the sharer or sharing is only logged at info level,
        		// and the click still returns true.
        		try{
        			
				SocialSharingUtil ssu = new SocialSharingUtil(getMelratixBaseActivity(), track, authenticationManager.getUser());
				ssu.shareContent();
				
				}catch(Exception e){
					Log.i("TrackDialogFragment Exception", e + "");
				}
				
				return true;
        	}
        };//endNEWbtn
		
		moveToDownloadsBtn = new EntityDialogButton("Move to Downloads", R.drawable.edf_download_off) {
			@Override
			public boolean onClick(View v) {
				DownloadStatus newStatus = DownloadStatus.DOWNLOADED;
				// If setTrackStatus throws DbException, the status event is not posted and the
				// sidebar refresh is skipped; only the log entry remains.
				try {
					downloadDb.setTrackStatus(track, newStatus);
					bus.post(new TrackStatusChangedEvent(track, newStatus));
					
					// Reached only after the database write succeeded and the event was posted; it
					// is handed every injected dependency this fragment holds.
					SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
				} catch (DbException e) {
					Log.e(TAG, "Exception", e);
				}
				return true;
			}
		};// endNEWbtn
        
        // The add-to button is created inline and kept in no field, so offlineModeChanged has no
        // handle to hide it.
        return ImmutableList.of(favoriteBtn, new EntityDialogButton(getString(R.string.add_to), R.drawable.edf_add) {
        	@Override
        	public boolean onClick(View v) {
        		AddToPlaylistDialogFragment.newInstance(ImmutableList.of(track)).show(getMelratixBaseActivity());
        		return true;
        	}
        }, artistBtn, albumBtn, downloadBtn ,removeDownloadBtn,moveToDownloadsBtn, removeCachedTrackBtn, shareBtn);
    }
	
	@Subscribe
    public void favoriteStatusChanged(FavoritedStatusChangedEvent event) {
        // The dialog's track is read back from the "entity" argument. Events for any other
        // favoriteable are ignored, and Objects.equal lets a null on either side compare without
        // throwing.
        Track track = (Track) getArguments().getSerializable("entity");
        if (Objects.equal(track, event.favoriteable)) {
            // Index 0 is the favorite button because getButtons lists it first. The event's
            // favorited flag chooses between the off and on icons and between the mark and unmark
            // strings.
            updateButton(0, event.favorited, R.drawable.edf_favorite_off, R.drawable.edf_favorite_on, R.string.mark_as_favorite, R.string.unmark_as_favorite);
        }
    }
	
	@Override
	protected void setupView(Track track) {
        entityImage.setPhotoObject(track.getAlbum());

        secondRow.setText(track.getArtist().getName());
        thirdRow.setText(track.getAlbum().getTitle());
        thirdRow.setVisibility(View.VISIBLE);

        // A non-empty version is appended in parentheses, so title Song with version Live shows
        // Song (Live); a null or empty version shows the title alone.
        if (!Strings.isNullOrEmpty(track.getVersion())) {
            firstRow.setText(String.format("%s (%s)", track.getTitle(), track.getVersion()));
        } else {
            firstRow.setText(track.getTitle());
        }
    }
	
	@Subscribe
	public void offlineModeChanged(final OfflineModeChangedEvent event) {
		// Only an active event changes anything; the favorite, artist and album buttons are set to
		// GONE so they also free their space.
		if (event.active) {
		    favoriteBtn.getButton().setVisibility(View.GONE);
		    artistBtn.getButton().setVisibility(View.GONE);
		    albumBtn.getButton().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns at once, because the device check, the download request and all dialogs happen on
	 * downloadThread. The activity is captured before the thread starts and is used both for the
	 * content resolver and for every dialog.
	 */
	public void Download(final Track track){
		//Checks for device restrictions before downloading
		final Activity activity = getMelratixBaseActivity();
		Thread downloadThread = new Thread()
		{
			public void run()
			{
				// Gives the worker thread a Looper before the API calls below run on it.
				Looper.prepare();

				final String android_id = Settings.Secure.getString(activity.getContentResolver(),
						Settings.Secure.ANDROID_ID);

				final String device_name = Build.MODEL;
				try {	    	
					// The device check is sent only when online and offline mode is off; otherwise
					// DeviceParser.hasError keeps whatever value it already had.
					if(connectivity.isOnline() && !uiSettings.isOfflineModeActive()){
						api.checkDevice(android_id, device_name);	  
					}

				} catch (ApiException e1) {

				}

				// DeviceParser.hasError is static state set outside this class. A value of 1 takes
				// the restriction path, and it is reset to 0 at once so a later call does not see
				// the old flag.
				if(DeviceParser.hasError == 1){
					DeviceParser.hasError = 0;

					try {

						// Nothing is returned here; the result is read afterwards from the static
						// fields ResetCountParser.Message and ResetCountParser.DeviceCount.
						api.getDeviceResetCount();

						final String strMessage = ResetCountParser.Message;
						int numdevices = Integer.parseInt(ResetCountParser.DeviceCount);
						// A DeviceCount of "1" shows the restriction dialog with a Reset Devices
						// button, while "2" or more shows the same message with only OK. The
						// server message strMessage is appended to both.
						if(numdevices < 2){

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									builder.setTitle("Device Restricted");
									builder.setMessage("Unable to download track due to device Restrictions\n\nFor more information, please visit our website or contact our call centre.\n\n"+strMessage);
									builder.setPositiveButton("Reset Devices", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											// Tapping Reset Devices opens a second confirmation
											// dialog, and only its Yes button reaches the API.
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													AlertDialog.Builder builder = new AlertDialog.Builder(activity);
													builder.setTitle("Reset Devices"); 
													builder.setMessage("Are you sure you want to reset your devices?");
													builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialogInterface,
																int i) {

															// The reset request runs on its own thread because
															// this click handler is called on the UI thread.
															Thread t = new Thread()
															{
																public void run()
																{
																	Looper.prepare();

																	try {

																		//Reset the devices
																		api.resetOfflineDevices();

																	} catch (ApiException e) {
																		Log.e(TAG, "Exception", e);
																	}

																}
															};
															t.start();


														}
													});
													builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialogInterface,
																int i) {
														}
													});
													builder.create().show();
												}
											});

										}
									});
									builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface,
												int i) {
										}
									});
									builder.create().show();

								}
							});

						}else{

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									builder.setTitle("Device Restricted");
									builder.setMessage("Unable to download track due to device Restrictions\n\nFor more information, please visit our website or contact our call centre.\n\n"+strMessage);
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface,
												int i) {
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													
													
												}
											});

										}
									});
									builder.create().show();

								}
							});
						}

					} catch (ApiException e) {
					} 

				}else{

					// Reached only when no restriction was flagged; the track is added to
					// vecTheTrack and ilTrack is rebuilt from it before being passed on.
					vecTheTrack.add(track);
					ilTrack = ImmutableList.copyOf(vecTheTrack);

					downloadManager.downloadTracks2(ilTrack, null);

					// The state is read right after downloadTracks2 returns. Only
					// THREE_G_DISALLOWED and DISCONNECTED lead to a dialog, and any other state
					// shows nothing.
					DownloadProcessState state = downloadManager.getDownloadProcessState();

					if (state == DownloadProcessState.THREE_G_DISALLOWED) {

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle(activity.getString(R.string.download_3G_connection_disable_title));
								builder.setMessage(activity.getString(R.string.disabled_3G_message));
								builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										
									}
								}); 
								// Opens the app's own user settings screen, unlike the
								// disconnected case below, which opens the system settings.
								builder.setNegativeButton("Network Settings", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										EntityViewLauncher.viewUserSettings(getMelratixBaseActivity());
									}
								});
								builder.create().show();
							}
						});

					} else if (state == DownloadProcessState.DISCONNECTED) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle(activity.getString(R.string.download_network_disabled_title));
								builder.setMessage(activity.getString(R.string.network_disconnected_message));
								builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										
									}
								});
								builder.setNegativeButton("Network Settings", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Settings.ACTION_SETTINGS opens the device's general
										// Settings screen rather than a specific network page.
										activity.startActivity(new Intent(Settings.ACTION_SETTINGS));

									}
								});
								builder.create().show();
							}
						});

					}

				}

			}
		};
		// The thread is started without keeping a reference, so nothing can join or cancel it;
		// each click on the download button starts another independent thread.
		downloadThread.start();
	}
}
