package net.dalsalix.mc.rest;

/**
 * An HTTP response: status code and body.
 */
public class HttpResponse {

    private final int statusCode;
    private final byte[] body;

    public HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The body; empty if the response had none.
     */
    public byte[] getBody() {
        return body;
    }
}
