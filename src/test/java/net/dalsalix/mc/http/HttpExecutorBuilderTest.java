package net.dalsalix.mc.http;

import static com.zallevo.mobile.concurrent.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.relay.AsyncWebSocketAdapter;
import net.dalsalix.mc.relay.AsyncWebSocketConnection;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;
import standin.RelayStandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpExecutorBuilderTest {

    /**
     * Each argument shows up unchanged as one X-Client header; the int 42 is sent as the text
     * "42".
     */
    private final HttpExecutorBuilder builder =
            new HttpExecutorBuilder(new ClientInfo("Android", "15, 35", "org.example.app", 42, "7", "native"));

    private static void assertDefaultHeaders(Map<String, String> headers) {
        assertEquals("Android", headers.get("X-Client-Platform"));
        assertEquals("15, 35", headers.get("X-Client-Platform-Version"));
        assertEquals("org.example.app", headers.get("X-Client-Package"));
        assertEquals("42", headers.get("X-Client-Sdk-Version"));
        assertEquals("7", headers.get("X-Client-Version"));
        assertEquals("native", headers.get("X-Client-Framework"));
    }

    @Test
    public void requestReachesBackendWithDefaultHeadersAndContinuesOnCallersLooper() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        // The map is case-insensitive so that lookups match however the header names arrive. It is
        // synchronized because the server handler writes to it on its own thread while the test
        // reads it.
        Map<String, String> seen = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        backend.handle("/probe", exchange -> {
            // Only the first value of each header is kept, which is enough for single-valued
            // client headers.
            exchange.getRequestHeaders().forEach((name, values) -> seen.put(name, values.get(0)));
            BackendStandIn.send(exchange, 201, new JsonObject());
        });
        backend.start();
        try {
            AsyncHttpRequestExecutor executor = builder.buildHttpRequestExecutor();
            Promise<Boolean> onMainLooper = executor.executeAsync(
                    new HttpRequest.Builder().setUri(backend.getBaseUri() + "/probe").build(), CancellationTokens.None)
                    .continueOnUi((HttpResponse response) -> {
                        assertEquals(201, response.getStatusCode());
                        // This check only passes if the continuation, not just the request, runs
                        // on the main looper.
                        return Looper.myLooper() == Looper.getMainLooper();
                    });

            // await runs the main looper, which the continuation needs in order to run at all.
            assertTrue(await(onMainLooper).get());
            assertDefaultHeaders(seen);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void refusedConnectionFailsWithIOException() throws Exception {
        // Binding port 0 gets a free port, and closing the socket right away leaves nothing
        // listening there, so the connection is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Promise<HttpResponse> promise = builder.buildHttpRequestExecutor().executeAsync(
                new HttpRequest.Builder().setUri("http://127.0.0.1:" + port + "/").build(), CancellationTokens.None);

        // The underlying cause is unwrapped before its type is checked.
        Exception e = await(promise).getException().getSyncSrcException();
        assertTrue(e instanceof IOException);
    }

    @Test
    public void webSocketReachesRelayWithDefaultHeaders() throws Exception {
        RelayStandIn relay = new RelayStandIn(new byte[][]{{1}}, new byte[][]{{2}});
        relay.startAndWait();
        try {
            AsyncWebSocketConnection connection = AsyncWebSocketAdapter.create(builder.buildWebSocketFactory(),
                    new HttpRequest.Builder().setUri(relay.getUri()).build(), 5000);

            // get throws if connecting failed, so each step must succeed before the next one
            // starts.
            await(connection.connectAsync(CancellationTokens.None)).get();
            await(connection.disconnectAsync()).get();

            assertDefaultHeaders(relay.getHandshakeHeaders());
        } finally {
            relay.stop(1000);
        }
    }
}
