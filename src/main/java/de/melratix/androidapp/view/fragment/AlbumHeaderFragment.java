/*
 * Shows an album's header: cover, artist, title, a stats line and four action icons for download,
 * artist, add-to-playlist and favorite. Views are found in onViewCreated and filled in
 * onActivityCreated from the Album in the arguments. onResume asks the favorites and download
 * managers for the current status, and the @Subscribe handlers repaint the matching icons and
 * store their state in each icon's tag. A download tap runs a worker thread that checks the device
 * with the API, then shows device-restriction dialogs or queues or removes the download, posting
 * every dialog back to the UI thread.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadProcessState;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.api.impl.DeviceParser;
import de.melratix.androidapp.model.api.impl.ResetCountParser;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;
import de.melratix.androidapp.view.loading.MarkAsFavoriteTask;
import de.melratix.androidapp.view.loading.MarkForDownloadTask;
import de.melratix.androidapp.view.loading.RemoveDownloadTask;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.ViewUtils;
import de.melratix.androidapp.view.view.MelratixImageView;

import domain.exceptions.ApiException;
import domain.models.Album;
import domain.models.Artist;

import events.OfflineModeChangedEvent;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

import settings.UiSettings;

/**
 * The fragment is the single click listener for all four action icons, and onClick tells them
 * apart by view id.
 */
public class AlbumHeaderFragment extends MelratixFragment implements View.OnClickListener {

	public static String TAG = AlbumHeaderFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. onCreateView copies it from
     * SidebarActivity.isdeeplinkguest, and each onClick case returns early while it is true, so a
     * guest session gets no action from any icon.
     */
    public static boolean isShowingLogin = false;
	/**
	 * Injected collaborators. The download worker thread uses api, connectivity, uiSettings and
	 * downloadDb off the UI thread.
	 */
	@Inject MelratixApi api;
	@Inject DownloadManager downloadManager;
	@Inject DownloadDb downloadDb;

	@Inject FavoritesManager favoritesManager;
	@Inject UiSettings uiSettings;
	@Inject Connectivity connectivity;
    Activity activity;
    
	private MelratixImageView albumImageView;
	private MelratixImageView artistImageView;
	private TextView artistNameView;
	private TextView albumNameView;
	private TextView albumStatsView;

	/**
	 * The download and favorite icons carry a Boolean tag that mirrors the drawable shown. onClick
	 * reads the favorite tag to decide which way to toggle.
	 */
	private ImageView downloadImage;
	private ImageView gotoArtistImage;
	private ImageView addToImage;
	private ImageView favoriteImage;
	/**
	 * Read from the arguments in onActivityCreated. The bus handlers compare incoming events
	 * against it to ignore other albums.
	 */
	private Album album;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        activity = getMelratixBaseActivity();
		// The views were looked up in onViewCreated, which runs before this method, so the
		// listeners can be attached here.
		downloadImage.setOnClickListener(this);
		gotoArtistImage.setOnClickListener(this);
		addToImage.setOnClickListener(this);
		favoriteImage.setOnClickListener(this);

		// The argument key must be "ContainerParam" and hold an Album. If it is missing,
		// getSerializable returns null and the getTitle call below throws a NullPointerException.
		album = (Album) getArguments().getSerializable("ContainerParam");
		albumImageView.setPhotoObject(album);
		albumNameView.setText(album.getTitle());
        Artist artist = album.getArtist();
        artistNameView.setText(artist.getName());
        // The artist image may be absent from the inflated layout, in which case findViewById
        // returned null.
        if (artistImageView != null) {
            artistImageView.setPhotoObject(artist);
        }

		// Parts are joined with ", ". For example, year 1999 and 12 tracks give "1999, 12 songs"
		// followed by whatever pieces formatDurationForHeader returns. A year of 0 or less is left
		// out.
		List<String> stats = new ArrayList<String>(5);
		if (album.getYear() > 0) {
			stats.add(String.valueOf(album.getYear()));
		}

		// getQuantityString picks the plural form for the track count and also formats that count
		// into the string.
		stats.add(getResources().getQuantityString(R.plurals.songs, album.getTrackCount(), album.getTrackCount()));
		stats.addAll(ViewUtils.formatDurationForHeader(album.getLength(), getResources()));
		albumStatsView.setText(Joiner.on(", ").join(stats));

		// Sets the initial download icon from the stored status, where OFFLINE and
		// PARTIALLY_OFFLINE both count as on. On a DbException the icon keeps its layout drawable
		// and its tag stays unset.
		try {
            DownloadStatus ds = downloadDb.getContainerStatus(album);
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

		// Sends a Google Analytics screen view each time the view is created. Advertising-ID
		// collection is turned on only when the flag in Main equals 1.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance( getMelratixBaseActivity());
        Tracker tracker = analytics.newTracker(Main.GoogleAnalyticsID);
        tracker.setScreenName("Albums");
        if(Main.GoogleAnalyticsShouldEnalbeAdId == 1)
            tracker.enableAdvertisingIdCollection(true);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Recomputed on every view creation, so the static flag follows the latest guest state.
        if (SidebarActivity.isdeeplinkguest) {
            isShowingLogin = true;
        } else {
            isShowingLogin = false;
        }

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.album_header_frag, container, false);
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		albumNameView = (TextView) view.findViewById(R.id.album_name);
		artistNameView = (TextView) view.findViewById(R.id.artist_name);
		albumImageView = (MelratixImageView) view.findViewById(R.id.albumImage);
		artistImageView = (MelratixImageView) view.findViewById(R.id.artistImage);
		downloadImage = (ImageView) view.findViewById(R.id.downloadImage);
		gotoArtistImage = (ImageView) view.findViewById(R.id.viewArtistImage);
		addToImage = (ImageView) view.findViewById(R.id.addToImage);
		favoriteImage = (ImageView) view.findViewById(R.id.favoriteImage);
		albumStatsView = (TextView) view.findViewById(R.id.album_stats);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A TextView only runs marquee scrolling while it is selected, so selecting the title lets
		// a marquee-ellipsized title scroll.
		albumNameView.setSelected(true);
		// Requests fresh favorite and download status on every resume. The @Subscribe handlers
		// below repaint the icons when events for this album arrive.
		favoritesManager.notifyStatusAsync(album);
		downloadManager.notifyStatusAsync(album);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			
		case R.id.downloadImage:
			if(isShowingLogin)
				return;
            final Activity hostActivity = getMelratixBaseActivity();
			// The device check and the database work run on this worker thread, not the UI thread.
			// Any dialog is therefore posted back with runOnUiThread.
			Thread deviceCheckThread = new Thread() {
            	
           		 public void run() {
					// Looper.prepare gives the worker thread a message queue, so code run here
					// that creates Handlers does not throw.
					Looper.prepare();
					// The ANDROID_ID and the device model identify this device in the API check.
					String androidId = Settings.Secure.getString(getMelratixBaseActivity().getContentResolver(),
		                       Settings.Secure.ANDROID_ID);
		    		String deviceName = Build.MODEL;
		            
		    		try {
                        // The check runs only when online and offline mode is off. Otherwise it is
                        // skipped, and DeviceParser.hasError keeps whatever value it already had.
                        if (connectivity.isOnline() && !uiSettings.isOfflineModeActive()) {
                            api.checkDevice(androidId,deviceName);
                        }
                    } catch (ApiException e) {
                        Log.i(TAG,"Exception: "+e);
		    		}

                    // A static flag read from DeviceParser, where 1 takes the device-limit path.
                    // It is cleared before handling so it does not carry over to the next tap.
                    if(DeviceParser.hasError == 1) {
                    	
                    	//Device Limit has been reached. Please contact service to reset devices
                    	DeviceParser.hasError = 0;
                    	

                    	try {
                    		// The results of this call are read back from ResetCountParser's
                    		// static Message and DeviceCount fields right after it returns.
                    		api.getDeviceResetCount();
                    		final String strMessage = ResetCountParser.Message;
                    		// DeviceCount is parsed as an int. For example, "1" offers "Reset
                    		// Devices" and "2" offers only OK. A non-numeric value throws
                    		// NumberFormatException, which the ApiException catch does not handle,
                    		// so the thread ends.
                    		if (Integer.parseInt(ResetCountParser.DeviceCount) < 2) {

                    			// AlertDialog must be built and shown on the UI thread, because
                    			// this code is still on the worker thread.
                    			hostActivity.runOnUiThread(new Runnable() {
                    				public void run() {
                    					AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    					builder.setTitle("Device Restricted");
                    					builder.setMessage("Unable to download album due to device Restrictions\n\nFor more information, please visit our website or contact our call centre.\n\n" + strMessage);

                    					builder.setPositiveButton("Reset Devices", new DialogInterface.OnClickListener() {

                    						public void onClick(DialogInterface dialog, int which) {

                    							// A second confirmation dialog must be accepted
                    							// before any reset call is made.
                    							hostActivity.runOnUiThread(new Runnable() {
                    								public void run() {
                    									AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    									builder.setTitle("Reset Devices");
                    									builder.setMessage("Are you sure you want to reset your devices?");
                    									builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    										public void onClick(DialogInterface dialog, int which) {
                    											// The reset API call is network work, so it runs on
                    											// its own thread rather than inside the dialog click
                    											// handler on the UI thread. An ApiException is only
                    											// logged.
                    											Thread resetThread = new Thread() {
                    												public void run() {
                    													Looper.prepare();
                    													try {
                    														api.resetOfflineDevices();
                    													} catch (ApiException e) {
                    														Log.e(TAG,"Exception",e);
                    													}														
                    												}
                    											};
                    											resetThread.start();
                    										}
                    									});

                    									builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                    										public void onClick(DialogInterface dialog, int which) {
                    										}
                    									});
                    									builder.create().show();


                    								}
                    							});
                    						}
                    					});

                    					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    						public void onClick(DialogInterface dialog, int which) {
                    						}
                    					});
                    					builder.create().show();

                    				}
                    			});					
                    		} else {
                    			// A DeviceCount of 2 or more gives the same restriction message
                    			// with only an OK button, so no reset is offered.
                    			hostActivity.runOnUiThread(new Runnable() {
                    				public void run() {
                    					AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    					builder.setTitle("Device Restricted");
                    					builder.setMessage("Unable to download album due to device Restrictions\n\nFor more information, please visit our website or contact our call centre.\n\n" + strMessage);

                    					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    						public void onClick(DialogInterface dialog, int which) {
                    							hostActivity.runOnUiThread(new Runnable() {
                    								public void run() {
                    								}
                    							});
                    						}
                    					});


                    					builder.create().show();

                    				}
                    			});						
                    		}
                    	} catch (ApiException e1) {
                    	}
                    } else {
	           			// The device is not over its limit, so the album's download is toggled: it
	           			// is queued, or removal is offered if it is already offline.
	           			QueueDownloads(album, hostActivity);
		   	           	// The state is read after queuing. THREE_G_DISALLOWED and DISCONNECTED
		   	           	// each show an explanation dialog, and any other state shows nothing.
		   	           	DownloadProcessState downloadProcessState = downloadManager.getDownloadProcessState();
		   	           	if(downloadProcessState == DownloadProcessState.THREE_G_DISALLOWED) {

		   	           	    hostActivity.runOnUiThread(new Runnable() {
		   	           	    	public void run() {
		   	           	    		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
		   	           	    		builder.setTitle(hostActivity.getString(R.string.download_3G_connection_disable_title));
		   	           	    		builder.setMessage(hostActivity.getString(R.string.disabled_3G_message));
		   	           	    		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		   	           	    			public void onClick(DialogInterface dialog, int which) {
		   	           	    			}
		   	           	    		});

		   	           	    		builder.setNegativeButton("Network Settings", new DialogInterface.OnClickListener() {
		   	           	    			public void onClick(DialogInterface dialog, int which) {
		   	           	    				// Opens the app's own user settings, where the
		   	           	    				// mobile-data download option lives. The DISCONNECTED
		   	           	    				// dialog instead opens the system settings screen.
		   	           	    				EntityViewLauncher.viewUserSettings(getMelratixBaseActivity());
		   	           	    			}
		   	           	    		});
		   	           	    		builder.create().show();
		   	           	    	}
		   	           	    });
		   	           	} else if (downloadProcessState == DownloadProcessState.DISCONNECTED) {

		   	           	    hostActivity.runOnUiThread(new Runnable() {
		   	           	    	public void run() {
		   	           	    		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
		   	           	    		builder.setTitle(hostActivity.getString(R.string.download_network_disabled_title));
		   	           	    		builder.setMessage(hostActivity.getString(R.string.network_disconnected_message));
		   	           	    		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		   	           	    			public void onClick(DialogInterface dialog, int which) {
		   	           	    			}
		   	           	    		});

		   	           	    		builder.setNegativeButton("Network Settings", new DialogInterface.OnClickListener() {
		   	           	    			public void onClick(DialogInterface dialog, int which) {
		   	           	    				hostActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
		   	           	    			}
		   	           	    		});
		   	           	    		builder.create().show();
		   	           	    	}
		   	           	    });
		   	           	}
                    }	           		
            	}            
             };
             deviceCheckThread.start();
			break;
		
		case R.id.viewArtistImage:
			if(isShowingLogin)
				return;
			// Opens the artist screen for the album's artist.
			EntityViewLauncher.view(getMelratixBaseActivity(), album.getArtist());
			break;
			
		case R.id.addToImage:
			if(isShowingLogin)
				return;
			// The false argument is passed unchanged to AddToPlaylistDialogFragment.newInstance.
			AddToPlaylistDialogFragment.newInstance(album, false).show(getMelratixBaseActivity());			
			break;
			
		case R.id.favoriteImage:
			if(isShowingLogin)
				return;
			// A null tag means no favorite status event has arrived yet, so it is treated as not
			// favorited and a tap marks the album as a favorite.
			Boolean favoritedTag = (Boolean) view.getTag();
			final boolean favorited = favoritedTag == null ? false : (boolean)favoritedTag;
			// The task receives the inverted state. The icon itself changes only when a
			// FavoritedStatusChangedEvent comes back through favoriteStatusChanged.
			new MarkAsFavoriteTask(getActivity(), album, !favorited).execute();
			break;
			
		}
	}


	/**
	 * Asks whether to remove the album's offline copy. It is called from QueueDownloads on the
	 * worker thread, which is why the dialog is posted with runOnUiThread.
	 */
	private void promptForRemovingDownload() {
		final MelratixBaseActivity2 activity = getMelratixBaseActivity();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.offline_availability_title));
				builder.setMessage(getString(R.string.offline_availability_message));
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   // The status is reset to UNKNOWN and posted first so the download icon
			        	   // turns off at once, before RemoveDownloadTask deletes anything.
			        	   downloadDb.createOrUpdateContainer(album, DownloadStatus.UNKNOWN);
			        	   bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.UNKNOWN));
			        	   new RemoveDownloadTask(activity, album).execute();
			           }
			       });
				
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			           }
			       });
				builder.create().show();				
				
			}
		});
		
		
	}
	
	@Subscribe
	public void favoriteStatusChanged(FavoritedStatusChangedEvent e) {
		// Objects.equal is null-safe, and events for any other favoriteable are ignored.
		if (Objects.equal(album, e.favoriteable)) {
			if (e.favorited) {				
				favoriteImage.setImageResource(R.drawable.edf_favorite_on);
			} else {
				favoriteImage.setImageResource(R.drawable.edf_favorite_off);
			}
			// Stores the state on the icon so the next tap in onClick toggles to the opposite
			// value.
			favoriteImage.setTag(e.favorited);
		}
	}
	
    @Subscribe
    public void containerDownloadStatusChanged(TracksContainerDownloadStatusChangedEvent e) {
        // Only events for this album are handled.
        if (Objects.equal(album, e.container)) {
        	try {
                // The status carried by the event is not used. The stored status is read again, so
                // the icon always reflects the database, with OFFLINE or PARTIALLY_OFFLINE shown
                // as on.
                DownloadStatus ds = downloadDb.getContainerStatus(album);
   
                if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {
                  	downloadImage.setTag(true);
    			    downloadImage.setImageResource(R.drawable.edf_download_on);
                } else {
                    downloadImage.setTag(false);
                    downloadImage.setImageResource(R.drawable.edf_download_off);
                }
                
			} catch (DbException e1) {
			}
        }        
    }
	
	@Subscribe
	public void offlineModeChanged(OfflineModeChangedEvent offlineModeChangedEvent) {
		// While offline mode is active, the download, favorite and artist icons are dimmed to half
		// opacity and disabled. The add-to-playlist icon stays enabled.
		float alpha = offlineModeChangedEvent.active ? 0.5f : 1f;
		ViewUtils.setAlpha(downloadImage, alpha);
		downloadImage.setEnabled(!offlineModeChangedEvent.active);
		ViewUtils.setAlpha(favoriteImage, alpha);
		favoriteImage.setEnabled(!offlineModeChangedEvent.active);
		ViewUtils.setAlpha(gotoArtistImage, alpha);
		gotoArtistImage.setEnabled(!offlineModeChangedEvent.active);
	}

	/**
	 * Toggles the album's download. If it is already OFFLINE or PARTIALLY_OFFLINE, removal is
	 * offered. Otherwise the album is stored and announced as PARTIALLY_OFFLINE so the icon turns
	 * on at once, and then the MarkForDownloadTask is started. A DbException from the status read
	 * or write ends the method with no message.
	 */
	public void QueueDownloads(final Album album, final Context context)
	{
		try {

			DownloadStatus ds = downloadDb.getContainerStatus(album);
			if (ds == DownloadStatus.OFFLINE || ds == DownloadStatus.PARTIALLY_OFFLINE) {
				promptForRemovingDownload();
			} else {
				// Immediately mark as partially offline before the download task runs

				downloadDb.createOrUpdateContainer(album, DownloadStatus.PARTIALLY_OFFLINE);
				bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.PARTIALLY_OFFLINE));
				// MarkForDownloadTask is started from a fresh thread that first calls
				// Looper.prepare, so the task runs with a Looper-prepared thread whether
				// QueueDownloads was called from the UI thread or a worker thread.
				Thread markThread = new Thread() {
					public void run() {
						Looper.prepare();
						new MarkForDownloadTask(context, album).execute();
					}
				};
				markThread.start();
			}
		} catch (DbException e) {
		}
	}
	
	

}
