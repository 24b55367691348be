/*
 * Stand-in for the tracking server, which can't be had here: a small working replacement.
 * - socket.io (netty-socketio), TLS on realtime-api.tracking.example:443 (127.0.0.1): the
 *   handshake's "token" must be one that sign-in issued; "watch order", "watch driver" and
 *   "watch way point" are acked, and watchers get "order update" and "location update" events.
 * - HTTP API (JDK HttpsServer), TLS on api.tracking.example:443 (127.0.0.2): customer sign-in and
 *   shared locations.
 * - Admin HTTP on localhost:8080, standing in for the dispatcher and the driver:
 *   POST /orders/{uuid}?status=&driver_uuid= and POST /drivers/{uuid}?lat=&lng=.
 * Every answer is computed from the seed data (stubs/seed.json) and the requests.
 */
package stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpResponse;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer {
    private static final String KEYSTORE = "stubs/tracking.p12";
    private static final String PASSWORD = "trackingpass";
    private static final String SESSION_COOKIE = "tracking_session";

    private final Map<String, JsonObject> merchants = new HashMap<>();
    public final List<JsonObject> customers = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> drivers = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> sharedLocations = new HashMap<>();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final Set<Channel> channels = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    private SocketIOServer realtime;
    private HttpsServer api;
    private HttpServer admin;

    /** What the stand-in saw of the last API request and of the last socket.io handshake. */
    public volatile String lastMethod, lastBody, lastHandshakeToken, lastHandshakeCookie;
    public volatile Map<String, List<String>> lastHeaders;

    public TrackingServer(String seedFile) throws IOException {
        JsonObject seed;
        try (FileReader reader = new FileReader(seedFile)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("merchants")) merchants.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("customers")) customers.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("orders")) orders.put(str(e, "uuid"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("drivers")) drivers.put(str(e, "uuid"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("shared_locations")) sharedLocations.put(str(e, "uuid"), e.getAsJsonObject());
    }

    public static void main(String[] args) throws Exception {
        new TrackingServer(args.length > 0 ? args[0] : "stubs/seed.json").start();
        System.out.println("socket.io  https://realtime-api.tracking.example:443 (127.0.0.1)");
        System.out.println("HTTP API   https://api.tracking.example:443 (127.0.0.2)");
        System.out.println("admin      http://localhost:8080 (POST /orders/{uuid}?status=&driver_uuid=, POST /drivers/{uuid}?lat=&lng=)");
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        startRealtime();
        startApi();
        admin = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        admin.createContext("/", exchange -> serve(exchange, this::adminAnswer));
        admin.start();
    }

    public void stop() {
        admin.stop(0);
        api.stop(0);
        realtime.stop();
    }

    /** How many socket.io clients watch the room ("order:uuid", "driver:uuid", "way point:id"). */
    public int watchers(String room) {
        return realtime.getRoomOperations(room).getClients().size();
    }

    /** Closes every socket.io connection under the client, as a network drop would. */
    public void dropConnections() {
        for (Channel channel : channels) {
            channel.close();
        }
    }

    // ---- socket.io ----

    private void startRealtime() throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(443);
        config.getSocketConfig().setReuseAddress(true);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword(PASSWORD);
        config.setKeyStore(new FileInputStream(KEYSTORE));
        config.setAuthorizationListener(data -> {
            lastHandshakeCookie = data.getHttpHeaders().get("Cookie");
            String token = data.getSingleUrlParam("token");
            lastHandshakeToken = token;
            boolean authorized = token == null || issuedTokens.contains(token);
            System.out.println("socket.io handshake, token " + token + (authorized ? ": accepted" : ": refused"));
            return authorized;
        });
        realtime = new SocketIOServer(config);
        realtime.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addAfter(HTTP_ENCODER, "session-cookie", new SessionCookieHandler());
            }
        });
        realtime.addEventListener("watch order", Map.class, watch("order_uuid", orders, "order"));
        realtime.addEventListener("watch driver", Map.class, watch("driver_uuid", drivers, "driver"));
        realtime.addEventListener("watch way point", Map.class, (client, data, ack) -> {
            Object id = data.get("way_point_id");
            boolean known = false;
            for (JsonObject share : sharedLocations.values()) {
                known |= id != null && String.valueOf(share.get("way_point_id")).equals(String.valueOf(((Number) id).longValue()));
            }
            answer(client, ack, "watch way point " + id, known, "way point:" + id);
        });
        realtime.start();
    }

    /** Sets a session cookie on each handshake answer, and keeps the channel for dropConnections(). */
    private class SessionCookieHandler extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            channels.add(ctx.channel());
            if (msg instanceof HttpResponse) {
                ((HttpResponse) msg).headers().add("Set-Cookie", SESSION_COOKIE + "=" + newToken());
            }
            super.write(ctx, msg, promise);
        }
    }

    @SuppressWarnings("rawtypes")
    private DataListener<Map> watch(String key, Map<String, JsonObject> known, String room) {
        return (client, data, ack) -> {
            Object uuid = data.get(key);
            boolean success = uuid != null && known.containsKey(uuid);
            if (success && "driver".equals(room) && data.get("share_uuid") != null) {
                success = sharedLocations.containsKey(data.get("share_uuid"));
            }
            answer(client, ack, "watch " + room + " " + uuid, success, room + ":" + uuid);
        };
    }

    private void answer(SocketIOClient client, AckRequest ack, String request, boolean success, String room) {
        if (success) {
            client.joinRoom(room);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", success);
        answer.put("message", success ? "watching " + room : "unknown " + room);
        System.out.println("socket.io " + request + ": " + answer.get("message"));
        if (ack.isAckRequested()) {
            ack.sendAckData(answer);
        }
    }

    // ---- HTTP ----

    private interface Answer {
        /** Returns the status and sets the body in out[0]. */
        int answer(String method, String path, Map<String, String> query, String body, HttpExchange exchange, JsonObject[] out);
    }

    private void startApi() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        api = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/", exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            serve(exchange, this::apiAnswer);
        });
        api.start();
    }

    private void serve(HttpExchange exchange, Answer answer) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JsonObject[] out = new JsonObject[1];
        int status;
        try {
            status = answer.answer(method, path, query, body, exchange, out);
        } catch (RuntimeException e) {
            status = 400;
            out[0] = error("bad request: " + e.getMessage());
        }
        System.out.println(method + " " + exchange.getRequestURI() + ": " + status);
        byte[] bytes = out[0] == null ? new byte[0] : out[0].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private int apiAnswer(String method, String path, Map<String, String> query, String body, HttpExchange exchange, JsonObject[] out) {
        lastMethod = method;
        lastBody = body;
        if ("POST".equals(method) && "/customers/sign_in".equals(path)) {
            out[0] = signIn(JsonParser.parseString(body).getAsJsonObject(), exchange.getRequestHeaders().getFirst("Authorization"));
            return 200;
        }
        if ("GET".equals(method) && path.startsWith("/shared_locations/")) {
            JsonObject share = sharedLocations.get(path.substring("/shared_locations/".length()));
            out[0] = share == null ? error("unknown shared location") : sharedLocation(share);
            return share == null ? 404 : 200;
        }
        out[0] = error("no such resource");
        return 404;
    }

    private JsonObject signIn(JsonObject params, String authorization) {
        JsonObject merchant = merchants.get(str(params, "merchant_id"));
        if (merchant == null || !("Token token=" + str(merchant, "dev_token")).equals(authorization)) {
            return error("invalid developer token for this merchant");
        }
        for (JsonObject customer : customers) {
            if (str(customer, "merchant_id").equals(str(params, "merchant_id"))
                    && str(customer, "phone").equals(str(params, "phone"))) {
                if (!str(customer, "confirmation_code").equals(str(params, "confirmation_code"))) {
                    return error("wrong confirmation code");
                }
                String token = newToken();
                issuedTokens.add(token);
                JsonObject answer = new JsonObject();
                answer.addProperty("access_token", token);
                return answer;
            }
        }
        return error("unknown customer");
    }

    private JsonObject sharedLocation(JsonObject share) {
        JsonObject answer = share.deepCopy();
        JsonObject order = orders.get(str(share, "order_uuid"));
        JsonObject driver = order == null ? null : drivers.get(str(order, "driver_uuid"));
        if (order != null) {
            answer.addProperty("arrived", order.get("status").getAsInt() == 3);
        }
        if (driver != null) {
            answer.add("driver_id", driver.get("id"));
            answer.add("driver_uuid", driver.get("uuid"));
            answer.add("employee_name", driver.get("name"));
            answer.add("current_lat", driver.get("lat"));
            answer.add("current_lng", driver.get("lng"));
            answer.add("driver_activity", driver.get("activity"));
        }
        return answer;
    }

    private int adminAnswer(String method, String path, Map<String, String> query, String body, HttpExchange exchange, JsonObject[] out) {
        String[] parts = path.split("/");
        JsonObject target = parts.length != 3 || !"POST".equals(method) ? null
                : "orders".equals(parts[1]) ? orders.get(parts[2])
                : "drivers".equals(parts[1]) ? drivers.get(parts[2]) : null;
        if (target == null) {
            out[0] = error("no such order or driver");
            return 404;
        }
        if ("orders".equals(parts[1])) {
            if (query.containsKey("driver_uuid")) {
                target.addProperty("driver_uuid", query.get("driver_uuid"));
            }
            if (query.containsKey("status")) {
                target.addProperty("status", Integer.parseInt(query.get("status")));
            }
            JsonObject driver = drivers.get(str(target, "driver_uuid"));
            Map<String, Object> update = new LinkedHashMap<>();
            update.put("id", target.get("id").getAsLong());
            update.put("user_id", driver == null ? 0 : driver.get("id").getAsLong());
            update.put("driver_uuid", driver == null ? "" : str(driver, "uuid"));
            update.put("status", target.get("status").getAsInt());
            realtime.getRoomOperations("order:" + parts[2]).sendEvent("order update", update);
        } else {
            target.addProperty("lat", Double.parseDouble(query.get("lat")));
            target.addProperty("lng", Double.parseDouble(query.get("lng")));
            Map<String, Object> update = new LinkedHashMap<>();
            update.put("lat", target.get("lat").getAsDouble());
            update.put("lng", target.get("lng").getAsDouble());
            realtime.getRoomOperations("driver:" + parts[2]).sendEvent("location update", update);
        }
        out[0] = target;
        return 200;
    }

    // ---- helpers ----

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static String str(JsonElement object, String key) {
        JsonElement value = object.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
