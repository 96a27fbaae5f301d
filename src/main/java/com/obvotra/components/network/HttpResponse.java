package com.obvotra.components.network;

import java.util.List;

/**
 * Transport-independent view of an HTTP response (see OkHttpResponse).
 */
public abstract class HttpResponse {

    public HttpResponse() {
    }

    /**
     * All response headers as name/value pairs, or null when there is no response.
     */
    public abstract List<NameValuePair> getHeaders();

    /**
     * The Content-Type header, or null when there is no response.
     */
    public abstract String getContentType();

    /**
     * The body read as a string, or null when there is no response or it cannot be read.
     */
    public abstract String getBodyString();

    /**
     * The HTTP status code, or -1 when there is no response.
     */
    public abstract int getStatusCode();

    /**
     * The "location" of the response that redirected to this one, or "" when there was none.
     */
    public abstract String getRedirectUrl();

    /**
     * Same as getBodyString().
     */
    public String getBody() {
        return getBodyString();
    }
}
