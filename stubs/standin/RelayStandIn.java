// Stand-in for the backend's relay: a loopback WebSocket endpoint that drives a lock through the
// phone. Per connection it sends one connection sequence of data frames (the first carries K0,
// each later one is encrypted with the first 16 bytes of the previous frame's expected digest
// SHA-256(encrypted || plain || response)), asks for the digest tail of each response, starts a
// new sequence after an unexpected response, and ends with a result frame.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RelayStandIn extends WebSocketServer {

    /** Length of the response digest tail the stand-in asks the phone to check. */
    private static final int DIGEST_TAIL = 16;

    private final byte[][] requests;
    private final byte[][] expectedResponses;
    private final byte[] k0 = new byte[16];
    private final CountDownLatch started = new CountDownLatch(1);

    private String resultCode = "Ok";
    private String resultType = "String";
    private JsonElement result = new JsonPrimitive("done");

    private final Map<String, String> handshakeHeaders = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());

    private int connSeq;
    private int step;
    private byte[] key;
    private byte[] expectedDigest;

    /**
     * @param requests The commands the lock is sent, in order, in every sequence.
     * @param expectedResponses The lock's answer expected to each command.
     */
    public RelayStandIn(byte[][] requests, byte[][] expectedResponses) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.requests = requests;
        this.expectedResponses = expectedResponses;
        for (int i = 0; i < k0.length; i++) {
            k0[i] = (byte) (0x40 + i);
        }
    }

    /** Starts the server and waits until it listens. */
    public void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Relay stand-in did not start.");
        }
    }

    public String getUri() {
        return "ws://127.0.0.1:" + getPort() + "/relay";
    }

    /** The result frame sent after a sequence succeeded; by default Ok with the string "done". */
    public void setResult(String resultCode, String resultType, JsonElement result) {
        this.resultCode = resultCode;
        this.resultType = resultType;
        this.result = result;
    }

    /** The headers of the last opening handshake. */
    public Map<String, String> getHandshakeHeaders() {
        return handshakeHeaders;
    }

    /** Each response frame received, as "connSeq:state". */
    public List<String> getAnswers() {
        return answers;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        handshakeHeaders.clear();
        for (Iterator<String> it = handshake.iterateHttpFields(); it.hasNext(); ) {
            String name = it.next();
            handshakeHeaders.put(name, handshake.getFieldValue(name));
        }
        connSeq = 0;
        startSequence(conn);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
        String state = frame.get("state").getAsString();
        answers.add(frame.get("connSeq").getAsInt() + ":" + state);
        switch (state) {
            case "Ok":
                byte[] data = Base64.getDecoder().decode(frame.get("data").getAsString());
                if (!Arrays.equals(data, expectedResponses[step])) {
                    startSequence(conn);
                } else if (++step < requests.length) {
                    key = Arrays.copyOf(expectedDigest, 16);
                    sendDataFrame(conn);
                } else {
                    sendResultFrame(conn);
                }
                break;
            case "UnexpectedResponse":
                startSequence(conn);
                break;
            default:
                // PermError: the phone gives up; nothing more to send.
                break;
        }
    }

    private void startSequence(WebSocket conn) {
        connSeq++;
        step = 0;
        key = k0;
        sendDataFrame(conn);
    }

    private void sendDataFrame(WebSocket conn) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            byte[] encrypted = cipher.doFinal(requests[step]);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(encrypted);
            sha256.update(requests[step]);
            expectedDigest = sha256.digest(expectedResponses[step]);

            JsonObject frame = new JsonObject();
            frame.addProperty("writeState", "Writing");
            frame.addProperty("progress", (step + 1f) / (requests.length + 1f));
            frame.addProperty("connSeq", connSeq);
            frame.addProperty("data", Base64.getEncoder().encodeToString(encrypted));
            if (step == 0) {
                frame.addProperty("k0", Base64.getEncoder().encodeToString(k0));
            }
            frame.addProperty("responseDigest", Base64.getEncoder().encodeToString(
                    Arrays.copyOfRange(expectedDigest, expectedDigest.length - DIGEST_TAIL, expectedDigest.length)));
            conn.send(frame.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendResultFrame(WebSocket conn) {
        JsonObject frame = new JsonObject();
        frame.addProperty("writeState", "Done");
        frame.addProperty("progress", 1f);
        frame.addProperty("resultCode", resultCode);
        frame.addProperty("resultType", resultType);
        frame.add("result", result);
        conn.send(frame.toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
