/*
 * Holds one flag saying whether offline mode is on; two shared instances exist, but the public
 * constructor also allows new ones.
 */
package events;

public class OfflineModeChangedEvent {
  public boolean active;

  public OfflineModeChangedEvent(boolean active) {
    this.active = active;
  }

  public static OfflineModeChangedEvent ENABLED = new OfflineModeChangedEvent(true);
  public static OfflineModeChangedEvent DISABLED = new OfflineModeChangedEvent(false);

  
}
