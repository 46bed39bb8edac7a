/*
 * Contract for preparing track storage, then signalling completion through a callback.
 */
package logic;

import android.app.ProgressDialog;

public interface StorageLogic
{
  interface Callback
  {
    void onFinish();
  }

  void checkTracksAndProceed(ProgressDialog progressDialog, Callback callback);
}
