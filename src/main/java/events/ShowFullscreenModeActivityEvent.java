/*
 * Carries one final flag, set at construction, in the field showActivty.
 */
package events;

public class ShowFullscreenModeActivityEvent {
  public final boolean showActivty;

  public ShowFullscreenModeActivityEvent(boolean showActivity) {
    showActivty = showActivity;
  }
}
