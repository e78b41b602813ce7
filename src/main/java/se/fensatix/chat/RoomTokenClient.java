/*
 * Obtains a room token from the chat API and turns the reply into a RoomTokenResult. fetch checks
 * its inputs, takes the CSRF value from the session cookie or from a GET to the csrf endpoint,
 * then POSTs to the room's token path. request performs each call and readBody reads a capped
 * body. A CSRF_REJECTED answer triggers one fresh CSRF fetch and one last POST, so fetch sends at
 * most two POSTs.
 */
package se.fensatix.chat;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minimal httpklient för token-endpointen. Följer aldrig omdirigeringar.
 */
final class RoomTokenClient {

    private static final String TAG = "RoomTokenClient";

    /**
     * Connect and read timeouts in milliseconds; a timeout surfaces as an IOException in request
     * and so ends as NETWORK.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    /**
     * Reading stops once this many bytes are buffered, but a whole 4096-byte chunk is written
     * first, so a body can reach 16384 + 4095 = 20479 bytes.
     */
    private static final int MAX_BODY_BYTES = 16384;

    /**
     * Hämta token. Provar CSRF ur cookien; vid {@code csrf_invalid} hämtas EN ny och
     * anropet görs om en gång.
     */
    RoomTokenResult fetch(String roomId, String authCookie) {
        // A room id failing BootLaunchTarget.isSafeId is reported as NETWORK with status 0 and
        // never reaches the URL built in postToken.
        if (!BootLaunchTarget.isSafeId(roomId)) return RoomTokenResult.network();
        if (!BootSessionCookie.isPresent(authCookie)) return RoomTokenResult.noCookie();

        String csrf = RoomTokenResult.csrfFromCookieHeader(authCookie);
        if (csrf == null) {
            csrf = fetchCsrf(authCookie);
            if (csrf == null) return RoomTokenResult.noCsrf();
        }

        RoomTokenResult first = toResult(postToken(roomId, authCookie, csrf));
        if (first.outcome != RoomTokenResult.Outcome.CSRF_REJECTED) return first;

        // The retry always asks the server for a new value, and its result is returned as is, even
        // if it is CSRF_REJECTED again.
        String fresh = fetchCsrf(authCookie);
        if (fresh == null) return RoomTokenResult.noCsrf();
        return toResult(postToken(roomId, authCookie, fresh));
    }

    private RoomTokenResult toResult(HttpResult response) {
        if (response == null) return RoomTokenResult.network();
        return RoomTokenResult.parse(response.status, response.body);
    }

    /**
     * csrfToken in the JSON body wins; the fensatix_csrf value from Set-Cookie covers a missing,
     * empty or non-JSON body, and a non-200 status or a network failure gives null.
     */
    private String fetchCsrf(String authCookie) {
        HttpResult response = request("GET", RoomTokenResult.BASE_URL + "/api/v1/auth/csrf",
            authCookie, null, null);
        if (response == null || response.status != 200) {
            Log.w(TAG, "CSRF-anropet misslyckades: "
                + (response == null ? "nätverk" : response.status));
            return null;
        }
        // Cookie-värdet används när kroppen saknar token.
        String fromCookie = RoomTokenResult.csrfFromSetCookie(response.setCookie);
        try {
            String fromBody = new JSONObject(response.body == null ? "" : response.body)
                .optString("csrfToken", "");
            if (!fromBody.isEmpty()) return fromBody;
        } catch (JSONException exception) {
            Log.w(TAG, "CSRF-svaret var inte JSON", exception);
            // Faller tillbaka på cookie-värdet nedan.
        }
        return fromCookie;
    }

    private HttpResult postToken(String roomId, String authCookie, String csrf) {
        // withCsrfCookie replaces any fensatix_csrf part of the session cookie, and request sends
        // the same value as the CSRF header.
        String cookie = RoomTokenResult.withCsrfCookie(authCookie, csrf);
        return request("POST", RoomTokenResult.BASE_URL + "/api/v1/rooms/" + roomId + "/token",
            cookie, csrf, "{}");
    }

    @Nullable
    private HttpResult request(
        String method,
        String url,
        String cookie,
        @Nullable String csrf,
        @Nullable String jsonBody
    ) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx reply reaches parse and is classed as SERVER.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", cookie == null ? "" : cookie);
            if (csrf != null) {
                connection.setRequestProperty(RoomTokenResult.CSRF_HEADER, csrf);
            }
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            HttpResult result = new HttpResult();
            // getResponseCode sends the request; any IOException from here on makes request return
            // null, which toResult maps to NETWORK.
            result.status = connection.getResponseCode();
            // getInputStream throws for status 400 and above, so those bodies come from the error
            // stream. The 403 body is needed to recognise csrf_invalid.
            // Vid felstatus läses felströmmen.
            result.body = readBody(connection, result.status >= 400);
            // getHeaderField returns a single value, so when several Set-Cookie headers arrive
            // only one of them reaches csrfFromSetCookie.
            result.setCookie = connection.getHeaderField("Set-Cookie");
            return result;
        } catch (IOException exception) {
            Log.w(TAG, "Tokenanropet misslyckades", exception);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private String readBody(HttpURLConnection connection, boolean error) throws IOException {
        InputStream stream = error ? connection.getErrorStream() : connection.getInputStream();
        // A null stream, as getErrorStream gives when there is no error body, yields an empty body
        // instead of null.
        if (stream == null) return "";
        try (InputStream input = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) >= 0) {
                buffer.write(chunk, 0, read);
                if (buffer.size() >= MAX_BODY_BYTES) break;
            }
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Reply passed from request to toResult and fetchCsrf; the body may be capped and setCookie
     * may be null.
     */
    private static final class HttpResult {
        int status;
        String body;
        String setCookie;
    }
}
