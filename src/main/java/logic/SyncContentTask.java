package logic;

import android.content.Context;
import android.os.AsyncTask;

import configuration.StorageConfiguration;

import de.melratix.androidapp.view.activity.HorribleCode;

/**
 * Moves the downloaded tracks onto the selected storage medium off the main thread; the callback
 * runs whether or not the sync succeeded.
 */
class SyncContentTask extends AsyncTask<Void, Void, Boolean>
{
  private final Context context;
  private final int storageMedium;
  private final StorageConfiguration storageConfiguration;
  private final Callback callback;

  public interface Callback
  {
    void onFinish();
  }

  public SyncContentTask(Context context, int storageMedium, StorageConfiguration storageConfiguration, Callback callback)
  {
    this.context = context;
    this.storageMedium = storageMedium;
    this.storageConfiguration = storageConfiguration;
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(Void... voids)
  {
    try
    {
      HorribleCode.syncTracksToCorrectStorage(context, storageMedium, storageConfiguration);
    }
    catch (Throwable t)
    {
      // Ignore errors, as MoveContentTask does
    }
    return true;
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    callback.onFinish();
  }
}
