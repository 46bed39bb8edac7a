/*
 * Contract for showing signup and upsell overlays, each either tied to a specific user permission
 * or shown without one.
 */
package logic;

import Permissions.UserPermissions;

import android.support.v4.app.FragmentActivity;

public interface PermissionsLogic {
  public void showSignupOverlay(FragmentActivity activity, UserPermissions permission);
  public void showSignupOverlay(FragmentActivity activity);
  public void showUpsellOverlay(FragmentActivity activity, UserPermissions permission);
  public void showUpsellOverlay(FragmentActivity activity);
}
