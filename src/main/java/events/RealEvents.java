/*
 * Delivers events to listeners on the main thread through Scheduling. Listeners are kept in lists
 * keyed by an event's id string. Each post runs as a Runnable that first calls the listeners under
 * the event's id and then those under its runtime class. A sticky post also records the event so
 * that a listener registered later with the same id receives it once. Register and unregister
 * change the lists straight away, while delivery is deferred to the main thread.
 */
package events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.Scheduling;

public class RealEvents implements Events {

  /**
   * Holds both String id keys and Class keys in one map; getListenersFor creates a missing list on
   * first lookup.
   */
  private final Map<Object, List<Listener>> listeners = new HashMap<>();
  /**
   * Keeps the latest sticky event per id and per Event subclass; each new sticky post replaces the
   * earlier one under the same key.
   */
  private final Map<Object, Event> stickyEvents = new HashMap<>();
  private final Scheduling scheduling;

  public RealEvents(Scheduling scheduling) {
    this.scheduling = scheduling;
  }

  @Override
  public <EVENT extends Event> void register(EVENT identifiableEvent, Listener listener) {
    List<Listener> listeners = getListenersFor(identifiableEvent.id);
    if (!listeners.contains(listener)) {
      listeners.add(listener);
      // Sticky replay happens only when the listener is newly added, so registering the same
      // listener twice does not deliver the sticky event a second time.
      deliverSticky(identifiableEvent.id, listener);
    }
  }

  private void deliverSticky(final String id, final Listener listener) {
    scheduling.postOnMainThread(new Runnable() {
      public void run() {
        Event sticky = stickyEvents.get(id);
        // Checked again inside the Runnable because the listener may have been unregistered before
        // the main thread ran it.
        if (sticky != null && getListenersFor(id).contains(listener)) {
          listener.onEvent(sticky);
        }
      }
    });
  }

  private <EVENT extends Event> List<Listener> getListenersFor(String id) {
    // Stores an empty list for an unknown id so callers can add to the returned list directly;
    // unregistering from an unseen id also leaves an empty entry.
    if (!listeners.containsKey(id)) {
      listeners.put(id, new ArrayList<Listener>());
    }

    return listeners.get(id);
  }



  @Override
  @SuppressWarnings("unchecked")
  public <EVENT extends Event> void unregister(EVENT identifiableEvent, Listener listener) {
    List<Listener> listeners = getListenersFor(identifiableEvent.id);
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  private <EVENT extends Event> List<Listener> getListenersFor(Class<EVENT> eventClass) {
    if (!listeners.containsKey(eventClass)) {
      listeners.put(eventClass, new ArrayList<Listener>());
    }

    return listeners.get(eventClass);
  }

  @Override
  public <EVENT extends Event> void post(final EVENT event) {
    postEventOnMainThread(event, Mode.POST);
  }

  private enum Mode {
    POST,
    POST_STICKY
  }

  private <EVENT extends Event> void postEventOnMainThread(final EVENT event, final Mode mode) {
    scheduling.postOnMainThread(new Runnable() {
      public void run() {
        final Class<? extends Event> eventClass = event.getClass();
        if (Mode.POST_STICKY == mode) {
          // The base Event class is never used as a class key, so only subclasses get class-keyed
          // sticky entries; every sticky event is stored under its id.
          if (!Event.class.equals(eventClass))
            stickyEvents.put(eventClass, event);
          stickyEvents.put(event.id, event);
        }

        // Iterates over a copy so that a listener can register or unregister during dispatch
        // without breaking the loop.
        for (Listener listener : new ArrayList<Listener>(getListenersFor(event.id))) {
          listener.onEvent(event);
        }

        for (Listener listener : new ArrayList<Listener>(getListenersFor(eventClass))) {
          listener.onEvent(event);
        }
      }
    });
  }


  @Override
  public <EVENT extends Event> void postSticky(EVENT event) {
    postEventOnMainThread(event, Mode.POST_STICKY);
  }
}
