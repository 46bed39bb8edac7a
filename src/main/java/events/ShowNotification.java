/*
 * A stateless marker object; only its type carries meaning.
 */
package events;

public class ShowNotification {


  public ShowNotification() {
  }

}
