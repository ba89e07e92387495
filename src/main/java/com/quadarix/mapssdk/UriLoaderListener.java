package com.quadarix.mapssdk;

/**
 * Receives the result of a URL request: the body (null unless the request succeeded) and the HTTP
 * status (-1 when no answer came).
 */
public interface UriLoaderListener {
    void onResult(String response, int statusCode);
}
