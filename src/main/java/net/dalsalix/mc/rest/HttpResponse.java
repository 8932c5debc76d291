package net.dalsalix.mc.rest;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP response: status code, headers and body.
 */
public class HttpResponse {

    private final int statusCode;
    private final Map<String, String> headers;
    private final byte[] body;

    public HttpResponse(int statusCode, Map<String, String> headers, byte[] body) {
        this.statusCode = statusCode;
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(headers);
        this.headers = Collections.unmodifiableMap(map);
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The value of a header, whatever the case of its name, or null.
     */
    public String getHeader(String name) {
        return headers.get(name);
    }

    /**
     * The body; empty if the response had none.
     */
    public byte[] getBody() {
        return body;
    }
}
