/*
 * Static helpers that convert loosely typed JSON values to Boolean, Integer or String, plus
 * factories that build JSONException messages for a mismatch on a bare value, a key or an array
 * index.
 */
package util.json;

/**
 * JSON Variable Types:
 * <ul>
 * <li>{@link String}</li>
 * <li>{@link Double}</li>
 * <li>{@link Boolean}</li>
 * <li>{@link JSONObject}</li>
 * <li>{@link JSONArray}</li>
 * </ul>
 * See <a href="http://json.org/">http://json.org/</a>
 */
public class JSON {

    /**
     * Only boxes the value; NaN and infinities pass through unchanged.
     */
    public static Double checkDouble(double value) {
        return value;
    }

    public static Boolean toBoolean(Object value) {
        // Non-Boolean values go through String.valueOf, so only the text "true" in any letter case
        // gives true; null becomes "null" and gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static Integer toInteger(Object value) {
        Integer integer;
        if (value instanceof Number) {
            Number number = (Number) value;
            // Numbers are narrowed with intValue, so 3.9 gives 3.
            integer = number.intValue();
        } else {
            // Other values are parsed as decimal text; null and non-numeric text throw
            // NumberFormatException.
            integer = Integer.parseInt(String.valueOf(value));
        }
        return integer;
    }

    public static String toString(Object value) {
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    public static JSONException typeMismatch(Object actualObject, String expectedType) {
        return new JSONException(String.format("type %s expected to be of type %s", actualObject, expectedType));
    }

    public static JSONException typeMismatch(String key, Object actualObject, String expectedType, JSONObject jsonObject) {
        return new JSONException(String.format("%s of type %s expected to be of type %s in %s", key, actualObject, expectedType, jsonObject));
    }

    public static JSONException typeMismatch(int arrayIndex, Object actualObject, String expectedType, JSONArray jsonArray) {
        return new JSONException(String.format("element at %d of type %s expected to be of type %s in %s", arrayIndex, actualObject, expectedType, jsonArray));
    }

}
