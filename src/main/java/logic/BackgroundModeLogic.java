/*
 * Contract for recording the moment background mode is switched on.
 */
package logic;

public interface BackgroundModeLogic {
  void notifyBackgroundModeEnabled();
}
