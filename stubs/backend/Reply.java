// A small replacement for the app's backend, which can't be had here: one HTTP reply (status
// code, content type, body, extra headers) and the JSON envelopes the app reads.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Reply {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final int code;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int code, String contentType, byte[] body) {
        this.code = code;
        this.contentType = contentType;
        this.body = body;
    }

    Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    static Reply json(int code, JsonElement json) {
        return new Reply(code, "application/json; charset=utf-8",
                GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int code, String text) {
        return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(String contentType, byte[] bytes) {
        return new Reply(200, contentType, bytes);
    }

    static Reply empty(int code) {
        return new Reply(code, null, new byte[0]);
    }

    /** {"status":1,"msg":"success","data":data}; a null data leaves the key out. */
    static Reply ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.addProperty("msg", "success");
        if (data != null) {
            o.add("data", data);
        }
        return json(200, o);
    }

    static Reply ok(String data) {
        return ok(new JsonPrimitive(data));
    }

    /**
     * A refusal the app reads in its fail path: HTTP 200 with {"status":0,"code":code,"msg":m,
     * "data":{"errorMessage":m}} (the login reads data.errorMessage).
     */
    static Reply fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("code", code);
        o.addProperty("msg", message);
        JsonObject data = new JsonObject();
        data.addProperty("errorMessage", message);
        o.add("data", data);
        return json(200, o);
    }
}
