/*
 * Holds one shared Gson set up with custom adapters for dates and byte arrays, plus a deserializer
 * that picks the concrete relay frame type. The static helpers serialize and parse through that
 * instance.
 */
package net.dalsalix.mc.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import net.dalsalix.mc.utils.Base64;

/**
 * The one Gson set-up for storage and the backend: dates as ISO 8601 in UTC with milliseconds,
 * byte arrays as standard Base64.
 */
public class GsonUtils {

    /**
     * nullSafe maps JSON null to a null field and back, so the adapters below never see null.
     * registerTypeAdapter binds the exact type only, so context.deserialize on a subclass goes
     * through Gson's reflection and does not loop back. A resultCode key counts even when its
     * value is null, and a frame that is not a JSON object throws from getAsJsonObject.
     */
    private static final Gson INSTANCE = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateAdapter().nullSafe())
            .registerTypeAdapter(byte[].class, new BytesAdapter().nullSafe())
            // A relay frame is a result frame if it has a result code, else a data frame.
            .registerTypeAdapter(WebSocketRequestFrame.class, (JsonDeserializer<WebSocketRequestFrame>) (json, type, context) ->
                    context.deserialize(json, json.getAsJsonObject().has("resultCode")
                            ? WebSocketResultFrame.class : WebSocketDataRequestFrame.class))
            .create();

    public static Gson getInstance() {
        return INSTANCE;
    }

    public static String toJson(Object value) {
        return INSTANCE.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return INSTANCE.fromJson(json, type);
    }

    private static class DateAdapter extends TypeAdapter<Date> {
        /**
         * The Z is a quoted literal, not a zone pattern, so the UTC zone set below is what makes
         * the written times UTC.
         */
        private static SimpleDateFormat format() {
            // SimpleDateFormat is not thread-safe, so each call gets its own.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            out.value(format().format(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            String text = in.nextString();
            try {
                return format().parse(text);
            } catch (ParseException e) {
                // The parse failure is rethrown as IOException, the checked exception
                // TypeAdapter.read may throw, with the bad text in the message.
                throw new IOException("Not an ISO 8601 UTC date: " + text, e);
            }
        }
    }

    private static class BytesAdapter extends TypeAdapter<byte[]> {
        @Override
        public void write(JsonWriter out, byte[] value) throws IOException {
            out.value(Base64.encodeToString(value));
        }

        @Override
        public byte[] read(JsonReader in) throws IOException {
            return Base64.decode(in.nextString());
        }
    }
}
