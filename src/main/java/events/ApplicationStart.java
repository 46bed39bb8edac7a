/*
 * A bare subclass of Event with no state of its own; its type alone carries the meaning.
 */
package events;

public class ApplicationStart extends Event {
}
