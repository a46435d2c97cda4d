// A small replacement for the app's backend, which can't be had here: one HTTP request as the
// server's handlers see it (method, path, query, headers, body).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {
    final String method;
    final String path;
    final String rawQuery;
    final Map<String, String> query;
    final byte[] body;
    private final HttpExchange exchange;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        URI uri = exchange.getRequestURI();
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        this.rawQuery = uri.getRawQuery();
        this.query = parseForm(rawQuery);
        try (InputStream in = exchange.getRequestBody()) {
            this.body = in.readAllBytes();
        }
    }

    /** First value of a header, or null. Header names are not case sensitive. */
    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body as JSON: an empty body or the text "null" gives JsonNull; text that is not JSON
     * throws BadRequest.
     */
    JsonElement json() {
        String text = bodyText().trim();
        if (text.isEmpty()) {
            return JsonNull.INSTANCE;
        }
        try {
            return JsonParser.parseString(text);
        } catch (JsonParseException e) {
            throw new BadRequest("body is not JSON");
        }
    }

    /**
     * The body as a JSON object; null, empty or non-object bodies give an empty object. A form
     * body (application/x-www-form-urlencoded) gives its fields.
     */
    JsonObject jsonObject() {
        String type = header("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            JsonObject form = new JsonObject();
            parseForm(bodyText()).forEach(form::addProperty);
            return form;
        }
        JsonElement element = json();
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * The caller's address: the first entry of X-Forwarded-For when given, otherwise the
     * connection's remote address.
     */
    String clientAddress() {
        String forwarded = header("X-Forwarded-For");
        if (forwarded != null && !forwarded.isBlank()) {
            return forwarded.split(",")[0].trim();
        }
        InetSocketAddress remote = exchange.getRemoteAddress();
        return remote.getAddress().getHostAddress();
    }

    /** http://host:port of this server as the client addressed it. */
    String base(String fallback) {
        String host = header("Host");
        return host == null || host.isBlank() ? fallback : "http://" + host;
    }

    /** The session token: the "token" header, else a "token" query field. */
    String token() {
        String token = header("token");
        if (token == null || token.isBlank()) {
            token = query.get("token");
        }
        return token == null ? "" : token.trim();
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A request the server refuses with Reply.fail(code, message) (code 400 unless given). */
    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        BadRequest(String message) {
            this(400, message);
        }

        BadRequest(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
