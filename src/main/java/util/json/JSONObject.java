/*
 * Wraps an org.json.JSONObject and forwards each call to it. put and the strict getters turn the
 * checked org.json exception into the unchecked one with the same message, while the opt methods
 * return a fallback instead of throwing. Nested objects and arrays come back as new wrappers
 * around the org.json instances stored inside, not copies.
 */
package util.json;

/**
 * A JSON object. Parsing and writing are handed to the platform's org.json; its checked
 * exception becomes the unchecked {@link JSONException}.
 */
public class JSONObject {

    private final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    /**
     * Malformed text, or text whose top level is not an object, throws the unchecked JSONException
     * with the parser's message; the org.json exception is not attached as its cause.
     */
    public JSONObject(String text) {
        try {
            json = new org.json.JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /**
     * Returns this, so puts chain: new JSONObject().put("a", 1).put("b", true). In org.json a null
     * value removes the key, and a null name or a non-finite number throws, which surfaces here as
     * JSONException.
     */
    public JSONObject put(String name, Object value) {
        try {
            json.put(name, value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    public boolean getBoolean(String name) {
        try {
            return json.getBoolean(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * org.json coerces where it can: 3.7 gives 3 and the string "42" gives 42. Only a missing key
     * or a non-numeric value throws.
     */
    public int getInt(String name) {
        try {
            return json.getInt(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String getString(String name) {
        try {
            return json.getString(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * A missing key gives the fallback; a present value of another type comes back in its string
     * form, so 5 gives "5".
     */
    public String optString(String name, String fallback) {
        return json.optString(name, fallback);
    }

    /**
     * Never throws: a missing key, or a value that cannot be read as a boolean, returns the
     * fallback.
     */
    public boolean optBoolean(String name, boolean fallback) {
        return json.optBoolean(name, fallback);
    }

    /**
     * Null when the key is missing or holds no object.
     */
    public JSONObject optJSONObject(String name) {
        org.json.JSONObject object = json.optJSONObject(name);
        return object == null ? null : new JSONObject(object);
    }

    /**
     * Null when the key is missing or holds no array.
     */
    public JSONArray optJSONArray(String name) {
        org.json.JSONArray array = json.optJSONArray(name);
        return array == null ? null : new JSONArray(array);
    }

    @Override
    public String toString() {
        // Compact JSON text with no added whitespace, as org.json writes it.
        return json.toString();
    }
}
