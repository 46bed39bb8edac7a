/*
 * Defines the HTTP client abstraction. A request takes a method, an endpoint, headers and
 * parameters, and returns a response that exposes the status and a body stream. Headers and
 * parameters are iterables of string pairs. Parameters.NONE is an empty set built over an
 * immutable empty map, and the deprecated factories build the other sets.
 */
package transport;

import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public interface HttpTransport {

    interface Headers {

        Iterable<Map.Entry<String, String>> entries();
    }

    interface Parameters {

        static Parameters NONE = new MapBasedParameters(Collections.emptyMap());

        Iterable<Map.Entry<String, String>> entries();

        /**
         * Returns a new Parameters instance with the pairs merged in; the receiver keeps its
         * entries.
         */
        Parameters with(final String... keyValuePairs);
    }

    enum RequestMethod {

        GET, POST, DELETE, PUT
    }

    interface Response {

        public int getStatusCode();

        public String getStatusReason();

        public InputStream getContentStream() throws IOException;
    }

    @Deprecated
    Headers createHeaders(final String... keyValuePairs);

    @Deprecated
    Parameters createParameters(final String... keyValuePairs);

    @Deprecated
    Parameters createParameters(final Multimap<String, String> multimap);

    Response request(RequestMethod requestMethod, String endpoint, Headers headers, Parameters parameters) throws IOException;
}
