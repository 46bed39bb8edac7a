/*
 * Contract for periodic and immediate offline-mode checks, recording when it was enabled, and
 * showing its screen.
 */
package logic;

import android.support.v7.app.ActionBarActivity;

public interface OfflineModeLogic {
  void triggerOfflineModeCheckNow();
  void triggerOfflineModeCheckAsNecessary();
  void notifyOfflineModeEnabled();
  void showOfflineModeActivity(ActionBarActivity context);
}
