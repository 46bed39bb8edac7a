/*
 * Supplies the deprecated header and parameter factories to every transport subclass by delegating
 * to MapBasedParameters and ParametersBasedHeaders, so a subclass only has to implement request.
 */
package transport;

import com.google.common.collect.Multimap;

public abstract class HttpTransportBase implements HttpTransport {

    @Override
    public HttpTransport.Headers createHeaders(final String... keyValuePairs) {

        return ParametersBasedHeaders.of(keyValuePairs);
    }

    @Override
    public HttpTransport.Parameters createParameters(final String... keyValuePairs) {

        return MapBasedParameters.of(keyValuePairs);
    }

    @Override
    public Parameters createParameters(final Multimap<String, String> multimap) {

        return MapBasedParameters.of(multimap);
    }
}
