/*
 * Builds the action dialog shown for a single album: a header with cover, title, artist and a year
 * and track-count line, plus buttons for favorite, download, remove download, add to playlist,
 * share and artist. Button handlers start background tasks, open other screens, or show
 * confirmation dialogs. The download button runs a device check on a worker thread and reads its
 * outcome from static parser fields. It then either queues the album or posts dialogs back to the
 * UI thread. Bus subscribers keep the favorite button in sync and hide buttons when offline mode
 * turns on. The button fields are only assigned inside getButtons, so those subscribers rely on
 * getButtons having run first.
 */
package de.melratix.androidapp.view.fragment.entitydialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.ClearDownloadStatusEvent;
import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadProcessState;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.FavoritedStatusChangedEvent;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.api.impl.DeviceParser;
import de.melratix.androidapp.model.api.impl.ResetCountParser;
import de.melratix.androidapp.util.SocialSharingUtil;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.fragment.AddToPlaylistDialogFragment;
import de.melratix.androidapp.view.loading.MarkAsFavoriteTask;
import de.melratix.androidapp.view.loading.MarkForDownloadTask;
import de.melratix.androidapp.view.loading.RemoveDownloadTask;
import de.melratix.androidapp.view.util.EntityViewLauncher;

import domain.exceptions.ApiException;
import domain.models.Album;

import events.OfflineModeChangedEvent;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public final class AlbumDialogFragment extends EntityDialogFragment<Album> {
	
	/**
	 * Kept as fields so the bus handlers below can change these buttons after the list has been
	 * built; add-to and share buttons are only locals.
	 */
	private EntityDialogButton favoriteBtn;
	private EntityDialogButton removeDownloadBtn;
	private EntityDialogButton downloadBtn;
	private EntityDialogButton artistBtn;
	
	@Inject protected AuthenticationManager authenticationManager;
	@Inject protected UiSettings uiSettings;
	@Inject protected Connectivity connectivity;
	public static String TAG = AlbumDialogFragment.class.getSimpleName();
	
    @Inject protected MyMusicManager myMusicManager;
    @Inject protected MelratixApi api;
	
	/**
	 * Creates new button objects on each call and overwrites the fields. The favorite button must
	 * stay first in the returned list, because favoriteStatusChanged updates the button at index
	 * 0.
	 */
	@Override
	protected ImmutableList getButtons(final Album album) {
		//Favorite
		favoriteBtn = new EntityDialogButton(getString(R.string.mark_as_favorite), R.drawable.edf_favorite_off) {
			@Override public boolean onClick(View view) {
				// The view's tag holds the current favorite state, and a null tag counts as not
				// favorite, so the tap toggles it: tag true gives markAsFavorite false, while tag
				// false or null gives true.
				Boolean isFavorite = (Boolean)view.getTag();
				boolean markAsFavorite = isFavorite == null || !isFavorite;
				new MarkAsFavoriteTask(getActivity(), album, markAsFavorite).execute();
				return true;
			}
		};
		
		//Remove Download
		removeDownloadBtn = new EntityDialogButton("Remove Download", R.drawable.edf_download_on) {
			@Override public boolean onClick(View view) {
				// Removal is not done directly; the user must confirm it in a dialog first.
				promptForRemovingDownload(album);
				return true;
			}
		};

		//Download
		downloadBtn = new EntityDialogButton(getString(R.string.download), R.drawable.edf_download_off) {
			@Override public boolean onClick(View v) {
                // The activity is captured here so the worker thread can post its dialogs back
                // with runOnUiThread, since views may only be touched on the UI thread.
                final Activity activity = getMelratixBaseActivity();
                Thread deviceThread = new Thread() {
                    public void run() {
                        // Gives this new worker thread its own Looper, which Android requires
                        // before code running on it creates a Handler.
                        Looper.prepare();

                        // The secure ANDROID_ID and the model name are what the device check sends
                        // to the server.
                        final String android_idName = Settings.Secure.getString(getMelratixBaseActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                        final String device_nameName = Build.MODEL;
                        try {
                            // The check is skipped when there is no connection or offline mode is
                            // on, and an ApiException from it is ignored; in either case the
                            // branch below is chosen from whatever value DeviceParser.hasError
                            // already holds.
                            if (connectivity.isOnline() && !uiSettings.isOfflineModeActive()) {
                                api.checkDevice(android_idName, device_nameName);
                            }
                        } catch (ApiException e) {}
                        // Assigned only in the error branch, from ResetCountParser.Message, and
                        // captured as final so the dialog runnables can use it. A hasError value
                        // of 1 leads to the restriction dialogs; the flag is set back to 0 at once
                        // so the next tap does not inherit it.
                        final String message;

                        //Check if the device has an error or not
                        if (DeviceParser.hasError == 1) {
                            //Reset the error flag
                            DeviceParser.hasError = 0;
                            // An ApiException from the reset-count call ends this path without
                            // showing any dialog.
                            try {
                                // The result is not returned; Message and DeviceCount are then
                                // read from ResetCountParser's static fields.
                                api.getDeviceResetCount();
                                message = ResetCountParser.Message;
                                // DeviceCount is a string and must hold a plain integer for
                                // parseInt, e.g. "1" gives 1.
                                final int numDevices = Integer.parseInt(ResetCountParser.DeviceCount);
                                // Below 2 the dialog offers a Reset Devices option; at 2 or more
                                // it shows the same text with only OK. For example, a count of 0
                                // or 1 offers the reset, and 2 does not.
                                if (numDevices < 2) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setTitle("Device Restricted");
                                            builder.setMessage("Unable to download album due to device Restrictions\n\nFor more information, please visit our website or contact our call centre.\n\n" + message);
                                            builder.setPositiveButton("Reset Devices", new DialogInterface.OnClickListener() {
                                                // Tapping Reset Devices does not reset at once; it
                                                // opens a second Yes/No dialog to confirm.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //launch dialog to ask if user wants to reset devices
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            AlertDialog.Builder resetBuilder = new AlertDialog.Builder(activity);
                                                            resetBuilder.setTitle("Reset Devices");
                                                            resetBuilder.setMessage("Are you sure you want to reset your devices?");
                                                            resetBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                // The reset is a network call, so it runs on a new
                                                                // thread rather than on the UI thread that delivers
                                                                // this click.
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    //launch thread to reset devices
                                                                    Thread thread = new Thread() {
                                                                        public void run() {
                                                                            Looper.prepare();
                                                                            try {
                                                                                api.resetOfflineDevices();
                                                                            } catch (ApiException e2) {
                                                                                // A failed reset is only logged under TAG; the user
                                                                                // sees nothing.
                                                                                Log.e(TAG, "Exception", e2);
                                                                            }
                                                                        }
                                                                    };
                                                                    thread.start();
                                                                }
                                                            });
                                                            resetBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    //Do nothing
                                                                }
                                                            });
                                                            AlertDialog registerFinishedDialogue = resetBuilder.create();
                                                            registerFinishedDialogue.show();
                                                        }
                                                    });
                                                }
                                            });
                                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // do nothing
                                                }
                                            });
                                            AlertDialog registerFinishedDialogue = builder.create();
                                            registerFinishedDialogue.show();
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setTitle("Device Restricted");
                                            builder.setMessage("Unable to download album due to device Restrictions\n\nFor more information, please visit our website or contact our call centre.\n\n" + message);
                                            // Pressing OK only closes the dialog; the posted
                                            // runnable does no work.
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                        }
                                                    });
                                                }
                                            });
                                            AlertDialog registerFinishedDialogue = builder.create();
                                            registerFinishedDialogue.show();
                                        }
                                    });
                                }
                            } catch (ApiException e) {
                            }
                        } else {
                            // The album is marked and queued before the state is read. Only
                            // THREE_G_DISALLOWED and DISCONNECTED lead to a dialog; any other
                            // state shows nothing further.
                            QueueDownloads(album, activity);
                            DownloadProcessState state = downloadManager.getDownloadProcessState();
                            if (state == DownloadProcessState.THREE_G_DISALLOWED) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(activity.getString(R.string.download_3G_connection_disable_title));
                                        builder.setMessage(activity.getString(R.string.disabled_3G_message));
                                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int arg1) {
                                                // do nothing
                                            }
                                        });
                                        builder.setNegativeButton("Network Settings", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
	                        					// The mobile-data case opens the app's own user
	                        					// settings, while the disconnected case below opens
	                        					// the system Settings screen.
	                        					EntityViewLauncher.viewUserSettings(getMelratixBaseActivity());
                                            }

                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                            } else if (state == DownloadProcessState.DISCONNECTED) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(activity.getString(R.string.download_network_disabled_title));
                                        builder.setMessage(activity.getString(R.string.network_disconnected_message));
                                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int arg1) {
                                                // do nothing
                                            }
                                        });
                                        builder.setNegativeButton("Network Settings", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                                            }

                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                            }

                        }
                    }
                };
                deviceThread.start();
                return true;
			}
		};
		
		//Artist
		artistBtn = new EntityDialogButton(album.getArtist().getName(), R.drawable.edf_artist) {
            @Override public boolean onClick(View view) {
				// An artist with no albums, for example a count of 0, opens the chart view without
				// a profile; one or more albums opens the normal artist view.
				int albumCount = album.getArtist().getAlbumCount();
				if(albumCount<1){
					EntityViewLauncher.viewArtistChartNoProfile(getMelratixBaseActivity(), album.getArtist());
				}else{
					EntityViewLauncher.view(getMelratixBaseActivity(), album.getArtist());
				}
                return true;
			}
		};

		//Add To
		EntityDialogButton addToBtn  = new EntityDialogButton(getString(R.string.add_to), R.drawable.edf_add) {
            @Override public boolean onClick(View view) {
				AddToPlaylistDialogFragment.newInstance(album, true).show(getMelratixBaseActivity());
                return true;
			}
		};

        //Share
        EntityDialogButton shareBtn  = new EntityDialogButton("Share "+album.getTitle(), R.drawable.edf_share) {
            @Override public boolean onClick(View view) {
                // Shared content is built from the album together with the signed-in user from the
                // authentication manager.
                SocialSharingUtil shareUtil = new SocialSharingUtil(getMelratixBaseActivity(), album, authenticationManager.getUser());
                shareUtil.shareContent();
                return true;
            }
        };

        // Display order of the buttons; favoriteBtn at index 0 is what updateButton(0, ...)
        // targets.
        return ImmutableList.of(favoriteBtn, downloadBtn, removeDownloadBtn,addToBtn, shareBtn,artistBtn);
	}

	private void promptForRemovingDownload(final Album album) {
		final MelratixBaseActivity2 activity = getMelratixBaseActivity();
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(getString(R.string.offline_availability_title));
		b.setMessage(getString(R.string.offline_availability_message));
		// On Yes the stored status is set to UNKNOWN and the change is posted before the removal
		// task starts, so listeners update without waiting for the task.
		b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				downloadDb.createOrUpdateContainer(album, DownloadStatus.UNKNOWN);
				bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.UNKNOWN));
				new RemoveDownloadTask(activity, album).execute();
			}
		});
		b.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// do nothing
			}
		});

		b.create().show();
	}

	@Subscribe
    public void favoriteStatusChanged(FavoritedStatusChangedEvent event) {
		// The dialog's album comes from the arguments under the key "entity". Objects.equal also
		// handles null, so only events for this exact album change the button.
		Album currentEntity = (Album) getArguments().getSerializable("entity");
		if (Objects.equal(currentEntity, event.favoriteable)) {
			// Index 0 is the favorite button. The favorited flag picks between the off and on icon
			// and between the mark and unmark label.
			updateButton(0, event.favorited, R.drawable.edf_favorite_off, R.drawable.edf_favorite_on, R.string.mark_as_favorite, R.string.unmark_as_favorite);
		}
	}
	
	@Override
	protected void setupView(final Album album) {
		entityImage.setPhotoObject(album);
		// Tapping the cover closes this dialog first and then opens the full album view.
		entityImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
				dismiss();
				EntityViewLauncher.view(getMelratixBaseActivity(), album);
			}
		});
		
		firstRow.setText(album.getTitle());
		secondRow.setText(album.getArtist().getName());

		// Third row: year 1999 with 12 tracks gives "1999, " plus the plural songs string for 12;
		// only a year gives "1999"; only tracks gives the plural string alone; neither hides the
		// row and returns early.
		int year = album.getYear();
		int trackCount = album.getTrackCount();
		StringBuilder sb = new StringBuilder();
		if (year > 0) {
			sb.append(year);
			if (trackCount > 0) {
				sb.append(", ").append(getResources().getQuantityString(R.plurals.songs, trackCount, trackCount));
			}
		} else {
			if (trackCount > 0) {
				sb.append(getResources().getQuantityString(R.plurals.songs, trackCount, trackCount));
			} else {
				thirdRow.setVisibility(View.GONE);
				return;
			}
		}
		// Set visible explicitly, because the empty case above is the only path that sets it to
		// GONE.
		thirdRow.setVisibility(View.VISIBLE);
		thirdRow.setText(sb.toString());
	}
	
	/**
	 * Both download-status events are received here and cause no change to the album dialog.
	 */
	@Subscribe
    public void downloadStatusChanged(TracksContainerDownloadStatusChangedEvent event) {
		// don't care
	}

	@Subscribe
    public void clearDownloadStatus(ClearDownloadStatusEvent event) {
		// don't care
	}
	
	@Subscribe
    public void offlineModeChanged(OfflineModeChangedEvent event) {
		// Only activation is handled: download, favorite and artist buttons are hidden, and
		// turning offline mode off does not show them again.
		if (event.active) {
			downloadBtn.getButton().setVisibility(View.GONE);
			favoriteBtn.getButton().setVisibility(View.GONE);
			artistBtn.getButton().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called from the device-check worker thread. It records PARTIALLY_OFFLINE in the download
	 * database and posts the change first, so the UI shows the pending state at once. The
	 * MarkForDownloadTask is then started from another new thread with its own Looper.
	 */
	public void QueueDownloads(final Album album, final Context context){
        downloadDb.createOrUpdateContainer(album, DownloadStatus.PARTIALLY_OFFLINE);
        bus.post(new TracksContainerDownloadStatusChangedEvent(album, DownloadStatus.PARTIALLY_OFFLINE));

        //Queue the album for download on a separate thread
        Thread thread = new Thread()
        {
            public void run()
            {
                Looper.prepare();

                new MarkForDownloadTask(context, album).execute();
            }
        };

        thread.start();
    }
}
