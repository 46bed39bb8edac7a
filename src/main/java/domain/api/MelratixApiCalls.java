/*
 * Two request entry points, plain and privileged, each using a parser to produce the typed result.
 */
package domain.api;

import domain.parsers.ApiParser;

import transport.HttpTransport;

public interface MelratixApiCalls {
    <T> T apiRequest(ApiParser<T> parser, HttpTransport.RequestMethod requestMethod, String url, HttpTransport.Parameters params);

    <T> T privilegedApiRequest(ApiParser<T> parser, HttpTransport.RequestMethod requestMethod, String url, HttpTransport.Parameters params);
}
