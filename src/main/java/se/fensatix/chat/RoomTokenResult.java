package se.fensatix.chat;

import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Resultatet av ett tokenanrop. */
public final class RoomTokenResult {

    public static final String BASE_URL =
            System.getProperty("fensatix.api.base", "https://chat.app.example");
    public static final String WS_PATH = "/livekit";
    /** Cookie + header skickas båda, med identiskt värde (double submit). */
    public static final String CSRF_COOKIE = "fensatix_csrf";
    public static final String CSRF_HEADER = "x-csrf-token";

    /**
     * Every outcome except OK falls back to web mode. Outcomes decided locally carry status 0.
     */
    public enum Outcome {
        /** 200/201 med token. */
        OK,
        /** Ingen sessionscookie (ej inloggad). */
        NO_COOKIE,
        /** Kunde inte hämta CSRF-tokenen. */
        NO_CSRF,
        /** 403 csrf_invalid — försök hämta en ny token EN gång till. */
        CSRF_REJECTED,
        /** 403 annat eller 401. */
        DENIED,
        /** 404. */
        NOT_FOUND,
        /** Övriga statuskoder. */
        SERVER,
        /** Nätverksfel eller ogiltigt rum-id. */
        NETWORK,
        /** 200/201-svar som inte var JSON med en {@code token}. */
        PARSE
    }

    public final Outcome outcome;
    public final int status;
    @Nullable public final String token;
    /** WebSocket-URL ur svaret; tom → härled via {@link #webSocketUrl}. */
    @Nullable public final String url;

    private RoomTokenResult(Outcome outcome, int status, @Nullable String token, @Nullable String url) {
        this.outcome = outcome;
        this.status = status;
        this.token = token;
        this.url = url;
    }

    public boolean isSuccess() {
        return outcome == Outcome.OK;
    }

    /** Allt icke-lyckat faller tillbaka till webbläget. */
    public boolean isFallbackToWeb() {
        return outcome != Outcome.OK;
    }

    /** Kort, stabil anledning. */
    public String reason() {
        // The strings are fixed per outcome. CSRF_REJECTED reports the same csrf_invalid code that
        // isCsrfInvalid looks for in the body.
        switch (outcome) {
            case OK: return "ok";
            case NO_COOKIE: return "no_session_cookie";
            case NO_CSRF: return "no_csrf";
            case CSRF_REJECTED: return "csrf_invalid";
            case DENIED: return "denied";
            case NOT_FOUND: return "room_not_found";
            case SERVER: return "server_error";
            case NETWORK: return "network_error";
            case PARSE: return "invalid_response";
            default: return "unknown";
        }
    }

    /** WebSocket-URL: det explicita värdet, annars härlett från origin. */
    public static String webSocketUrl(@Nullable String explicitUrl, @Nullable String origin) {
        if (explicitUrl != null && !explicitUrl.trim().isEmpty()) return explicitUrl.trim();
        String host = origin == null ? "" : origin.trim();
        if (host.contains("://")) host = host.substring(host.indexOf("://") + 3);
        while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        return "wss://" + host + WS_PATH;
    }

    public static RoomTokenResult parse(int status, @Nullable String body) {
        // Only 200 and 201 are read as success. Other 2xx, every 3xx and every 5xx become SERVER.
        if (status == 200 || status == 201) return parseBody(status, body);
        if (status == 401 || status == 403) {
            // A 401 is never treated as a CSRF failure, only a 403 whose body matches.
            if (status == 403 && isCsrfInvalid(body)) {
                return new RoomTokenResult(Outcome.CSRF_REJECTED, status, null, null);
            }
            return new RoomTokenResult(Outcome.DENIED, status, null, null);
        }
        if (status == 404) return new RoomTokenResult(Outcome.NOT_FOUND, status, null, null);
        return new RoomTokenResult(Outcome.SERVER, status, null, null);
    }

    public static RoomTokenResult network() {
        return new RoomTokenResult(Outcome.NETWORK, 0, null, null);
    }

    public static RoomTokenResult noCookie() {
        return new RoomTokenResult(Outcome.NO_COOKIE, 0, null, null);
    }

    public static RoomTokenResult noCsrf() {
        return new RoomTokenResult(Outcome.NO_CSRF, 0, null, null);
    }

    /** Läser CSRF-cookiens värde ur en Cookie-header; tomt värde ger {@code null}. */
    @Nullable
    public static String csrfFromCookieHeader(@Nullable String cookieHeader) {
        // The first part named exactly fensatix_csrf decides. Parts without '=' are skipped, and an
        // empty value gives null rather than "".
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            String trimmed = part.trim();
            int eq = trimmed.indexOf('=');
            if (eq < 0) continue;
            if (CSRF_COOKIE.equals(trimmed.substring(0, eq).trim())) {
                String value = trimmed.substring(eq + 1).trim();
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /** Känner igen ett CSRF-fel i felkroppen; allt annat behandlas som ett vanligt nekande. */
    public static boolean isCsrfInvalid(@Nullable String body) {
        if (body == null) return false;
        String lower = body.toLowerCase(Locale.ROOT);
        // This is a case-insensitive substring match, so any body containing csrf_invalid, or an
        // error value starting with csrf, counts.
        return lower.contains("csrf_invalid") || lower.contains("\"error\":\"csrf");
    }

    /** Ersätter CSRF-cookien i en befintlig Cookie-header. */
    public static String withCsrfCookie(@Nullable String cookieHeader, String csrf) {
        // Example: ("a=1; fensatix_csrf=old;; b", "new") gives "a=1; b; fensatix_csrf=new". Every
        // existing CSRF part and every empty part is dropped, and a null or empty csrf leaves no
        // CSRF cookie.
        StringBuilder out = new StringBuilder();
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) continue;
                int eq = trimmed.indexOf('=');
                boolean isCsrfCookie = eq >= 0
                    && CSRF_COOKIE.equals(trimmed.substring(0, eq).trim());
                if (isCsrfCookie) continue;
                if (out.length() > 0) out.append("; ");
                out.append(trimmed);
            }
        }
        if (csrf != null && !csrf.isEmpty()) {
            if (out.length() > 0) out.append("; ");
            out.append(CSRF_COOKIE).append('=').append(csrf);
        }
        return out.toString();
    }

    /** Plockar ut csrf-cookie-värdet ur Set-Cookie. */
    @Nullable
    public static String csrfFromSetCookie(@Nullable String setCookie) {
        if (setCookie == null) return null;
        int index = setCookie.indexOf(CSRF_COOKIE + "=");
        if (index < 0) return null;
        int start = index + CSRF_COOKIE.length() + 1;
        // The value runs to the next ';', so attributes such as Path are cut off.
        int end = setCookie.indexOf(';', start);
        String value = (end < 0 ? setCookie.substring(start) : setCookie.substring(start, end)).trim();
        return value.isEmpty() ? null : value;
    }

    private static RoomTokenResult parseBody(int status, @Nullable String body) {
        if (body == null || body.trim().isEmpty()) {
            return new RoomTokenResult(Outcome.PARSE, status, null, null);
        }
        try {
            JSONObject json = new JSONObject(body);
            // A token of only whitespace counts as missing. A missing url stays "", so
            // webSocketUrl derives one from the origin.
            String token = json.optString("token", "").trim();
            if (token.isEmpty()) {
                return new RoomTokenResult(Outcome.PARSE, status, null, null);
            }
            String url = json.optString("url", "");
            return new RoomTokenResult(Outcome.OK, status, token, url);
        } catch (JSONException exception) {
            return new RoomTokenResult(Outcome.PARSE, status, null, null);
        }
    }
}
