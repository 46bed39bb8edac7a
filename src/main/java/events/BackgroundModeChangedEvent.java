/*
 * Holds one flag saying whether background mode is on, exposed through two shared instances
 * because the constructor is private.
 */
package events;

public class BackgroundModeChangedEvent {

  public boolean active;

  private BackgroundModeChangedEvent(boolean active) {
    this.active = active;
  }

  public static BackgroundModeChangedEvent ENABLED = new BackgroundModeChangedEvent(true);
  public static BackgroundModeChangedEvent DISABLED = new BackgroundModeChangedEvent(false);
}
