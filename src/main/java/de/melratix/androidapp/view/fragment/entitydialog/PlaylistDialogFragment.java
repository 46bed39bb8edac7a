/*
 * Shows a dialog for one playlist, with a header (image, title, track count and length) and a set
 * of action buttons. getButtons asks the local music database whether the current user owns the
 * playlist. Owned playlists get remove-download, download and delete buttons; add-to and share are
 * always offered. Download runs on a worker thread: it registers the device with the API when
 * online, then reads a static error flag on DeviceParser. On error it fetches a reset count and
 * shows restriction dialogs on the UI thread; otherwise it queues the download through
 * QueueDownloads and reports network problems.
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
import android.widget.Toast;

import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.downloadservice.events.ClearDownloadStatusEvent;
import de.melratix.androidapp.downloadservice.events.TracksContainerDownloadStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadProcessState;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.api.impl.DeviceParser;
import de.melratix.androidapp.model.api.impl.ResetCountParser;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.model.operations.DeletePlaylistOperation;
import de.melratix.androidapp.util.SocialSharingUtil;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.fragment.AddToPlaylistDialogFragment;
import de.melratix.androidapp.view.fragment.OperationConfirmationDialog;
import de.melratix.androidapp.view.loading.MarkForDownloadTask;
import de.melratix.androidapp.view.loading.RemoveDownloadTask;
import de.melratix.androidapp.view.util.EntityViewLauncher;
import de.melratix.androidapp.view.util.ViewUtils;

import domain.exceptions.ApiException;

import events.OfflineModeChangedEvent;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import online.Connectivity;

import settings.UiSettings;

public final class PlaylistDialogFragment extends EntityDialogFragment<Playlist> {

    /**
     * Used as the log tag when a device reset call fails.
     */
    public static String TAG = "PlaylistDialogFragment";
    private int downloadButtonIndex = -1;
    @Inject
    protected MyMusicManager myMusicManager;
    @Inject
    protected MyMusicDb myMusicDb;
    @Inject
    protected AuthenticationManager authenticationManager;
    @Inject
    protected UiSettings uiSettings;
    @Inject
    protected MelratixApi api;
    @Inject
    protected Connectivity connectivity;
    private EntityDialogButton removeDownloadBtn;
    /**
     * Kept as a field so offlineModeChanged can reach the button after getButtons returns; it
     * stays null for playlists the user does not own.
     */
    private EntityDialogButton downloadBtn;
    private EntityDialogButton deleteBtn;
    /**
     * Both initializers run once, when the fragment instance is constructed, not when the fields
     * are later read.
     */
    Activity melratixBaseActivity = this.getMelratixBaseActivity();
    Activity activity = this.getActivity();

    @Override
    protected void setupView(Playlist playlist) {
        // The playlist itself is handed to the image view as its photo source.
        entityImage.setPhotoObject(playlist);
        entityImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //to allow click through to the detail view
                PlaylistDialogFragment.this.dismiss();
                // Looks the activity up at click time rather than using the field captured at
                // construction.
                EntityViewLauncher.view(getMelratixBaseActivity(), playlist);

            }
        });
        firstRow.setText(playlist.getTitle());
        // getQuantityString picks the plural form from the count and also uses the count as its
        // format argument. For example, 1 track selects the singular form and 12 tracks the plural
        // form, and either is followed by a comma and the formatted length.
        secondRow.setText(String.format("%s, %s", getResources().getQuantityString(R.plurals.songs, playlist.getTrackCount(),
                playlist.getTrackCount()), ViewUtils.formatDuration(playlist.getLength())));
        // Playlists have no third line of detail, so the row is removed from layout.
        thirdRow.setVisibility(View.GONE);
    }

    @Override
    protected ImmutableList<EntityDialogButton> getButtons(final Playlist playlist) {
        // Ownership decides which buttons are added below.
        boolean isPlaylistMine;
        try {
            isPlaylistMine = myMusicDb.hasPlaylistId(authenticationManager.getUser(), playlist.getId());
        } catch (Exception e) {
            // If the lookup throws, the playlist is treated as the user's, so the owner-only
            // buttons still appear.
            isPlaylistMine = true;
        }


        // The order of adds sets the order shown. For an owned playlist there are five buttons
        // (Remove Download, Download, Add to, Delete, Share); otherwise there are two (Add to,
        // Share).
        final List<EntityDialogButton> buttons = new ArrayList<EntityDialogButton>();
        if (isPlaylistMine) {
            // Uses a literal label, while the other buttons take theirs from string resources.
            removeDownloadBtn = new EntityDialogButton("Remove Download", R.drawable.edf_download_on) {

                @Override
                public boolean onClick(View view) {
                    promptForRemovingDownload(playlist);
                    return true;
                }
            };
            buttons.add(removeDownloadBtn);
        }
        if (isPlaylistMine) {
            downloadBtn = new EntityDialogButton(getString(R.string.download), R.drawable.edf_download_off) {
                @Override
                public boolean onClick(final View view) {
                    // Captured before the thread starts so every nested runnable and dialog below
                    // uses the same activity.
                    final Activity baseActivity = getMelratixBaseActivity();
                    // The API calls run off the UI thread; each dialog is posted back with
                    // runOnUiThread because this worker cannot show views.
                    Thread thread = new Thread() {

                        @Override
                        public void run() {
                            // Gives this plain thread a Looper so code that creates a Handler on
                            // it has one to bind to; calling it twice on one thread would throw.
                            Looper.prepare();
                            
                            // The secure ANDROID_ID and the device model are the identity sent to
                            // checkDevice.
                            String android_id = Settings.Secure.getString(getMelratixBaseActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                            String device_name = android.os.Build.MODEL;
                            
                            // register this device with the server before allowing offline downloads
                            try {
                                // Registration is skipped when the network is down or the app's
                                // offline mode is on, but the error flag below is still read in
                                // that case.
                                if(!connectivity.isOnline() || uiSettings.isOfflineModeActive()) {
                                    
                                }
                                else {
                                    api.checkDevice(android_id, device_name);
                                }
                            } catch (ApiException e) {
                            }
                            // hasError is a static field, so it holds whatever the last device
                            // parse left. It is cleared before acting on it so one refusal does
                            // not block the next attempt.
                            if(DeviceParser.hasError==1) {
                                DeviceParser.hasError=0;
                                try {
                                    // After this call the code reads the static Message and
                                    // DeviceCount fields of ResetCountParser, so they hold the
                                    // values from the latest parse.
                                    api.getDeviceResetCount();
                                    final String strMessage = ResetCountParser.Message;
                                    int x = Integer.parseInt(ResetCountParser.DeviceCount);
                                    // For example, a count of "0" or "1" offers a device reset,
                                    // while "2" or more only shows the message with an OK button.
                                    if(x<2) {
                                        baseActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                        
                                                AlertDialog.Builder alert1 = new AlertDialog.Builder(baseActivity);
                                                alert1.setTitle("Device Restricted");
                                                alert1.setMessage("Unable to download playlist due to device Restrictions\n\nFor more information, please visit our website or contact our call centre.\n\n"+strMessage);
                                                alert1.setPositiveButton("Reset Devices", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    
                                                        baseActivity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            AlertDialog.Builder alert2 = new AlertDialog.Builder(baseActivity);
                                                            alert2.setTitle("Reset Devices");
                                                            alert2.setMessage("Are you sure you want to reset your devices?");
                                                            alert2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                                    // Click listeners run on the main thread, where
                                                                    // network calls throw NetworkOnMainThreadException
                                                                    // from API 11 on, so the reset call gets its own
                                                                    // thread.
                                                                    Thread resetDeviceThread = new Thread() {

                                                                        @Override
                                                                        public void run() {
                                                                            Looper.prepare();
                                                                            try {
                                                                                api.resetOfflineDevices();
                                                                            } catch (ApiException e) {
                                                                                // A failed reset is only logged; the user gets no
                                                                                // message.
                                                                                Log.e(TAG, "Exception", e);
                                                                            }
                                                                        }
                                                                    };
                                                                    resetDeviceThread.start();
                                                                }
                                                            });
                                                            alert2.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {                                            
                                                                    //Canceled.
                                                                }
                                                            });
                                                            alert2.create().show();
                                                        }
                                                        });
                                                    }
                                                });
                                                alert1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    
                                                    //Canceled.
                                                    }
                                                });
                                                alert1.create().show();
                                            }
                                        });
                                    }
                                    else {
                                        // In this branch no reset is offered; OK just closes the
                                        // dialog.
                                        baseActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                AlertDialog.Builder alert1a = new AlertDialog.Builder(baseActivity);
                                                alert1a.setTitle("Device Restricted");
                                                alert1a.setMessage("Unable to download playlist due to device Restrictions\n\nFor more information, please visit our website or contact our call centre.\n\n"+strMessage);
                                                alert1a.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    
                                                        baseActivity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                
                                                            }
                                                        });
                                                    }
                                                });
                                                alert1a.create().show();
                                            }
                                        });
                                    }
                                
                          
                                } catch (ApiException e) {
                                }                    
                            }
                            else {
                                
                                // Queuing happens before the network state is checked, so the
                                // playlist is already marked partially offline even when one of
                                // the dialogs below is then shown.
                                QueueDownloads(playlist, baseActivity);
                                // Only two states lead to a dialog; any other state finishes the
                                // thread silently.
                                DownloadProcessState downloadProcessState = downloadManager.getDownloadProcessState();
                                // Mobile-data downloads are turned off: the user can dismiss or
                                // open the app's own user settings.
                                if (downloadProcessState == DownloadProcessState.THREE_G_DISALLOWED) {
                                    baseActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(baseActivity);
                                                alertDialogBuilder.setTitle(baseActivity.getString(R.string.download_3G_connection_disable_title));
                                                alertDialogBuilder.setMessage(baseActivity.getString(R.string.disabled_3G_message));
                                                alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                });
                                                alertDialogBuilder.setNegativeButton("Network Settings", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // Opens the app's settings screen, not the system
                                                        // one.
                                                        EntityViewLauncher.viewUserSettings(getMelratixBaseActivity());
                                                    }
                                                });
                                                alertDialogBuilder.create().show();
                                            }

                                        });

                                    }
                                else if (downloadProcessState == DownloadProcessState.DISCONNECTED) {
                                    baseActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(baseActivity);
                                            alertDialogBuilder.setTitle(baseActivity.getString(R.string.download_network_disabled_title));
                                            alertDialogBuilder.setMessage(baseActivity.getString(R.string.network_disconnected_message));
                                            alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });
                                            alertDialogBuilder.setNegativeButton("Network Settings", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // The action string is the one
                                                    // Settings.ACTION_SETTINGS holds, so this opens the
                                                    // main system settings screen.
                                                    Intent intent = new Intent("android.settings.SETTINGS");
                                                    baseActivity.startActivity(intent);
                                                }
                                            });
                                            alertDialogBuilder.create().show();
                                        }
                                    });
                                }
                            }                                
                        }
                    };
                    // The click returns at once; all further work and dialogs come from the
                    // thread.
                    thread.start();
                    return true;
                }
            };
            buttons.add(downloadBtn);
        }
        // Offered for every playlist, owned or not.
        buttons.add(new EntityDialogButton(getString(R.string.add_to), R.drawable.edf_add) {

            @Override
            public boolean onClick(View view) {
                AddToPlaylistDialogFragment.newInstance(playlist, true).show(getMelratixBaseActivity());
                return true;
            }
        });

        if (isPlaylistMine) {

            deleteBtn = new EntityDialogButton(getString(R.string.delete), R.drawable.edf_delete) {

                @Override
                public boolean onClick(View view) {
                    try {
                        // The single playlist is wrapped in a one-item list. Building the
                        // operation and showing its confirmation dialog are both inside the try,
                        // so a failure in either shows a short toast instead.
                        TwoStageOperation operation = new DeletePlaylistOperation(ImmutableList.of(playlist));
                        OperationConfirmationDialog dialog = OperationConfirmationDialog.newInstance(R.string.delete_playlist,
                                R.string.are_you_sure, R.string.delete, operation);
                        dialog.show(getMelratixBaseActivity());
                    } catch (Exception e) {
                        Toast.makeText(getMelratixBaseActivity(), "An error occurred during the deletion process, please try again", Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
            };
            buttons.add(deleteBtn);
        }
        // The label is built from the title, not taken from a string resource.
        buttons.add(new EntityDialogButton("Share " + playlist.getTitle(), R.drawable.edf_share) {

            @Override
            public boolean onClick(final View v) {
                // The current user is passed along with the playlist to the sharing helper.
                SocialSharingUtil ssu = new SocialSharingUtil(getMelratixBaseActivity(), playlist, authenticationManager.getUser());
                ssu.shareContent();
                return true;
            }
        });
        // Returns an immutable copy, so later changes to the working list cannot reach the dialog.
        return ImmutableList.copyOf(buttons);
    }

    /**
     * Asks for confirmation before removing a playlist's offline copy; nothing changes unless the
     * user chooses Yes.
     */
    private void promptForRemovingDownload(final Playlist playlist) {
        final MelratixBaseActivity2 baseActivity = getMelratixBaseActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.offline_availability_title));
        alert.setMessage(getString(R.string.offline_availability_message));

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // The database is updated before the event is posted, so subscribers that read the
                // database see the new status; the removal task starts last.
                downloadDb.createOrUpdateContainer(playlist, DownloadStatus.UNKNOWN);
                bus.post(new TracksContainerDownloadStatusChangedEvent(playlist, DownloadStatus.UNKNOWN));
                new RemoveDownloadTask(baseActivity, playlist).execute();
            }
        });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        AlertDialog alert11 = alert.create();
        alert11.show();
    }

    @Subscribe
    public void downloadStatusChanged(TracksContainerDownloadStatusChangedEvent statusChangeEvent) {
    }

    @Subscribe
    public void clearDownloadStatus(ClearDownloadStatusEvent statusChangeEvent) {
    }

    @Subscribe
    public void offlineModeChanged(OfflineModeChangedEvent event) {
        // This only hides the button. Nothing here shows it again when offline mode is turned off,
        // and the null check covers playlists that are not owned and calls made before getButtons.
        if (event.active && downloadBtn != null) {
            downloadBtn.getButton().setVisibility(View.GONE);
        }
    }

    /**
     * Marks the playlist as partially offline and starts the task that marks its tracks for
     * download; the context is passed on to that task.
     */
    public void QueueDownloads(final Playlist playlist, final Context context) {
        // Status is written and announced before any track is marked, so the UI reflects the
        // download at once.
        downloadDb.createOrUpdateContainer(playlist, DownloadStatus.PARTIALLY_OFFLINE);
        bus.post(new TracksContainerDownloadStatusChangedEvent(playlist,
                DownloadStatus.PARTIALLY_OFFLINE));
        // Runs on a new thread even when called from the download worker, so the caller does not
        // wait for the task to be started.
        Thread thread = new Thread() {

            @Override
            public void run() {
                // The new thread needs its own Looper; the one prepared on the calling thread does
                // not carry over.
                Looper.prepare();
                new MarkForDownloadTask(context, playlist).execute();
            }
        };
        thread.start();
    }
}
