package se.fensatix.chat;

/**
 * Pure rooms-route parsing.
 *
 * Routes:
 *   /rooms/<roomId>        enter the rooms scene
 */
public final class RoomRoute {

    /** Path prefix of room routes. */
    public static final String PREFIX = "/rooms/";

    private RoomRoute() {}

    /**
     * Extract the room id from an absolute URL, relative to the app base.
     * Returns null when the URL is not within the rooms route.
     */
    public static String roomIdFromUrl(String url, String appBase) {
        // Relative paths, and absolute URLs when appBase is null, skip the deep-link check and go
        // straight to path parsing.
        if (url == null) return null;
        // Absolute URLs that are not app deep links are never treated as room links.
        if (url.contains("://") && appBase != null
            && !BootLaunchTarget.isAppDeepLink(url, appBase)) {
            return null;
        }
        return roomIdFromRoute(pathOf(url));
    }

    /** Extract the room id from an app-relative path such as /rooms/<roomId>. */
    public static String roomIdFromRoute(String path) {
        if (path == null) return null;
        String p = stripQueryAndHash(path);
        if (!p.startsWith(PREFIX)) return null;
        String id = p.substring(PREFIX.length());
        while (id.endsWith("/")) id = id.substring(0, id.length() - 1);
        // Deeper paths such as "/rooms/x/y" are rejected rather than truncated.
        if (id.indexOf('/') >= 0) return null; // not a plain roomId
        return BootLaunchTarget.isSafeId(id) ? id : null;
    }

    public static boolean isRoomUrl(String url, String appBase) {
        return roomIdFromUrl(url, appBase) != null;
    }

    public static String roomPath(String roomId) {
        // No validation happens here, so callers must pass an id that roomIdFromRoute would
        // accept.
        return PREFIX + roomId;
    }

    /** Build the web URL for a rooms launch target. */
    public static String webUrl(String appBase, String roomId) {
        return BootLaunchTarget.withBase(appBase, roomPath(roomId));
    }

    /** Absolute URL or leading-slash path -> app-relative path. */
    private static String pathOf(String url) {
        if (url == null) return null;
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int pathStart = url.indexOf('/', scheme + 3);
            return pathStart >= 0 ? url.substring(pathStart) : null;
        }
        return url.startsWith("/") ? url : null;
    }

    private static String stripQueryAndHash(String path) {
        int cut = path.length();
        int q = path.indexOf('?');
        int h = path.indexOf('#');
        // The cut is made at whichever of '?' or '#' comes first, so "/rooms/a#b?c" becomes
        // "/rooms/a".
        if (q >= 0 && q < cut) cut = q;
        if (h >= 0 && h < cut) cut = h;
        return path.substring(0, cut);
    }
}
