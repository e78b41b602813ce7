/*
 * Defines the stored snapshot format and checks it. validate measures the UTF-8 size, parses the
 * JSON and checks each field in a fixed order, throwing InvalidSnapshot with the first failing
 * Error code; otherwise it returns a Header summary. The same class supplies the route check used
 * by the plugin and launch target, and the ISO-8601 parse and format used for savedAt and the
 * ready timestamp. The clock is a parameter so that expiry can be tested with a fixed time.
 */
package se.fensatix.chat;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kontraktsdelen av cache-v1: validering, gränser och sammanfattad information om en snapshot. Ingen
 * android-API, så hela kontraktet kan testas utan emulator.
 */
public final class BootCacheSnapshot {
    public static final int SCHEMA_VERSION = 1;
    /**
     * Compared against the UTF-8 byte count, not the character count; the store also applies it to
     * the file length before reading.
     */
    public static final int MAX_BYTES = 524_288;
    /**
     * 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 milliseconds.
     */
    public static final long TTL_MS = 14L * 24 * 60 * 60 * 1000;
    /**
     * Lives in the app's files directory; the store's temp files share the "cache.v1." prefix.
     */
    public static final String FILE_NAME = "cache.v1.json";

    /**
     * Only these exact lowercase strings pass the theme check.
     */
    private static final Set<String> THEMES = new HashSet<>(Arrays.asList("light", "dark", "system"));

    public enum Error {
        INVALID_JSON,
        TOO_LARGE,
        INVALID_SCHEMA,
        INVALID_SAVED_AT,
        EXPIRED,
        MISSING_USER,
        INVALID_COMPANY,
        INVALID_THEME,
        INVALID_SECTIONS,
        INVALID_FLAGS
    }

    /** Sammanfattningen av en giltig snapshot. */
    public static final class Header {
        public final int schema;
        /** ISO-strängen exakt som den stod i snapshoten. */
        public final String savedAt;
        /**
         * savedAt as epoch milliseconds in UTC, which the expiry check uses.
         */
        public final long savedAtMillis;
        public final String userId;
        public final String companyId;
        public final String theme;
        public final boolean skeleton;
        /**
         * UTF-8 length of the whole validated JSON text.
         */
        public final int sizeBytes;

        Header(
                int schema,
                String savedAt,
                long savedAtMillis,
                String userId,
                String companyId,
                String theme,
                boolean skeleton,
                int sizeBytes
        ) {
            this.schema = schema;
            this.savedAt = savedAt;
            this.savedAtMillis = savedAtMillis;
            this.userId = userId;
            this.companyId = companyId;
            this.theme = theme;
            this.skeleton = skeleton;
            this.sizeBytes = sizeBytes;
        }
    }

    /** Checked exception carrying the reason a snapshot was rejected. */
    public static final class InvalidSnapshot extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * The plugin passes this Error's name back as the rejection code.
         */
        public final Error code;

        InvalidSnapshot(Error code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BootCacheSnapshot() {
    }

    public static Header validate(String json) throws InvalidSnapshot {
        return validate(json, System.currentTimeMillis());
    }

    public static Header validate(String json, long nowMillis) throws InvalidSnapshot {
        // Whitespace-only input is rejected as INVALID_JSON before the size check or parsing.
        if (json == null || json.trim().isEmpty()) {
            throw new InvalidSnapshot(Error.INVALID_JSON, "cachen är tom");
        }
        // Size is checked before parsing, so oversized text is rejected without building the
        // object tree. Characters outside ASCII count two to four bytes each.
        int sizeBytes = utf8Length(json);
        if (sizeBytes > MAX_BYTES) {
            throw new InvalidSnapshot(Error.TOO_LARGE, "cachen är " + sizeBytes + " byte, max " + MAX_BYTES);
        }

        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            throw new InvalidSnapshot(Error.INVALID_JSON, "cachen är inte giltig JSON");
        }

        Object schema = root.opt("schema");
        // Comparing doubleValue accepts 1 and 1.0 but rejects 2, the string "1" and a missing key.
        if (!(schema instanceof Number) || ((Number) schema).doubleValue() != SCHEMA_VERSION) {
            throw new InvalidSnapshot(Error.INVALID_SCHEMA, "okänd schema-version, väntar " + SCHEMA_VERSION);
        }

        Object savedAt = root.opt("savedAt");
        if (!(savedAt instanceof String)) {
            throw new InvalidSnapshot(Error.INVALID_SAVED_AT, "savedAt saknas");
        }
        Long savedAtMillis = parseIso((String) savedAt);
        if (savedAtMillis == null) {
            throw new InvalidSnapshot(Error.INVALID_SAVED_AT, "savedAt är inte ISO-8601");
        }
        // A snapshot exactly 14 days old still passes, while one a millisecond older fails. A
        // savedAt later than now gives a negative age and passes.
        if (nowMillis - savedAtMillis > TTL_MS) {
            throw new InvalidSnapshot(Error.EXPIRED, "cachen är äldre än 14 dygn");
        }

        // A blank string counts as missing, and the trimmed value is what goes into the header.
        String userId = nonEmptyString(root, "userId");
        if (userId == null) {
            throw new InvalidSnapshot(Error.MISSING_USER, "userId saknas");
        }

        String companyId = null;
        Object rawCompanyId = root.opt("companyId");
        // An absent key, JSON null and the empty string all leave companyId null, while any
        // non-string type is an error. Unlike userId, it is not trimmed.
        if (rawCompanyId != null && rawCompanyId != JSONObject.NULL) {
            if (!(rawCompanyId instanceof String)) {
                throw new InvalidSnapshot(Error.INVALID_COMPANY, "companyId är inte en sträng");
            }
            if (!((String) rawCompanyId).isEmpty()) companyId = (String) rawCompanyId;
        }

        Object theme = root.opt("theme");
        if (!(theme instanceof String) || !THEMES.contains((String) theme)) {
            throw new InvalidSnapshot(Error.INVALID_THEME, "theme saknas eller är okänt");
        }

        // Sections are checked after theme, so a snapshot failing both reports INVALID_THEME.
        validateSections(root);

        boolean skeleton = false;
        Object flags = root.opt("flags");
        if (flags != null && flags != JSONObject.NULL) {
            if (!(flags instanceof JSONObject)) {
                throw new InvalidSnapshot(Error.INVALID_FLAGS, "flags är inte ett objekt");
            }
            // Optional: absence or null means false, not an error.
            JSONObject flagsObj = (JSONObject) flags;
            // A missing or null skeleton leaves false. Only a real boolean is accepted, so the
            // string "true" is rejected.
            if (flagsObj.has("skeleton") && !flagsObj.isNull("skeleton")) {
                Object skel = flagsObj.opt("skeleton");
                if (!(skel instanceof Boolean)) {
                    throw new InvalidSnapshot(Error.INVALID_FLAGS, "flags.skeleton är inte boolesk");
                }
                skeleton = (Boolean) skel;
            }
        }

        // The schema is the constant, since the check above lets only version 1 through.
        return new Header(SCHEMA_VERSION, (String) savedAt, savedAtMillis, userId, companyId, (String) theme, skeleton, sizeBytes);
    }

    /**
     * Requires sections to be an array of objects, each with a non-blank id and a rows array whose
     * items are objects with non-blank ids. Empty arrays pass at both levels, and fields other
     * than the ids are not inspected.
     */
    private static void validateSections(JSONObject root) throws InvalidSnapshot {
        Object sections = root.opt("sections");
        if (!(sections instanceof JSONArray)) {
            throw new InvalidSnapshot(Error.INVALID_SECTIONS, "sections saknas eller är inte en array");
        }
        JSONArray sectionArray = (JSONArray) sections;
        for (int i = 0; i < sectionArray.length(); i++) {
            Object sectionValue = sectionArray.opt(i);
            if (!(sectionValue instanceof JSONObject)) {
                throw new InvalidSnapshot(Error.INVALID_SECTIONS, "en sektion är inte ett objekt");
            }
            JSONObject section = (JSONObject) sectionValue;
            if (nonEmptyString(section, "id") == null) {
                throw new InvalidSnapshot(Error.INVALID_SECTIONS, "en sektion saknar id");
            }
            Object rows = section.opt("rows");
            if (!(rows instanceof JSONArray)) {
                throw new InvalidSnapshot(Error.INVALID_SECTIONS, "en sektion saknar rows");
            }
            JSONArray rowArray = (JSONArray) rows;
            for (int j = 0; j < rowArray.length(); j++) {
                Object row = rowArray.opt(j);
                if (!(row instanceof JSONObject) || nonEmptyString((JSONObject) row, "id") == null) {
                    throw new InvalidSnapshot(Error.INVALID_SECTIONS, "en rad saknar id");
                }
            }
        }
    }

    /** En säker app-relativ rutt: börjar med ett snedstreck, inte två, utan bakstreck och radbrytningar. */
    public static boolean isValidRoute(String route) {
        // Traces: "/c/abc" passes, while "c/abc" and "//host/x" fail, as does any route containing
        // a backslash, newline, carriage return or tab.
        if (route == null || route.isEmpty()) return false;
        if (!route.startsWith("/")) return false;
        if (route.startsWith("//")) return false;
        if (route.indexOf('\\') >= 0) return false;
        for (int i = 0; i < route.length(); i++) {
            char c = route.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') return false;
        }
        return true;
    }

    /**
     * Null counts as zero bytes; "abc" counts as 3 and "å" as 2.
     */
    public static int utf8Length(String text) {
        if (text == null) return 0;
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    /** ISO-8601 with or without milliseconds, as Z or with an offset; null if none of the forms fit. */
    public static Long parseIso(String iso) {
        // Patterns are tried in order and the first that parses wins. The literal-Z forms come
        // first, then the forms with an X offset, which is applied to get the UTC instant.
        if (iso == null || iso.isEmpty()) return null;
        // Strict parsing on every pattern, so an invalid date is not rolled over into another one.
        String[] patterns = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
        };
        for (String pattern : patterns) {
            // A new formatter is built each time, since SimpleDateFormat keeps mutable state and
            // cannot be shared between threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date parsed = format.parse(iso);
                if (parsed != null) return parsed.getTime();
            } catch (ParseException ignored) {
                // Prova nästa form.
            }
        }
        return null;
    }

    /** UTC with milliseconds and a trailing Z. */
    public static String formatIso(long epochMillis) {
        // Output always has three millisecond digits and a Z, matching the first pattern parseIso
        // tries.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }

    /**
     * Returns null for a missing key, a non-string value or a blank string.
     */
    private static String nonEmptyString(JSONObject object, String key) {
        Object value = object.opt(key);
        if (!(value instanceof String)) return null;
        // Trimmed before the emptiness check; the trimmed value is returned.
        String trimmed = ((String) value).trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
