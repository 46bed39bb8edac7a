/*
 * Request parameters kept in a map with one value per key. They can be built from key-value
 * varargs, from a Multimap or from a map directly. with returns a new instance that combines both
 * maps and leaves this one as it was.
 */
package transport;

import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.Map;

import util.Collections;
import util.ObjectBase;

public class MapBasedParameters extends ObjectBase implements HttpTransport.Parameters {

    private final Map<String, String> map;

    public static MapBasedParameters of(final String... keyValuePairs) {

        final Map<String, String> map = Collections.toMap_(keyValuePairs);

        return new MapBasedParameters(map);
    }

    public static MapBasedParameters of(final Multimap<String, String> multimap) {

        final Map<String, String> map = new HashMap<>();

        // A null multimap gives empty parameters. A key with several values keeps only the last
        // value the multimap iterates.
        if (multimap != null) {

            for (Map.Entry<String, String> entry : multimap.entries()) {

                map.put(entry.getKey(), entry.getValue());
            }
        }

        return new MapBasedParameters(map);
    }

    public MapBasedParameters(final Map<String, String> map) {

        // The map is not copied, so later changes to it show up in entries.
        this.map = map;
    }

    @Override
    public HttpTransport.Parameters with(final String... keyValuePairs) {

        final Map<String, String> newMap = Collections.toMap_(keyValuePairs);
        // The map is copied before merging so this instance keeps its entries, and new keys
        // override old ones; for example, {a=1} merged with {a=2, b=3} gives {a=2, b=3}.
        final Map<String, String> combinedMap = new HashMap<>(map);
        combinedMap.putAll(newMap);

        return new MapBasedParameters(combinedMap);
    }

    @Override
    public Iterable<Map.Entry<String, String>> entries() {

        return map.entrySet();
    }
}
