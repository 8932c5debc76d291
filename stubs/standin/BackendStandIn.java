// Stand-in for the backend (sign-in and key server): a loopback com.sun.net.httpserver on a free
// port, started by the tests and the example. It exchanges the id tokens it accepts for a user id
// and an access token, refuses other id tokens, and refuses access tokens it did not issue.
// Further endpoints are registered with handle(...).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStandIn {

    public static final String API = "/api/v1";

    private static final Gson gson = new Gson();

    /** id token -> the user it signs in: [userId, identifier]. */
    private final Map<String, String[]> acceptedIdTokens = new ConcurrentHashMap<>();
    /** access token -> user id. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final KeyBackendEndpoints keyEndpoints;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        handle(API + "/auth/login", this::login);
        keyEndpoints = new KeyBackendEndpoints(this);
    }

    /** The key, notification and firmware endpoints. */
    public KeyBackendEndpoints keys() {
        return keyEndpoints;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String getBaseUri() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Registers an endpoint; a handler that throws answers 500. */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, error("InternalError", e.toString()));
            } finally {
                exchange.close();
            }
        });
    }

    /** Lets the id token sign in as the given user. */
    public void acceptIdToken(String idToken, String userId, String identifier) {
        acceptedIdTokens.put(idToken, new String[]{userId, identifier});
    }

    /** Issues a new access token for the user, as a sign-in at the identity provider would. */
    public String issueAccessToken(String userId) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, userId);
        return token;
    }

    /** The user id the request's bearer token was issued to, or null when it is missing or unknown. */
    public String authenticatedUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        return accessTokens.get(header.substring("Bearer ".length()));
    }

    private static <T> T readJson(HttpExchange exchange, Class<T> type) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
        }
    }

    public static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An error body as the SDK reads it: {"errorCode", "message"}. */
    public static JsonObject error(String errorCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", errorCode);
        o.addProperty("message", message);
        return o;
    }

    /** POST {"idToken", "tenantId"} -> {"userId", "identifier", "mobileId", "accessToken"}, or 401. */
    private void login(HttpExchange exchange) throws IOException {
        String[] user = acceptedIdTokens.get(readJson(exchange, JsonObject.class).get("idToken").getAsString());
        if (user == null) {
            send(exchange, 401, error("Unauthorized", "id token refused"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("userId", user[0]);
        answer.addProperty("identifier", user[1]);
        answer.addProperty("mobileId", UUID.randomUUID().toString());
        answer.addProperty("accessToken", issueAccessToken(user[0]));
        send(exchange, 200, answer);
    }
}
