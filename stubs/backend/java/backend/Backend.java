/*
 * Stand-in for the app's REST backend (the server behind api.ApiClient's base URL), which cannot
 * be had. A small working replacement on the JDK's HTTP server: it keeps users, tokens, wallets,
 * payments, validations and the rest in memory, reads its catalogue (merchants, schools, bundles,
 * meters, regions, ...) from a data file, and computes every answer from that state and the
 * request, in the JSON shapes the app's callers read.
 *
 * Paths are relative to the server root; a trailing '/' is ignored, and a route ending in "/*"
 * takes one more path segment (an id, a network name) as Request.tail.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class Backend {

    /** One route's work: returns a JSONObject/JSONArray (status 200) or a Reply. */
    interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** A parsed request: the path segment a "/*" route took, the query, the JSON body, the caller (null on an open route without token). */
    static final class Request {
        final String tail;
        final Map<String, String> query;
        final JSONObject body;
        final Store.Account user;

        Request(String tail, Map<String, String> query, JSONObject body, Store.Account user) {
            this.tail = tail;
            this.query = query;
            this.body = body;
            this.user = user;
        }

        /** A body field as trimmed text, "" when absent. */
        String text(String key) {
            return Store.text(body, key);
        }

        String required(String key) throws JSONException {
            String value = text(key);
            if (value.isEmpty()) {
                throw new Refusal(400, json(key, new JSONArray().put("This field is required.")));
            }
            return value;
        }

        /** A body field holding a whole, positive number of UGX. */
        long amount(String key) throws JSONException {
            String value = required(key);
            if (!value.matches("\\d{1,12}") || Long.parseLong(value) == 0) {
                throw new Refusal(400, json(key, new JSONArray().put("A valid positive whole amount is required.")));
            }
            return Long.parseLong(value);
        }
    }

    /** A status and a JSON body. */
    static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Thrown by a handler or helper to answer at once with an error status and body. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body;

        Refusal(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    private static final Map<String, Handler> routes = new HashMap<>();
    private static final Set<String> open = new HashSet<>();
    private static HttpServer server;

    private Backend() {
    }

    /**
     * Starts the backend on the port, once per class loader. When the port is already bound
     * (started by another class loader or process) it is taken as running. All threads are daemons.
     */
    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        try {
            Store.load(System.getProperty("backend.catalogue", "stubs/backend/catalogue.json"));
            Users.register();
            Payments.register();
            Bills.register();
            Scan.register();
            Business.register();
            Legacy.register();
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            created.createContext("/", Backend::serve);
            created.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "backend-worker");
                thread.setDaemon(true);
                return thread;
            }));
            // The server's dispatcher thread inherits the daemon flag of the thread starting it.
            Thread starter = new Thread(created::start, "backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = created;
        } catch (BindException alreadyRunning) {
            // another class loader or process serves this port
        } catch (IOException | JSONException | InterruptedException e) {
            throw new IllegalStateException("backend could not start on port " + port, e);
        }
    }

    /** Runs the backend on args[0] (default 8765) until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        if (server == null) {
            System.out.println("backend: port " + port + " is already in use; another backend serves it");
            return;
        }
        System.out.println("backend: listening on http://localhost:" + port + "/");
        Thread.currentThread().join();
    }

    /** A route that needs a valid token. */
    static void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** A route open to callers without a token (sign-up, login, PIN reset, lookups). */
    static void open(String method, String path, Handler handler) {
        route(method, path, handler);
        open.add(method + " " + path);
    }

    /** Builds a JSONObject from key, value pairs. */
    static JSONObject json(Object... keysAndValues) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    static Refusal refuse(int status, Object... keysAndValues) throws JSONException {
        return new Refusal(status, json(keysAndValues));
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Refusal refusal) {
            reply = new Reply(refusal.status, refusal.body);
        } catch (JSONException e) {
            reply = new Reply(400, "{\"detail\": " + JSONObject.quote("JSON parse error - " + e.getMessage()) + "}");
        } catch (Exception e) {
            reply = new Reply(500, "{\"detail\": " + JSONObject.quote("Server error: " + e) + "}");
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String wild = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) + "/*" : path;
        String tail = null;
        String key = method + " " + path;
        if (!routes.containsKey(key)) {
            tail = path.substring(path.lastIndexOf('/') + 1);
            key = method + " " + wild;
        }
        Handler handler = routes.get(key);
        if (handler == null) {
            boolean otherMethod = false;
            for (String other : new String[]{"GET", "POST"}) {
                otherMethod |= routes.containsKey(other + " " + path) || routes.containsKey(other + " " + wild);
            }
            throw otherMethod ? refuse(405, "detail", "Method \"" + method + "\" not allowed.")
                    : refuse(404, "detail", "Not found.");
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String text = read(exchange.getRequestBody()).trim();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        synchronized (Store.class) {
            Store.Account user = caller(exchange.getRequestHeaders().getFirst("Authorization"), !open.contains(key));
            Object answer = handler.handle(new Request(tail, query, body, user));
            Reply reply = answer instanceof Reply ? (Reply) answer : new Reply(200, answer);
            String search = query.get("search");
            if (reply.body instanceof JSONArray && search != null && !search.trim().isEmpty()) {
                reply = new Reply(reply.status, matching((JSONArray) reply.body, search.trim().toLowerCase()));
            }
            return reply;
        }
    }

    /** The account behind "Authorization: Token <key>"; on a protected route a missing or unknown token is refused with 401. */
    private static Store.Account caller(String authorization, boolean required) throws JSONException {
        String token = authorization != null && authorization.startsWith("Token ") ? authorization.substring(6).trim() : "";
        Store.Account user = Store.tokens.get(token);
        if (user == null && required) {
            throw refuse(401, "detail", token.isEmpty() ? "Authentication credentials were not provided." : "Invalid token.");
        }
        return user;
    }

    /** The rows of a list with any value containing the search text, case-insensitively. */
    private static JSONArray matching(JSONArray rows, String search) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                if (row.optString(keys.next()).toLowerCase().contains(search)) {
                    found.put(row);
                    break;
                }
            }
        }
        return found;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
