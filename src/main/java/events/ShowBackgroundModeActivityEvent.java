/*
 * Carries one final flag, set at construction, in the field showActivty.
 */
package events;

public class ShowBackgroundModeActivityEvent {

  public final boolean showActivty;

  public ShowBackgroundModeActivityEvent(boolean showActivity) {
    showActivty = showActivity;
  }

  
}
