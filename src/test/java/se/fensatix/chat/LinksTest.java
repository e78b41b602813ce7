/*
 * Each parser receives HOST as the only host it accepts. Links count only when they use https on
 * that exact host (case ignored, port 443 allowed) or are app-relative paths. Ids must pass
 * isSafeId, and any rejected input gives null or a fallback route rather than an exception.
 */
package se.fensatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Route, conversation-id and room-id parsing of links, and the session cookie check. */
public class LinksTest {
  private static final String HOST = "app.example";

  @Test
  public void conversationIdsComeOnlyFromOwnHostConversationPaths() {
    assertEquals("abc", BootLaunchTarget.conversationIdFromUrl("https://app.example/c/abc/info?x=1", HOST));
    // The host is compared without regard to case, an explicit :443 is accepted, and the fragment
    // is dropped from the id.
    assertEquals("abc", BootLaunchTarget.conversationIdFromUrl("https://APP.example:443/c/abc#m", HOST));
    assertEquals("abc", BootLaunchTarget.conversationIdFromUrl("/c/abc", HOST));
    assertNull(BootLaunchTarget.conversationIdFromUrl("https://evil.example/c/abc", HOST));
    // The host after '@' is the one that counts, so text before it that spells the own host is not
    // accepted.
    assertNull(BootLaunchTarget.conversationIdFromUrl("https://app.example@evil.example/c/abc", HOST));
    assertNull(BootLaunchTarget.conversationIdFromUrl("http://app.example/c/abc", HOST));
    assertNull(BootLaunchTarget.conversationIdFromUrl("https://app.example/rooms/abc", HOST));
    // The percent-encoded space makes the id fail isSafeId, so it is rejected rather than decoded.
    assertNull(BootLaunchTarget.conversationIdFromUrl("https://app.example/c/a%20b", HOST));
    assertNull(BootLaunchTarget.conversationIdFromUrl("https://app.example", HOST));
  }

  @Test
  public void roomIdsComeOnlyFromPlainOwnHostRoomPaths() {
    // A trailing slash, a query and a fragment are tolerated, but an extra path segment, a
    // subdomain, an empty id and a /c/ path are each rejected.
    assertEquals("r-1", RoomRoute.roomIdFromUrl("https://app.example/rooms/r-1/?x#y", HOST));
    assertNull(RoomRoute.roomIdFromUrl("https://app.example/rooms/r1/chat", HOST));
    assertNull(RoomRoute.roomIdFromUrl("https://chat.app.example/rooms/r1", HOST));
    assertNull(RoomRoute.roomIdFromUrl("https://app.example/rooms/", HOST));
    assertNull(RoomRoute.roomIdFromUrl("https://app.example/c/r1", HOST));
    // The trailing slash of the base is removed before /rooms/ is appended, so no double slash
    // appears.
    assertEquals("https://app.example/rooms/r1", RoomRoute.webUrl("https://app.example/", "r1"));
  }

  @Test
  public void idsAreShortUrlSafeAscii() {
    // 6 + 122 = 128 characters is accepted and 129 is rejected. Non-ASCII 'å', a slash and an
    // empty id also fail.
    assertTrue(BootLaunchTarget.isSafeId("A_z-09" + "x".repeat(122)));
    assertFalse(BootLaunchTarget.isSafeId("x".repeat(129)));
    assertFalse(BootLaunchTarget.isSafeId("rum-å"));
    assertFalse(BootLaunchTarget.isSafeId("a/b"));
    assertFalse(BootLaunchTarget.isSafeId(""));
  }

  @Test
  public void launchRoutePrefersCachedRouteThenConversationThenStart() {
    // The cached route is used when it is valid. Otherwise the route becomes /c/ plus the
    // conversation id when that id is safe, and otherwise /start. "a b" fails because of the
    // space.
    assertEquals("/c/x", BootLaunchTarget.resolveRoute("/c/x", "abc"));
    assertEquals("/c/abc", BootLaunchTarget.resolveRoute("//evil.example", "abc"));
    assertEquals("/start", BootLaunchTarget.resolveRoute(null, "a b"));
    // Extra trailing slashes on the base are trimmed, and "c/x" lacks its leading slash, so the
    // invalid route becomes /start.
    assertEquals("https://app.example/start", BootLaunchTarget.withBase("https://app.example//", "c/x"));
    // A link on the own host is used as given, query included. A foreign-host link falls back to
    // the cached route /c/z.
    assertEquals("https://app.example/c/x?y", BootLaunchTarget.resolveTargetUrl(
        "https://app.example", "https://app.example/c/x?y", HOST, "/c/z", null));
    assertEquals("https://app.example/c/z", BootLaunchTarget.resolveTargetUrl(
        "https://app.example", "https://evil.example/c/x", HOST, "/c/z", null));
  }

  @Test
  public void sessionCookieNeedsTheFirstExactlyNamedPairToHaveAValue() {
    // Only the first pair named exactly fensatix_sid decides. A blank value fails even when a
    // later pair has one, a name with no '=' has no value, and a longer name that merely ends in
    // the cookie name does not match.
    assertTrue(BootSessionCookie.isPresent("a=1; fensatix_sid=s1; b"));
    assertFalse(BootSessionCookie.isPresent(null));
    assertFalse(BootSessionCookie.isPresent("fensatix_sid"));
    assertFalse(BootSessionCookie.isPresent("fensatix_sid= ; fensatix_sid=s1"));
    assertFalse(BootSessionCookie.isPresent("xfensatix_sid=s1"));
  }
}
