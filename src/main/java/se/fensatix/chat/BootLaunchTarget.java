/*
 * Picks the URL the web view opens at launch, using only string operations. resolveTargetUrl
 * prefers an https deep link whose host equals the app's own host. Otherwise resolveRoute takes
 * the cached route if it passes isValidRoute, then /c/ plus a safe conversation id, then /start,
 * and withBase joins the result to the base URL. The conversation-id helpers extract an id from a
 * link or route under the same safety rule.
 */
package se.fensatix.chat;

import java.util.Locale;

/**
 * Valet av slutdestination vid start, rent textbaserat och utan android-API. En app-deep-länk vinner
 * över cachens rutt.
 */
public final class BootLaunchTarget {
    /** Reservrutten när ingen annan säker rutt finns. */
    public static final String START_ROUTE = "/start";
    public static final String CONVERSATION_PREFIX = "/c/";
    public static final String ROOM_PREFIX = "/rooms/";

    private BootLaunchTarget() {
    }

    public static boolean isAppDeepLink(String url, String ownHost) {
        if (url == null || ownHost == null || ownHost.isEmpty()) return false;
        if (!url.toLowerCase(Locale.ROOT).startsWith("https://")) return false;
        String authority = url.substring("https://".length());
        int end = authority.length();
        // The authority ends at the first slash, backslash, question mark or hash.
        for (int i = 0; i < authority.length(); i++) {
            char c = authority.charAt(i);
            if (c == '/' || c == '\\' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        authority = authority.substring(0, end);
        int at = authority.lastIndexOf('@');
        if (at >= 0) authority = authority.substring(at + 1);
        int colon = authority.indexOf(':');
        String host = colon >= 0 ? authority.substring(0, colon) : authority;
        return ownHost.equalsIgnoreCase(host);
    }

    /**
     * Cachens rutt om den är säker, annars konversationens rutt om id:t är säkert, annars
     * {@link #START_ROUTE}.
     *
     * @param cachedRoute rutten cachen öppnade senast
     * @param conversationId konversationens id, eller null
     */
    public static String resolveRoute(String cachedRoute, String conversationId) {
        if (BootCacheSnapshot.isValidRoute(cachedRoute)) return cachedRoute;
        // Trace: a null cachedRoute with id "abc" gives "/c/abc", while the id "a b" fails
        // isSafeId and gives "/start".
        if (isSafeId(conversationId)) return CONVERSATION_PREFIX + conversationId;
        return START_ROUTE;
    }

    /**
     * URL:en webbvyn ska laddas med: deep-länken om den pekar på den egna hosten, annars basen plus
     * den valda rutten.
     *
     * @param webOrigin appens egen host
     */
    public static String resolveTargetUrl(
            String baseUrl,
            String deepLinkUrl,
            String webOrigin,
            String cachedRoute,
            String conversationId
    ) {
        if (isAppDeepLink(deepLinkUrl, webOrigin)) return deepLinkUrl;
        return withBase(baseUrl, resolveRoute(cachedRoute, conversationId));
    }

    /** Sätter ihop basurl (med eller utan slutsnedstreck) och en rutt; osäker rutt blir /start. */
    public static String withBase(String baseUrl, String route) {
        String base = baseUrl != null ? baseUrl : "";
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String path = BootCacheSnapshot.isValidRoute(route) ? route : START_ROUTE;
        return base + path;
    }

    /** The conversation id in a link or route, or null. Only /c/ paths count; a URL on another
     *  host yields null. */
    public static String conversationIdFromUrl(String input, String ownHost) {
        if (input == null) return null;
        // Relative input, and full URLs given with a null ownHost, skip the host check and go
        // straight to path extraction.
        if (input.contains("://") && ownHost != null && !isAppDeepLink(input, ownHost)) return null;
        return conversationIdFromRoute(pathOf(input));
    }

    public static String conversationIdFromRoute(String route) {
        if (route == null) return null;
        int end = route.length();
        int query = route.indexOf('?');
        int fragment = route.indexOf('#');
        // Whichever of ? or # comes first ends the path.
        if (query >= 0 && query < end) end = query;
        if (fragment >= 0 && fragment < end) end = fragment;
        String path = route.substring(0, end);
        if (!path.startsWith(CONVERSATION_PREFIX)) return null;
        String id = path.substring(CONVERSATION_PREFIX.length());
        int slash = id.indexOf('/');
        // Trace: "/c/abc/info?x=1" is cut at ? to "/c/abc/info", the prefix is stripped to give
        // "abc/info", and "abc" is kept.
        if (slash >= 0) id = id.substring(0, slash);
        return isSafeId(id) ? id : null;
    }

    private static String pathOf(String input) {
        if (input == null) return null;
        int scheme = input.indexOf("://");
        if (scheme >= 0) {
            int slash = input.indexOf('/', scheme + 3);
            return slash >= 0 ? input.substring(slash) : null;
        }
        // Input without a scheme must already start with a slash.
        return input.startsWith("/") ? input : null;
    }

    /** 1 to 128 characters of letters, digits, '-' and '_', so the id is safe in a URL path. */
    public static boolean isSafeId(String id) {
        // The 128 limit counts chars, and only ASCII letters pass, so accented letters fail.
        if (id == null || id.isEmpty() || id.length() > 128) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '-'
                    || c == '_';
            if (!ok) return false;
        }
        return true;
    }
}
