/*
 * Performs one HTTP exchange on the calling thread. It opens a connection, applies the request's
 * method, headers and optional body, reads the whole response body into memory and returns it with
 * the status code, disconnecting on every path.
 */
package net.dalsalix.mc.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Executes HTTP requests synchronously on HttpURLConnection.
 */
public class HttpRequestExecutorImpl {

    private final SSLContext sslContext;

    /**
     * @param sslContext The SSL context for HTTPS connections, or null for the platform default.
     */
    public HttpRequestExecutorImpl(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Sends the request on the calling thread and reads the whole response.
     */
    public HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(request.getUri()).toURL().openConnection();
        try {
            // The custom context applies only to HTTPS connections; plain HTTP ignores it.
            if (sslContext != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            connection.setRequestMethod(request.getMethod());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length streaming sends the body with a known Content-Length instead of
                // buffering it inside the connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            int statusCode = connection.getResponseCode();

            // From 400 up the body is on the error stream, which may be null and then gives an
            // empty body. Such statuses come back as responses, not exceptions: a 404 returns
            // HttpResponse(404, error body).
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        responseBody.write(buffer, 0, read);
                    }
                }
            }

            return new HttpResponse(statusCode, responseBody.toByteArray());
        } finally {
            // Runs on failure too, so an IOException from any step above still releases the
            // connection.
            connection.disconnect();
        }
    }
}
