/*
 * Builds the HTTP request executor and the WebSocket factory from the same client info and
 * optional SSL context, each wrapped with an interceptor that adds default headers derived from
 * the client info.
 */
package net.dalsalix.mc.http;

import androidx.annotation.NonNull;

import javax.net.ssl.SSLContext;

import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.relay.AndroidWebSocketFactory;
import net.dalsalix.mc.relay.WebSocketFactory;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;

public class HttpExecutorBuilder {

    private final ClientInfo clientInfo;
    /**
     * Read only when a build method runs, so setSslContext must be called before building; it
     * stays null unless set and is passed on as is.
     */
    private SSLContext sslContext;

    public HttpExecutorBuilder(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    @NonNull
    private HttpRequestInterceptor buildDefaultHeadersRequestInterceptor() {
        return HttpUtils.buildDefaultHeadersRequestInterceptor(this.clientInfo);
    }

    public AsyncHttpRequestExecutor buildHttpRequestExecutor() {
        HttpRequestInterceptor requestInterceptor = buildDefaultHeadersRequestInterceptor();

        // The synchronous executor is wrapped for async use, logging is applied to that, and the
        // header interceptor is attached on top.
        HttpRequestExecutorImpl httpRequestExecutor = new HttpRequestExecutorImpl(this.sslContext);

        AsyncHttpRequestExecutorImpl asyncHttpExecutor = new AsyncHttpRequestExecutorImpl(httpRequestExecutor);

        return HttpUtils.applyLogging(asyncHttpExecutor)
                .withInterceptor(requestInterceptor);
    }

    public WebSocketFactory buildWebSocketFactory() {
        HttpRequestInterceptor requestInterceptor = buildDefaultHeadersRequestInterceptor();

        return new AndroidWebSocketFactory(this.sslContext)
                .withInterceptor(requestInterceptor);
    }


    /**
     * Returns this so calls can be chained before a build method.
     */
    public HttpExecutorBuilder setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }
}
