/*
 * Holds a notification's title, body copy, button label and button URL in public final fields set
 * once by the constructor.
 */
package domain.models;

import util.ObjectBase;

public class Notification extends ObjectBase{

    public final String title;
    public final String copy;
    public final String button;
    public final String buttonUrl;

	public Notification(String title, String copy, String button, String buttonUrl) {
		this.title = title;
		this.copy = copy;
		this.button = button;
		this.buttonUrl = buttonUrl;
	}
}
