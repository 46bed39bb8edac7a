package util.json;

/**
 * Unchecked, so callers need no try around put and the getters; a missing key or a value of the
 * wrong type throws it.
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }
}
