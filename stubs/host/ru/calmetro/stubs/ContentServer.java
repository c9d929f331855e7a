/*
 * Stand-in for the app's content server, which can't be had here: a JDK HTTP server on
 * 127.0.0.1 that answers every call the app makes from its data file (stubs/host/server/data.json)
 * and serves the media files that data names (stubs/host/server/media/). Answers are computed:
 * lists are filtered by museum and by "changed", codes are looked up, passwords are checked by
 * their hash (an unknown login registers; credentials are taken only from a POST body), and scan
 * statistics are kept. Shop calls answer unpaid unless a test marks a promo code valid; a valid
 * code adds its museum to what the account owns. A test may make paths fail with status 500.
 * start() points the app at it through the "calmetro.server" property.
 */
package ru.calmetro.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ContentServer {

    private static final File DIR = new File("stubs/host/server");
    private static ContentServer running;

    private final HttpServer server;
    private final String base;
    private final JsonObject data;
    private final Map<String, String> validPromoCodes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> anonymous = new HashMap<>();
    private volatile CountDownLatch mediaGate = new CountDownLatch(0);
    private volatile List<String> failing = List.of();
    private final AtomicInteger mediaInFlight = new AtomicInteger();
    private volatile long lastMedia;
    private final List<JsonObject> scans = Collections.synchronizedList(new ArrayList<JsonObject>());

    private ContentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("{server}", base)).getAsJsonObject();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Starts the server once and points the app's ServerClient at it.
     */
    public static synchronized ContentServer start() throws IOException {
        if (running == null) {
            running = new ContentServer();
            System.setProperty("calmetro.server", running.base);
        }
        return running;
    }

    /**
     * A test's own call: from now on the promo code unlocks the museum.
     */
    public void makePromoCodeValid(String code, String museumId) {
        validPromoCodes.put(code, museumId);
    }

    /**
     * A test's own call: media requests wait while held, so a download stays running.
     */
    public void holdMedia(boolean hold) {
        if (hold) {
            mediaGate = new CountDownLatch(1);
        } else {
            mediaGate.countDown();
        }
    }

    /**
     * A test's own call: the paths answer 500 from now on, until the next call.
     */
    public void fail(String... paths) {
        failing = List.of(paths);
    }

    /**
     * Whether no media was asked for in the last given milliseconds: the app's downloads have settled.
     */
    public boolean mediaIdle(long millis) {
        return mediaInFlight.get() == 0 && System.currentTimeMillis() - lastMedia > millis;
    }

    public List<JsonObject> getScans() {
        return scans;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (failing.contains(path)) {
            send(exchange, 500, new byte[0]);
            return;
        }
        if (path.equalsIgnoreCase("/v3/auth/user/json") && !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, new byte[0]);
            return;
        }
        try {
            if (path.startsWith("/media/")) {
                mediaInFlight.incrementAndGet();
                try {
                    mediaGate.await(60, TimeUnit.SECONDS);
                    File file = new File(DIR, "media/" + new File(path).getName());
                    if (!file.isFile()) {
                        send(exchange, 404, new byte[0]);
                    } else {
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                    }
                } finally {
                    lastMedia = System.currentTimeMillis();
                    mediaInFlight.decrementAndGet();
                }
                return;
            }
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                InputStream body = exchange.getRequestBody();
                params.putAll(parse(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
            }
            JsonObject answer = answer(path.toLowerCase(), params);
            if (answer == null) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | InterruptedException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    private synchronized JsonObject answer(String path, Map<String, String> params) {
        JsonObject universe = data.getAsJsonObject("universe");
        String museumId = params.get("museum_id");
        long changed = params.containsKey("changed") ? Long.parseLong(params.get("changed")) : 0;
        switch (path) {
            case "/v3/auth/getinstallid/json": {
                JsonObject id = new JsonObject();
                id.addProperty("install_id", UUID.randomUUID().toString());
                return ok(id);
            }
            case "/v3/universe/getlanglist/json":
                return ok(universe.get("lang_list"));
            case "/v3/universe/getcountrieslist/json":
                return ok(universe.get("countries_list"));
            case "/v3/updates/getuniverseupdates/json": {
                JsonObject updates = universe.deepCopy();
                updates.add("museums_list", select(universe.getAsJsonArray("museums_list"), "museum_id", null, changed));
                return ok(updates);
            }
            case "/v3/exhibit/roombymuseum/json":
                return ok(select(data.getAsJsonArray("rooms"), "museum_id", museumId, changed));
            case "/v3/exhibit/listbymuseum/json":
                return ok(select(data.getAsJsonArray("exhibits"), "museum_id", museumId, changed));
            case "/v3/objects/listbymuseum/json":
                return ok(select(data.getAsJsonArray("objects"), "museum_id", museumId, changed));
            case "/v3/exhibit/getbyqrcode/json":
                return ok(find("qr_code_text", params.get("qr_code_text"), null));
            case "/v3/exhibit/getbyaudioguid/json":
                return ok(find("audioguid", params.get("audioguid"), museumId));
            case "/v3/smartbox/getmuseumid/json": {
                JsonObject museum = new JsonObject();
                museum.add("museum_id", data.get("smartbox_museum_id"));
                return ok(museum);
            }
            case "/v3/auth/user/json": {
                // An unknown login registers with the hash it was sent; a known one must match it.
                JsonObject user = user("login", params.get("login"));
                if (user == null) {
                    user = account("AUTH-" + UUID.randomUUID());
                    user.addProperty("login", params.get("login"));
                    user.addProperty("pass_hash", params.get("pass_hash"));
                    data.getAsJsonArray("users").add(user);
                } else if (!user.get("pass_hash").getAsString().equals(params.get("pass_hash"))) {
                    return status("100", JsonNull.INSTANCE);
                }
                return ok(userInfo(user));
            }
            case "/v3/auth/reminder/json":
                return user("login", params.get("login")) == null ? status("100", JsonNull.INSTANCE) : ok(new Gson().toJsonTree(1));
            case "/v3/shop/promocode/json": {
                String museum = validPromoCodes.get(params.get("promocode"));
                if (museum == null) {
                    return status("105", JsonNull.INSTANCE);
                }
                // The museum joins what the user, or the anonymous id, unlocked before.
                JsonObject user = user("auth_code", params.get("auth_code"));
                if (user == null) {
                    user = anonymous.computeIfAbsent(String.valueOf(params.get("auth_anonim")), id -> account(null));
                }
                if (!user.getAsJsonArray("museums").contains(new JsonPrimitive(museum))) {
                    user.getAsJsonArray("museums").add(museum);
                }
                return ok(userInfo(user));
            }
            case "/v3/shop/buyitem/json":
                return status("105", JsonNull.INSTANCE);
            case "/v3/stats/scans/json":
                scans.add(JsonParser.parseString(params.get("json")).getAsJsonObject());
                return ok(new Gson().toJsonTree("true"));
            default:
                return null;
        }
    }

    /**
     * The items of the museum (any museum for null) changed after the given time.
     */
    private static JsonArray select(JsonArray items, String museumKey, String museumId, long changedAfter) {
        JsonArray result = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            boolean inMuseum = museumId == null || museumId.equals(item.get(museumKey).getAsString());
            boolean changed = !item.has("changed") || Long.parseLong(item.get("changed").getAsString()) > changedAfter;
            if (inMuseum && changed) {
                result.add(item);
            }
        }
        return result;
    }

    private JsonElement find(String key, String value, String museumId) {
        for (String list : new String[]{"exhibits", "rooms"}) {
            for (JsonElement element : select(data.getAsJsonArray(list), "museum_id", museumId, 0)) {
                JsonObject item = element.getAsJsonObject();
                if (item.has(key) && item.get(key).getAsString().equals(value)) {
                    return item;
                }
            }
        }
        return JsonNull.INSTANCE;
    }

    private JsonObject user(String key, String value) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (element.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(String.valueOf(value))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * An account that owns nothing yet; an anonymous one has no auth code.
     */
    private static JsonObject account(String authCode) {
        JsonObject account = new JsonObject();
        account.addProperty("auth_code", authCode);
        account.add("exhibits", new JsonArray());
        account.add("museums", new JsonArray());
        account.addProperty("balance", 0);
        return account;
    }

    private static JsonObject userInfo(JsonObject user) {
        JsonObject info = new JsonObject();
        info.add("auth_code", user.get("auth_code"));
        info.add("exhibits", user.getAsJsonArray("exhibits").deepCopy());
        info.add("museums", user.getAsJsonArray("museums").deepCopy());
        info.add("balance", user.get("balance"));
        return info;
    }

    private static JsonObject ok(JsonElement data) {
        return status("1", data);
    }

    private static JsonObject status(String code, JsonElement data) {
        JsonObject response = new JsonObject();
        response.addProperty("status_code", code);
        response.add("data", data);
        return response;
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
