// A small replacement for the app's backend, which can't be had here: the data file it ships
// (products, lists, banner, latest app version, H5 bundle, config values, regions, orders).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Data {
    /** The file name, looked up next to the sources (stubs/backend/) or on the classpath. */
    static final String FILE_NAME = "backend-data.json";
    /** System property naming another data file. */
    static final String PROPERTY = "shiji.backend.data";

    final JsonObject root;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();

    Data(JsonObject root) {
        this.root = root;
        for (JsonElement p : array("products")) {
            JsonObject product = p.getAsJsonObject();
            products.put(product.get("spuId").getAsString(), product);
        }
    }

    /**
     * Loads the shipped data: the file named by -Dshiji.backend.data, else backend/backend-data.json
     * on the classpath, else stubs/backend/backend-data.json under the working directory or one of
     * its parents, else next to the compiled classes' project.
     */
    static Data load() {
        String named = System.getProperty(PROPERTY);
        if (named != null && !named.isBlank()) {
            return load(Paths.get(named));
        }
        try (InputStream in = Data.class.getResourceAsStream("/backend/" + FILE_NAME)) {
            if (in != null) {
                return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Path> roots = new ArrayList<>();
        roots.add(Paths.get(System.getProperty("user.dir")).toAbsolutePath());
        try {
            roots.add(Paths.get(Data.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException ignored) {
            // no code source: only the working directory is searched
        }
        for (Path start : roots) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                Path candidate = dir.resolve("stubs").resolve("backend").resolve(FILE_NAME);
                if (Files.isRegularFile(candidate)) {
                    return load(candidate);
                }
            }
        }
        throw new IllegalStateException("backend data file " + FILE_NAME + " not found; set -D" + PROPERTY);
    }

    static Data load(Path file) {
        try {
            return parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Data parse(String json) {
        return new Data(JsonParser.parseString(json).getAsJsonObject());
    }

    JsonObject object(String key) {
        JsonElement e = root.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    JsonArray array(String key) {
        JsonElement e = root.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    JsonObject config() {
        return object("config");
    }

    JsonObject app() {
        return object("app");
    }

    JsonObject product(String spuId) {
        return products.get(spuId);
    }

    /** The spuIds of a community list (browsed, added, purchased) that name known products. */
    List<String> list(String name) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : object("lists").has(name) ? object("lists").getAsJsonArray(name) : new JsonArray()) {
            if (products.containsKey(e.getAsString())) {
                ids.add(e.getAsString());
            }
        }
        return ids;
    }

    /** The first region whose CIDR holds the address, else defaultRegion. */
    JsonObject region(String address) {
        byte[] ip;
        try {
            ip = InetAddress.getByName(address).getAddress();
        } catch (UnknownHostException e) {
            return object("defaultRegion");
        }
        for (JsonElement e : array("regions")) {
            JsonObject region = e.getAsJsonObject();
            if (inCidr(ip, region.get("cidr").getAsString())) {
                return region;
            }
        }
        return object("defaultRegion");
    }

    private static boolean inCidr(byte[] ip, String cidr) {
        int slash = cidr.indexOf('/');
        byte[] net;
        try {
            net = InetAddress.getByName(slash < 0 ? cidr : cidr.substring(0, slash)).getAddress();
        } catch (UnknownHostException e) {
            return false;
        }
        if (net.length != ip.length) {
            return false;
        }
        int bits = slash < 0 ? net.length * 8 : Integer.parseInt(cidr.substring(slash + 1));
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((ip[i / 8] & mask) != (net[i / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    /** Text of a key, or the fallback when it is missing or null. */
    static String text(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long number(JsonObject o, String key, long fallback) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return fallback;
        }
        try {
            return e.getAsLong();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return false;
        }
        String s = e.getAsString();
        return s.equals("true") || s.equals("1");
    }
}
