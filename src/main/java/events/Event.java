package events;

/**
 * An event known by its id. RealEvents delivers it to the listeners registered under that id and
 * under its class.
 */
public class Event {

  public final String id;

  public Event(String id) {
    this.id = id;
  }

  /**
   * A subclass without an id of its own is known by its class name.
   */
  public Event() {
    this.id = getClass().getName();
  }
}
