package domain.api;

import com.google.common.collect.Multimap;

import domain.exceptions.ApiException;

/**
 * A context that knows how to perform an API request for a given set of parameters
 *
 * @param <T> The return model type for the API request
 */
public interface MelratixApiContext<T> {

    /**
     * Performs an API request for the given parameters
     *
     * @param parameters API request parameters
     * @return API request result
     * @throws ApiException If the request fails for any reason
     */
    T apiRequest(Multimap<String, String> parameters) throws ApiException;
}
