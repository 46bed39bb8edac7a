/*
 * Declares event delivery where listeners register against an event instance, events are posted
 * either plainly or as sticky, and each listener gets one typed callback.
 */
package events;

public interface Events {



  <EVENT extends Event> void post(EVENT event);

  <EVENT extends Event> void postSticky(EVENT event);

  <EVENT extends Event> void register(EVENT event, Listener listener);

  <EVENT extends Event> void unregister(EVENT event, Listener listener);

  /**
   * A single-method callback invoked with each delivered event.
   */
  public interface Listener<EVENT extends Event> {
    void onEvent(EVENT event);
  }

}
