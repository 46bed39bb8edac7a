/*
 * Moves on-disk content into a new layout off the main thread, shows a progress dialog while it
 * runs, and then reports completion. onPreExecute shows the dialog on the UI thread.
 * doInBackground performs the move. onPostExecute dismisses the dialog and calls the callback. The
 * background and completion stages catch every Throwable, so the callback still runs when the move
 * or the dismissal fails.
 */
package logic;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solo.v2.android.R;

import de.melratix.androidapp.view.activity.HorribleCode;

class MoveContentTask extends AsyncTask<Void, Void, Boolean>
{
  private final ProgressDialog progressDialog;
  private final Context context;
  private final Callback callback;

  public interface Callback
  {
    void onFinish();
  }

  public MoveContentTask(Context context, ProgressDialog progressDialog, Callback callback)
  {
    this.context = context;
    this.callback = callback;
    this.progressDialog = progressDialog;
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
    progressDialog.setMessage(context.getString(R.string.directory_reconstruction));
    progressDialog.show();
  }

  @Override
  protected Boolean doInBackground(Void... voids)
  {
    try
    {
      HorribleCode.moveContentToCorrectStructure(context);
    }
    catch (Throwable t)
    {
      // Ignore errors
    }

    // Always true, whether or not the move threw; onPostExecute does not read it.
    return true;
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    try
    {
      super.onPostExecute(result);

      // The dialog is dismissed only while it is showing, and any failure is caught so it cannot
      // skip the callback below.
      if (progressDialog.isShowing())
        progressDialog.dismiss();
    }
    catch (Throwable t)
    {
      // Ignore errors
    }

    callFinishSafely();
  }

  /**
   * A null callback is allowed, and anything the callback throws is swallowed.
   */
  private void callFinishSafely()
  {
    try
    {
      if (callback != null)
        callback.onFinish();
    }
    catch (Throwable t)
    {
      // Ignore errors
    }
  }
}
