package net.dalsalix.mc.model.relay;

import com.google.gson.JsonElement;

/**
 * The last frame of a relay: the backend's outcome of the operation.
 */
public class WebSocketResultFrame extends WebSocketRequestFrame {

    private String resultCode;
    private String resultType;
    private JsonElement result;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultType() {
        return resultType;
    }

    public JsonElement getResult() {
        return result;
    }
}
