/*
 * Prepares stored tracks before the caller proceeds. It first restructures the track directory
 * when external storage is present and the layout is wrong. It then syncs tracks that are out of
 * sync for the chosen storage medium, and finally calls the caller's callback. Moving and syncing
 * run as async tasks, and each chains to the next step from its own completion callback.
 */
package logic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import configuration.StorageConfiguration;

import de.melratix.androidapp.util.Preferences;

public class RealStorageLogic implements StorageLogic
{
  private final SharedPreferences sharedPreferences;
  private final Context context;
  private final StorageConfiguration storageConfiguration;

  public RealStorageLogic(SharedPreferences sharedPreferences,
                          Context context,
                          StorageConfiguration storageConfiguration)
  {
    this.sharedPreferences = sharedPreferences;
    this.context = context;
    this.storageConfiguration = storageConfiguration;
  }

  @Override
  public void checkTracksAndProceed(ProgressDialog progressDialog, Callback callback)
  {
    // When no work is needed, the callback runs synchronously, before this method returns.
    if (shouldMoveTracks())
      moveTracks(progressDialog, callback);
    else if (shouldSyncTracks())
      syncTracks(callback);
    else
      callback.onFinish();
  }

  private boolean shouldMoveTracks()
  {
    // Both conditions must hold, so nothing is moved while external storage is unavailable.
    return storageConfiguration.isExternalStorageAvailable(context) && storageConfiguration.hasWrongTrackDirectoryStructure(context);
  }

  public void moveTracks(ProgressDialog progressDialog, final Callback callback)
  {
    new MoveContentTask(context, progressDialog, new MoveContentTask.Callback()
    {
      @Override
      public void onFinish()
      {
        // The sync decision is made after the move finishes, so it sees the restructured layout.
        if (shouldSyncTracks())
          syncTracks(callback);
        else
          callback.onFinish();
      }
    }).execute();
  }

  private boolean shouldSyncTracks()
  {
    return storageConfiguration.hasOutOfSyncTracks(context, getSelectedStorageMedium());
  }

  private int getSelectedStorageMedium()
  {
    // Falls back to the internal medium's value when no preference has been saved.
    return sharedPreferences.getInt("storage_medium", Preferences.StorageMedium.Internal.getValue());
  }

  public void syncTracks(final Callback callback)
  {
    // The medium is read once here and handed to the task.
    new SyncContentTask(context, getSelectedStorageMedium(), storageConfiguration, new SyncContentTask.Callback()
    {
      @Override
      public void onFinish()
      {
        callback.onFinish();
      }
    }).execute();
  }
}
