/*
 * Shows signup overlays straight away, and shows upsell overlays after asking the injected API
 * whether a trial is available. The upsell path runs CanGetTrailTask, which makes the API call on
 * a background thread. It then shows the dialog on the UI thread with that answer, either with or
 * without the permission passed in.
 */
package logic;

import Permissions.SignupDialogFragment;
import Permissions.UpsellDialogFragment;
import Permissions.UserPermissions;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import de.melratix.androidapp.model.api.MelratixApi;

import domain.exceptions.ApiException;

import javax.inject.Inject;

public class RealPermissionsLogic implements PermissionsLogic {

  @Inject
  MelratixApi melratixApi;

  @Override
  public void showSignupOverlay(FragmentActivity activity,UserPermissions permission) {
    // The permission is passed through to the dialog unchanged.
    SignupDialogFragment.newInstance(permission).show(activity);

  }

  @Override
  public void showSignupOverlay(FragmentActivity activity) {
    SignupDialogFragment.newInstance().show(activity);
  }

  @Override
  public void showUpsellOverlay(FragmentActivity activity,UserPermissions permissions) {
    // Returns at once; the dialog appears only after the API answers.
    new CanGetTrailTask(activity,permissions).execute();
  }

  @Override
  public void showUpsellOverlay(FragmentActivity activity) {
    // A null permission selects the dialog variant without a permission in onPostExecute.
    new CanGetTrailTask(activity,null).execute();
  }


  private class CanGetTrailTask extends AsyncTask<Void,Void,Boolean> {

    FragmentActivity activity;
    UserPermissions permissions;

    /**
     * Holds the activity until the task finishes so the dialog can be shown on it.
     */
    CanGetTrailTask(FragmentActivity activity,UserPermissions permissions){
      this.activity = activity;
      this.permissions = permissions;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      Boolean canGetTrail;
      try{
        canGetTrail = melratixApi.canGetTrial();
      }catch (ApiException e) {
        canGetTrail = false;
      }
      return canGetTrail;
    }

    @Override
    protected void onPostExecute(Boolean canGetTrail) {
      // The answer is never null, because the background step always assigns true or false.
      if(permissions == null) UpsellDialogFragment.newInstance(canGetTrail.booleanValue()).show(activity);
      else UpsellDialogFragment.newInstance(permissions,canGetTrail.booleanValue()).show(activity);
    }
  }

}
