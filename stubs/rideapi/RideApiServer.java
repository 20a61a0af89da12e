/*
 * Each exchange goes through handle, which records the request and passes it to the listener
 * before any check, so rejected calls are kept too. A device id or token that does not match
 * answers 401, any method other than POST answers 405, and the path then picks one of three routes
 * or 404. Updates keep the first body for each Idempotency-Key and answer 202; a request without a
 * key gets a random one, so it is always kept. Alert creation maps each key to one new alert id in
 * possible_impact state and answers 201. Cancel and escalate overwrite a held alert's state
 * whatever it was, and an unknown id answers 404.
 */
package rideapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ride API server, bound to 127.0.0.1, JDK classes only. It serves the calls the
 * app's services make for one paired device: live ride location, event presence, and
 * possible-impact safety alerts with their cancel and escalate transitions. Every request it gets
 * is kept for the caller to read.
 *
 * Run on its own: java stubs/rideapi/RideApiServer.java PORT DEVICE_UUID DEVICE_TOKEN
 */
public final class RideApiServer implements AutoCloseable {
    private static final Pattern UPDATE = Pattern.compile("/rides/[^/]+/location|/events/[^/]+/presence");
    private static final Pattern CREATE_ALERT = Pattern.compile("/rides/[^/]+/safety-alerts");
    private static final Pattern TRANSITION = Pattern.compile("/rides/[^/]+/safety-alerts/([^/]+)/(cancel|escalate)");

    /** One request as received: method, path with query, headers and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        @Override
        public String toString() {
            return method + " " + path + " " + headers + " " + body;
        }
    }

    private final HttpServer server;
    private final String deviceUuid;
    private final String deviceToken;
    private final Consumer<Request> listener;
    private final List<Request> requests = new ArrayList<>();
    /** Update payloads by Idempotency-Key, each kept once. */
    private final Map<String, String> updates = new ConcurrentHashMap<>();
    /** Alert ids by the create's Idempotency-Key, and each alert's state. */
    private final Map<String, String> alertsByKey = new ConcurrentHashMap<>();
    private final Map<String, String> alertStates = new ConcurrentHashMap<>();

    public RideApiServer(int port, String deviceUuid, String deviceToken, Consumer<Request> listener) throws IOException {
        this.deviceUuid = deviceUuid;
        this.deviceToken = deviceToken;
        this.listener = listener;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The payloads kept from location and presence updates, one per Idempotency-Key. */
    public List<String> updates() {
        return new ArrayList<>(updates.values());
    }

    /** possible_impact, cancelled or escalated; null for an alert this server does not hold. */
    public String alertState(String alertUuid) {
        return alertStates.get(alertUuid);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), headers, body);
        synchronized (this) {
            requests.add(request);
        }
        listener.accept(request);

        String path = exchange.getRequestURI().getPath();
        String key = request.header("Idempotency-Key");
        Matcher transition = TRANSITION.matcher(path);
        if (!deviceUuid.equals(request.header("X-TCR-Device-Id"))
            || !deviceToken.equals(request.header("X-TCR-Device-Token"))) {
            answer(exchange, 401, "{\"error\":\"unknown_device\"}");
        } else if (!"POST".equals(request.method)) {
            answer(exchange, 405, "{\"error\":\"method_not_allowed\"}");
        } else if (UPDATE.matcher(path).matches()) {
            updates.putIfAbsent(key == null ? UUID.randomUUID().toString() : key, body);
            answer(exchange, 202, "{\"accepted\":true}");
        } else if (CREATE_ALERT.matcher(path).matches()) {
            String alertUuid = alertsByKey.computeIfAbsent(key == null ? UUID.randomUUID().toString() : key, created -> {
                String uuid = UUID.randomUUID().toString();
                alertStates.put(uuid, "possible_impact");
                return uuid;
            });
            answer(exchange, 201, alertJson(alertUuid));
        } else if (transition.matches()) {
            String alertUuid = transition.group(1);
            if (alertStates.computeIfPresent(alertUuid,
                (uuid, state) -> "cancel".equals(transition.group(2)) ? "cancelled" : "escalated") == null) {
                answer(exchange, 404, "{\"error\":\"alert_not_found\"}");
            } else {
                answer(exchange, 200, alertJson(alertUuid));
            }
        } else {
            answer(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private String alertJson(String alertUuid) {
        return "{\"alert\":{\"alert_uuid\":\"" + alertUuid + "\",\"status\":\"" + alertStates.get(alertUuid) + "\"}}";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/rideapi/RideApiServer.java PORT DEVICE_UUID DEVICE_TOKEN");
            System.exit(2);
        }
        RideApiServer server = new RideApiServer(Integer.parseInt(args[0]), args[1], args[2], System.out::println);
        System.out.println("Ride API stand-in on http://127.0.0.1:" + server.port());
    }
}
