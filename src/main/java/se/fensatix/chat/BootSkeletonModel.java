package se.fensatix.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable snapshot of the inbox the skeleton paints, parsed from a cached
 * boot value validated by {@link BootCacheSnapshot}.
 *
 * <ul>
 *   <li>All fields default to neutral values so malformed cache rows never
 *       crash the renderer.</li>
 *   <li>Sections + rows are kept in their original order.</li>
 *   <li>Counts are clamped at zero.</li>
 *   <li>ISO timestamps stay as strings for the renderer; the epoch-ms form
 *       is exposed alongside.</li>
 * </ul>
 */
public final class BootSkeletonModel {

    public static final String KIND_CHANNEL = "channel";
    public static final String KIND_ROOM = "room";
    public static final String KIND_DIRECT = "direct";
    public static final String KIND_AGENT = "agent";

    /** Hash-based deterministic avatar palette. */
    private static final String[] FALLBACK_AVATAR_COLORS = {
            "#1d4ed8", "#047857", "#7c2d12", "#6d28d9",
            "#b77a0b", "#0f766e", "#be123c", "#4338ca"
    };

    public final String savedAt;
    public final String userId;
    public final String theme;
    public final boolean skeleton;
    public final String activeConversationId; // may be null
    public final List<Section> sections;

    private BootSkeletonModel(
            String savedAt,
            String userId,
            String theme,
            boolean skeleton,
            String activeConversationId,
            List<Section> sections
    ) {
        this.savedAt = savedAt;
        this.userId = userId;
        this.theme = theme;
        this.skeleton = skeleton;
        this.activeConversationId = activeConversationId;
        // The list is wrapped, not copied. parse keeps no other reference to it, so the snapshot
        // cannot change afterwards.
        this.sections = Collections.unmodifiableList(sections);
    }

    /**
     * Parse a raw cache value, validating it first; throws
     * {@link BootCacheSnapshot.InvalidSnapshot} when the cache is rejected.
     */
    @NonNull
    public static BootSkeletonModel parse(
            @Nullable String raw, long nowMillis
    ) throws BootCacheSnapshot.InvalidSnapshot {
        // Validation runs before anything is read, so a rejected cache throws here and no partial
        // model is built. The header fields come from this validated result, not from the re-parse
        // below.
        BootCacheSnapshot.Header header = BootCacheSnapshot.validate(raw, nowMillis);
        // Re-parse to walk the sections.
        JSONObject root;
        try {
            root = new JSONObject(raw);
        } catch (JSONException e) {
            // A parse failure here is reported with the same INVALID_JSON error that validation
            // uses, so callers handle only one failure type.
            throw new BootCacheSnapshot.InvalidSnapshot(
                    BootCacheSnapshot.Error.INVALID_JSON,
                    "cachen är inte giltig JSON");
        }
        List<Section> sections = new ArrayList<>();
        // A missing or non-array "sections" gives an empty model; isEmpty() then returns true.
        JSONArray rawSections = root.optJSONArray("sections");
        if (rawSections != null) {
            for (int i = 0; i < rawSections.length(); i++) {
                JSONObject sObj = rawSections.optJSONObject(i);
                // Non-object entries and sections dropped by parseSection are skipped, and the
                // remaining sections keep their cache order.
                if (sObj == null) continue;
                Section section = parseSection(sObj);
                if (section != null) sections.add(section);
            }
        }
        return new BootSkeletonModel(
                header.savedAt,
                header.userId,
                header.theme,
                header.skeleton,
                textField(root, "activeConversationId"),
                sections);
    }

    /** Convenience overload using the current wall-clock as {@code now}. */
    @NonNull
    public static BootSkeletonModel parse(@Nullable String raw)
            throws BootCacheSnapshot.InvalidSnapshot {
        // The wall-clock value is used only for validation.
        return parse(raw, System.currentTimeMillis());
    }

    @Nullable
    private static Section parseSection(JSONObject obj) {
        String id = textField(obj, "id");
        // A section needs a non-blank id. Without a label, the id is shown as the label.
        if (id == null) return null;
        String label = textField(obj, "label");
        if (label == null) label = id;
        List<Row> rows = new ArrayList<>();
        JSONArray rawRows = obj.optJSONArray("rows");
        if (rawRows != null) {
            for (int i = 0; i < rawRows.length(); i++) {
                JSONObject rObj = rawRows.optJSONObject(i);
                if (rObj == null) continue;
                Row row = parseRow(rObj);
                if (row != null) rows.add(row);
            }
        }
        return new Section(
                id,
                label,
                count(obj, "unreadCount"),
                rows);
    }

    @Nullable
    private static Row parseRow(JSONObject obj) {
        String id = textField(obj, "id");
        if (id == null) return null;
        String kind = textField(obj, "kind");
        // A row with no kind is treated as a channel. Lowercasing with Locale.ROOT keeps the
        // KIND_* comparisons independent of the device locale, so "Room" becomes "room"
        // everywhere. Unknown kinds are kept as they are.
        if (kind == null) kind = KIND_CHANNEL;
        kind = kind.toLowerCase(Locale.ROOT);
        String title = textField(obj, "title");
        if (title == null) title = "";
        // The cache row is untrusted: fall back to the kind's default route
        // when the href is missing or malformed.
        String href = textField(obj, "href");
        if (!BootCacheSnapshot.isValidRoute(href)) {
            // The id is non-null here because parseRow returned early without one.
            href = defaultHref(kind, id);
        }
        String lastActivityAt = textField(obj, "lastActivityAt");
        // The raw string is kept even when it does not parse; lastActivityMillis is then 0.
        Long lastAt = BootCacheSnapshot.parseIso(lastActivityAt);
        return new Row(
                id,
                kind,
                title,
                textField(obj, "subtitle"),
                count(obj, "unreadCount"),
                count(obj, "mentionCount"),
                bool(obj, "favorite"),
                bool(obj, "archived"),
                bool(obj, "muted"),
                textField(obj, "avatarUrl"),
                textField(obj, "avatarInitials"),
                textField(obj, "avatarColor"),
                lastActivityAt,
                lastAt == null ? 0L : lastAt,
                bool(obj, "isE2ee"),
                bool(obj, "hasGuestMembers"),
                href);
    }

    @NonNull
    public static String defaultHref(@NonNull String kind, @NonNull String id) {
        // Only the exact lowercase "room" maps to /rooms/. For example, kind "room" with id "abc"
        // gives "/rooms/abc", while any other kind with id "abc" gives "/c/abc".
        if (KIND_ROOM.equals(kind)) return "/rooms/" + id;
        // "channel" / "direct" / "agent" all default to /c/<id>.
        return "/c/" + id;
    }

    /** True when the model contains no sections. */
    public boolean isEmpty() {
        return sections.isEmpty();
    }

    /** True when at least one section has a row. */
    public boolean hasAnyRows() {
        // A model can have sections that all have zero rows, so !isEmpty() does not imply
        // hasAnyRows().
        for (Section s : sections) if (!s.rows.isEmpty()) return true;
        return false;
    }

    /** Total unread across all rows. */
    public int totalUnread() {
        // This sums the per-row counts and ignores Section.unreadCount.
        int total = 0;
        for (Section s : sections) {
            for (Row r : s.rows) total += r.unreadCount;
        }
        return total;
    }

    /** Look up a row by id across all sections (returns null if absent). */
    @Nullable
    public Row findRow(@Nullable String id) {
        if (id == null) return null;
        for (Section s : sections) {
            for (Row r : s.rows) {
                // If the same id appears in several rows, the first match in section order wins.
                if (id.equals(r.id)) return r;
            }
        }
        return null;
    }

    /**
     * Compute 1–2 character initials from a display name: the first letter
     * or digit of each of the first words, uppercased.
     */
    @NonNull
    public static String initialsOf(@Nullable String title) {
        if (title == null) return "";
        // Words with no letter or digit add nothing. "  anna  berg lund" gives "AB", "#general"
        // gives "G", and a blank title gives "".
        String[] parts = title.trim().split("\\s+");
        StringBuilder sb = new StringBuilder(2);
        for (String p : parts) {
            for (int i = 0; i < p.length(); i++) {
                char ch = p.charAt(i);
                if (Character.isLetterOrDigit(ch)) {
                    sb.append(Character.toUpperCase(ch));
                    break;
                }
            }
            if (sb.length() >= 2) break;
        }
        return sb.toString();
    }

    @Nullable
    private static String textField(JSONObject obj, String key) {
        Object raw = obj.opt(key);
        // Non-string values such as numbers count as missing, and blank strings become null.
        // Callers therefore only need to check for null.
        if (!(raw instanceof String)) return null;
        String trimmed = ((String) raw).trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static int count(JSONObject obj, String key) {
        int v = obj.optInt(key, 0);
        // Negative values are clamped, so -3 becomes 0. A missing key also gives 0.
        return Math.max(0, v);
    }

    private static boolean bool(JSONObject obj, String key) {
        // A missing key gives false.
        return obj.optBoolean(key, false);
    }

    // ---------------------------------------------------------------- types

    public static final class Section {
        public final String id;
        public final String label;
        public final int unreadCount;
        public final List<Row> rows;

        /**
         * unreadCount is already clamped at zero, and rows keep their cache order.
         */
        Section(String id, String label, int unreadCount, List<Row> rows) {
            this.id = id;
            this.label = label;
            this.unreadCount = unreadCount;
            this.rows = Collections.unmodifiableList(rows);
        }
    }

    public static final class Row {
        public final String id;
        public final String kind;
        public final String title;
        public final String subtitle; // may be null
        public final int unreadCount;
        public final int mentionCount;
        public final boolean favorite;
        public final boolean archived;
        public final boolean muted;
        public final String avatarUrl;       // may be null
        public final String avatarInitials;  // may be null
        public final String avatarColor;     // may be null
        public final String lastActivityAt;  // may be null
        public final long lastActivityMillis; // 0 when missing

        public final boolean isE2ee;
        public final boolean hasGuestMembers;

        public final String href;

        Row(
                String id,
                String kind,
                String title,
                String subtitle,
                int unreadCount,
                int mentionCount,
                boolean favorite,
                boolean archived,
                boolean muted,
                String avatarUrl,
                String avatarInitials,
                String avatarColor,
                String lastActivityAt,
                long lastActivityMillis,
                boolean isE2ee,
                boolean hasGuestMembers,
                String href
        ) {
            this.id = id;
            this.kind = kind;
            this.title = title;
            this.subtitle = subtitle;
            this.unreadCount = unreadCount;
            this.mentionCount = mentionCount;
            this.favorite = favorite;
            this.archived = archived;
            this.muted = muted;
            this.avatarUrl = avatarUrl;
            this.avatarInitials = avatarInitials;
            this.avatarColor = avatarColor;
            this.lastActivityAt = lastActivityAt;
            this.lastActivityMillis = lastActivityMillis;
            this.isE2ee = isE2ee;
            this.hasGuestMembers = hasGuestMembers;
            this.href = href;
        }

        public boolean isDirectMessage() {
            // Agent conversations count as direct messages, alongside "direct".
            return KIND_DIRECT.equals(kind) || KIND_AGENT.equals(kind);
        }

        /**
         * 1–2 character initials for the avatar tile. Falls back to a name
         * derivation when the producer didn't include one.
         */
        @NonNull
        public String initials() {
            // Initials from the producer are returned as given, with no length check.
            if (avatarInitials != null) return avatarInitials;
            return initialsOf(title);
        }

        /** Hash-based stable color for the row. */
        @NonNull
        public String fallbackAvatarColor() {
            // Masking the sign bit keeps the index non-negative even for negative hash codes.
            // Math.abs would fail for Integer.MIN_VALUE. String.hashCode is specified, so the same
            // id always gets the same color.
            int idx = (id.hashCode() & 0x7fffffff) % FALLBACK_AVATAR_COLORS.length;
            return FALLBACK_AVATAR_COLORS[idx];
        }
    }
}
