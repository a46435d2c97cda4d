// A small replacement for the app's backend, which can't be had here: an HTTP server (plain JDK
// com.sun.net.httpserver) on a free loopback port that answers each path the app calls, computed
// from the request, what earlier requests stored and the data file it ships (backend-data.json).
// Point the app at it with the system property "shiji.backend" (see NetUtils.route).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Backend {
    /** The app's setting (read by NetUtils.route): the server every request goes to. */
    public static final String PROPERTY = "shiji.backend";

    private final HttpServer server;
    private final ExecutorService pool;
    private final String url;
    final Data data;
    final Handlers handlers;

    // State the handlers keep; every access holds the Backend's lock.
    final Map<String, User> usersByMobile = new LinkedHashMap<>();
    final Map<Long, User> usersById = new LinkedHashMap<>();
    final Map<String, Long> tokens = new LinkedHashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final Map<String, StoredFile> cosObjects = new LinkedHashMap<>();
    final Map<String, Long> cosSessions = new LinkedHashMap<>();
    final List<LogGroup> logGroups = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    final Map<String, Integer> hits = new LinkedHashMap<>();
    long nextUserId = 100001;
    long nextWear = 1;
    long nextFile = 1;

    private Backend(Data data) throws IOException {
        this.data = data;
        this.handlers = new Handlers(this);
        for (JsonElement e : data.array("orders")) {
            JsonObject o = e.getAsJsonObject();
            Order order = new Order(o.get("orderNo").getAsString(), Data.text(o, "mobile", ""),
                    (int) Data.number(o, "state", 0), (int) Data.number(o, "paidAfterReports", 0));
            orders.put(order.orderNo, order);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server on 127.0.0.1 and a free port with the shipped data file. */
    public static Backend start() {
        return start(Data.load());
    }

    /** Starts a server with another data file (same shape as backend-data.json). */
    public static Backend start(Path dataFile) {
        return start(Data.load(dataFile));
    }

    private static Backend start(Data data) {
        try {
            return new Backend(data);
        } catch (IOException e) {
            throw new IllegalStateException("backend could not bind a loopback port", e);
        }
    }

    /** http://127.0.0.1:PORT */
    public String url() {
        return url;
    }

    /** Sets the app's setting ("shiji.backend") to this server; stop() clears it again. */
    public Backend routeApp() {
        System.setProperty(PROPERTY, url);
        return this;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        if (url.equals(System.getProperty(PROPERTY))) {
            System.clearProperty(PROPERTY);
        }
    }

    /** Starts the server and prints its URL; an optional argument names another data file. */
    public static void main(String[] args) throws InterruptedException {
        Backend backend = args.length > 0 ? start(Path.of(args[0])) : start();
        System.out.println(backend.url());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- what a test reads back ----

    /** Log groups the SLS client posted, in arrival order. */
    public synchronized List<LogGroup> logGroups() {
        return new ArrayList<>(logGroups);
    }

    /** Stored posts (drafts and published), in creation order. */
    public synchronized List<Post> posts() {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) {
            out.add(p.copy());
        }
        return out;
    }

    public synchronized Post post(String wearNo) {
        Post p = posts.get(wearNo);
        return p == null ? null : p.copy();
    }

    /** Files uploaded through /imapptoc/center/upload/file/imappImgSearch, in arrival order. */
    public synchronized List<StoredFile> uploads() {
        return new ArrayList<>(files.values());
    }

    /** Objects PUT to /cos/<key>, in arrival order. */
    public synchronized List<StoredFile> cosObjects() {
        return new ArrayList<>(cosObjects.values());
    }

    /** Users created by the login, in creation order. */
    public synchronized List<User> users() {
        List<User> out = new ArrayList<>();
        for (User u : usersById.values()) {
            out.add(u.copy());
        }
        return out;
    }

    /** Logs the mobile in as the login path does and returns the new session token. */
    public synchronized String login(String mobile) {
        return handlers.loginUser(mobile, "86").token();
    }

    /** How many requests reached a path (without the query), e.g. "/imapptoc/user/info". */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /**
     * What reached a path, in order: each entry holds "method", "query" (object), "token" and
     * "body" (the JSON sent, or its text when it is not JSON; absent for an empty body).
     */
    public synchronized List<JsonObject> received(String path) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : received.getOrDefault(path, Collections.emptyList())) {
            out.add(o.deepCopy());
        }
        return out;
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                note(request);
                reply = handlers.handle(request);
            }
        } catch (Request.BadRequest e) {
            reply = Reply.fail(e.code, e.getMessage());
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("status", 0);
            o.addProperty("msg", "server error: " + e);
            reply = Reply.json(500, o);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
            if (head || reply.body.length == 0) {
                if (head) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
                }
                exchange.sendResponseHeaders(reply.code, -1);
            } else {
                exchange.sendResponseHeaders(reply.code, reply.body.length);
                out.write(reply.body);
            }
        }
    }

    private void note(Request r) {
        hits.merge(r.path, 1, Integer::sum);
        JsonObject entry = new JsonObject();
        entry.addProperty("method", r.method);
        JsonObject query = new JsonObject();
        r.query.forEach(query::addProperty);
        entry.add("query", query);
        entry.addProperty("token", r.token());
        if (r.body.length > 0) {
            String type = r.header("Content-Type");
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                entry.add("body", r.jsonObject());
            } else if (type == null || !type.toLowerCase().startsWith("multipart/")) {
                try {
                    entry.add("body", r.json());
                } catch (Request.BadRequest e) {
                    entry.addProperty("body", r.bodyText());
                }
            }
        }
        received.computeIfAbsent(r.path, k -> new ArrayList<>()).add(entry);
    }

    // ---- what the server stores ----

    /** A user made by the login. */
    public static final class User {
        public final long userId;
        public final String mobile;
        public final String countryCode;
        String regionCode;

        User(long userId, String mobile, String countryCode) {
            this.userId = userId;
            this.mobile = mobile;
            this.countryCode = countryCode;
        }

        User copy() {
            User u = new User(userId, mobile, countryCode);
            u.regionCode = regionCode;
            return u;
        }
    }

    /** A community post ("wear"): a draft until published. */
    public static final class Post {
        public final String wearNo;
        public final long userId;
        String title = "";
        String content = "";
        JsonArray imageLabelInfo = new JsonArray();
        List<String> spuIds = new ArrayList<>();
        int wearSource;
        JsonElement expandJson;
        boolean published;
        String operateType = "";
        long updatedAt;

        Post(String wearNo, long userId) {
            this.wearNo = wearNo;
            this.userId = userId;
        }

        public String content() {
            return content;
        }

        public boolean published() {
            return published;
        }

        public String operateType() {
            return operateType;
        }

        public List<String> spuIds() {
            return new ArrayList<>(spuIds);
        }

        public int wearSource() {
            return wearSource;
        }

        /** The images as posted: [{imgUrl, oriPath, tag[...], width, height}]. */
        public JsonArray imageLabelInfo() {
            return imageLabelInfo.deepCopy();
        }

        Post copy() {
            Post p = new Post(wearNo, userId);
            p.title = title;
            p.content = content;
            p.imageLabelInfo = imageLabelInfo.deepCopy();
            p.spuIds = new ArrayList<>(spuIds);
            p.wearSource = wearSource;
            p.expandJson = expandJson == null ? null : expandJson.deepCopy();
            p.published = published;
            p.operateType = operateType;
            p.updatedAt = updatedAt;
            return p;
        }
    }

    /** A stored file: an upload (served at /files/...) or a COS object (served at /cos/...). */
    public record StoredFile(String id, String name, String contentType, byte[] bytes, String url) {
    }

    /** One log group the SLS client posted. */
    public record LogGroup(String logstore, String topic, List<Map<String, String>> logs) {
    }

    /** An order the report path answers; state 1 paid, -1 closed, 0 pending. */
    static final class Order {
        final String orderNo;
        final String mobile;
        final int state;
        final int paidAfterReports;
        int reports;

        Order(String orderNo, String mobile, int state, int paidAfterReports) {
            this.orderNo = orderNo;
            this.mobile = mobile;
            this.state = state;
            this.paidAfterReports = paidAfterReports;
        }

        /** The state now: a pending order with paidAfterReports turns paid after that many reports. */
        int state() {
            return paidAfterReports > 0 && reports >= paidAfterReports ? 1 : state;
        }
    }
}
