/*
 * Stand-in for the chat API's two room-token endpoints at https://chat.app.example, which can't be
 * had here: a small HTTP server on 127.0.0.1 that holds the rooms it was started with. The app
 * reaches it when the system property fensatix.api.base (RoomTokenResult.BASE_URL) points here.
 *
 * GET  /api/v1/auth/csrf            a fresh CSRF token, in the body and as the fensatix_csrf cookie
 * POST /api/v1/rooms/<id>/token     401 without a session, 403 csrf_invalid unless the header and
 *                                   the cookie carry the same live token, 404 for an unknown room,
 *                                   else a token computed from the room and the session
 */
package chatapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ChatApiServer {
    public static final String PROPERTY = "fensatix.api.base";

    private final HttpServer server;
    private final Set<String> rooms;
    private final long csrfTtlMillis;
    private final Map<String, Long> issuedCsrf = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];

    private ChatApiServer(HttpServer server, Collection<String> rooms, long csrfTtlMillis) {
        this.server = server;
        this.rooms = new HashSet<>(rooms);
        this.csrfTtlMillis = csrfTtlMillis;
        random.nextBytes(key);
        server.createContext("/api/v1/auth/csrf", this::csrf);
        server.createContext("/api/v1/rooms/", this::roomToken);
        server.start();
    }

    /**
     * Listens on the port of the address that the property names. A CSRF token is accepted for
     * csrfTtlMillis after it is issued.
     */
    public static ChatApiServer start(long csrfTtlMillis, Collection<String> rooms) throws IOException {
        int port = URI.create(System.getProperty(PROPERTY)).getPort();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        return new ChatApiServer(HttpServer.create(address, 0), rooms, csrfTtlMillis);
    }

    public void stop() {
        server.stop(0);
    }

    private void csrf(HttpExchange exchange) throws IOException {
        String token = hex(randomBytes());
        issuedCsrf.put(token, System.currentTimeMillis());
        exchange.getResponseHeaders().add("Set-Cookie", "fensatix_csrf=" + token + "; Path=/");
        send(exchange, 200, "{\"csrfToken\":\"" + token + "\"}");
    }

    private void roomToken(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        // "", "api", "v1", "rooms", <id>, "token"
        if (path.length != 6 || !"token".equals(path[5])
                || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        Map<String, String> cookies = cookies(exchange.getRequestHeaders().getFirst("Cookie"));
        String session = cookies.get("fensatix_sid");
        if (session == null || session.isEmpty()) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String csrf = exchange.getRequestHeaders().getFirst("x-csrf-token");
        Long issuedAt = csrf == null ? null : issuedCsrf.get(csrf);
        if (issuedAt == null || !csrf.equals(cookies.get("fensatix_csrf"))
                || System.currentTimeMillis() >= issuedAt + csrfTtlMillis) {
            send(exchange, 403, "{\"error\":\"csrf_invalid\"}");
            return;
        }
        String roomId = path[4];
        if (!rooms.contains(roomId)) {
            send(exchange, 404, "{\"error\":\"room_not_found\"}");
            return;
        }
        String url = "ws://127.0.0.1:" + server.getAddress().getPort() + "/livekit";
        send(exchange, 200, "{\"token\":\"" + roomToken(roomId, session) + "\",\"url\":\"" + url + "\"}");
    }

    private String roomToken(String roomId, String session) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hex(mac.doFinal((roomId + "\n" + session).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> out = new HashMap<>();
        if (header == null) return out;
        for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.putIfAbsent(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return out;
    }

    private byte[] randomBytes() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
