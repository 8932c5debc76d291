package net.dalsalix.mc.rest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request: method, URI, headers and an optional body. Immutable; use the Builder.
 */
public class HttpRequest {

    private final String method;
    private final String uri;
    private final Map<String, String> headers;
    private final byte[] body;

    private HttpRequest(Builder builder) {
        this.method = builder.method;
        this.uri = builder.uri;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.body = builder.body;
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The headers in the order they were set.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The body, or null if the request has none.
     */
    public byte[] getBody() {
        return body;
    }

    public static class Builder {

        private String method = "GET";
        private String uri;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private byte[] body;

        public Builder() {
        }

        /**
         * Starts with a copy of the given request.
         */
        public Builder(HttpRequest request) {
            this.method = request.method;
            this.uri = request.uri;
            this.headers.putAll(request.headers);
            this.body = request.body;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Sets a header, replacing a previous value of the same name.
         */
        public Builder setHeader(String name, String value) {
            this.headers.put(name, value);
            return this;
        }

        public Builder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
