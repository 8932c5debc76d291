package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.mc.nfc.AsyncClientServerDataConnection;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

/**
 * Relays data between a backend, reached through a WebSocket, and a tag.
 */
public interface DataConnectionRelay {

    int getProtocolVersion();

    /**
     * @param timeout The connect timeout of the WebSocket in milliseconds, or null for none.
     * @return A promise resolving with the result the backend sent at the end.
     */
    Promise<String> relayAsync(
            HttpRequestInterceptor interceptor,
            AsyncClientServerDataConnection serverDataConnection, String endpointUrl,
            Integer timeout, Action1<Float, RuntimeException> progressAction, CancellationToken ct);
}
