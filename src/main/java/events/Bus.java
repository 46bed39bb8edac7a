/*
 * Declares a bus where any object can be registered or unregistered and any object can be posted
 * as an event.
 */
package events;

public interface Bus {
  void register(Object object);

  void unregister(Object object);

  void post(Object event);
}
