/*
 * Checked exception raised with a descriptive message when building an object fails.
 */
package domain.exceptions;

public class BuilderException extends Exception {

	public BuilderException(String message) {
		super(message);
	}
}
