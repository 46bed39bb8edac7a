/*
 * Carries one final flag, set at construction, in the field showActivty.
 */
package events;

public class ShowOfflineModeActivityEvent {
  public final boolean showActivty;

  public ShowOfflineModeActivityEvent(boolean showActivity) {
    showActivty = showActivity;
  }
}
