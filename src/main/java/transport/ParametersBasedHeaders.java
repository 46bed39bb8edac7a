/*
 * Request headers backed by a Parameters instance, so they reuse its key-value building and map
 * storage. entries passes the parameters' entries straight through, so headers follow
 * MapBasedParameters' rule of one value per name.
 */
package transport;

import java.util.Map;

import util.ObjectBase;

public class ParametersBasedHeaders extends ObjectBase implements HttpTransport.Headers {

    private final HttpTransport.Parameters parameters;

    public static ParametersBasedHeaders of(final String... keyValuePairs) {

        final HttpTransport.Parameters parameters = MapBasedParameters.of(keyValuePairs);

        return new ParametersBasedHeaders(parameters);
    }

    public ParametersBasedHeaders(final HttpTransport.Parameters parameters) {

        this.parameters = parameters;
    }

    @Override
    public Iterable<Map.Entry<String, String>> entries() {

        return parameters.entries();
    }
}
