/*
 * Builds a HashMap from a flat array of alternating keys and values, casting each element
 * unchecked to the caller's types.
 */
package util;

import java.util.HashMap;
import java.util.Map;

public class Collections {

    private Collections() {
    }

    public static <K, V> Map<K, V> toMap_(Object[] keyValuePairs) {
        // An odd length such as {a, 1, b} leaves a key without a value, so it is rejected.
        if (keyValuePairs.length % 2 == 1) {
            throw new IllegalArgumentException("unmatched key/value argument");
        }
        Map<K, V> map = new HashMap<K, V>();
        for (int idx = 0; idx < keyValuePairs.length; idx += 2) {
            @SuppressWarnings("unchecked")
            K key = (K) keyValuePairs[idx];
            @SuppressWarnings("unchecked")
            V value = (V) keyValuePairs[idx + 1];
            // A repeated key keeps its later value.
            map.put(key, value);
        }
        return map;
    }
}
