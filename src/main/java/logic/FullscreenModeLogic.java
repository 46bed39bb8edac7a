/*
 * Contract for recording the moment fullscreen mode is switched on.
 */
package logic;

public interface FullscreenModeLogic {
  void notifyFullscreenModeEnabled();
}
