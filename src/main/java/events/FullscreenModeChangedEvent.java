/*
 * Holds one flag saying whether fullscreen mode is on, exposed through two shared instances
 * because the constructor is private.
 */
package events;

public class FullscreenModeChangedEvent {

  public boolean active;

  private FullscreenModeChangedEvent(boolean active) {
    this.active = active;
  }

  public static FullscreenModeChangedEvent ENABLED = new FullscreenModeChangedEvent(true);
  public static FullscreenModeChangedEvent DISABLED = new FullscreenModeChangedEvent(false);
  
}
