/*
 * Checks how RoomTokenResult.parse turns an HTTP status and body into an outcome, a token and a
 * reason string, how it derives the WebSocket URL, and the cookie-string helpers that read and
 * replace the single fensatix_csrf value.
 */
package se.fensatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RoomTokenResultTest {
  private static RoomTokenResult.Outcome outcome(int status, String body) {
    return RoomTokenResult.parse(status, body).outcome;
  }

  @Test
  public void statusesMapToOutcomesAndReasons() {
    // Status 201 counts as success, and the token is trimmed from " t " to "t".
    RoomTokenResult ok = RoomTokenResult.parse(201, "{\"token\":\" t \"}");
    assertEquals(RoomTokenResult.Outcome.OK, ok.outcome);
    assertEquals("t", ok.token);
    // The body has no url field, so the URL is built from the https base: its trailing slash is
    // dropped, the scheme becomes wss and /livekit is appended.
    assertEquals("wss://chat.app.example/livekit", RoomTokenResult.webSocketUrl(ok.url, "https://chat.app.example/"));
    assertEquals("wss://x/y", RoomTokenResult.webSocketUrl(" wss://x/y ", "https://chat.app.example"));
    // A blank token or a body that is not JSON gives PARSE, even under status 200.
    assertEquals(RoomTokenResult.Outcome.PARSE, outcome(200, "{\"token\":\"  \"}"));
    assertEquals(RoomTokenResult.Outcome.PARSE, outcome(200, "<html>"));
    // Status 204 is SERVER even when the body carries a token.
    assertEquals(RoomTokenResult.Outcome.SERVER, outcome(204, "{\"token\":\"t\"}"));
    assertEquals(RoomTokenResult.Outcome.SERVER, outcome(302, ""));
    // Only a 403 whose error is csrf_invalid, in any case, gives CSRF_REJECTED; the same error
    // under 401 is DENIED.
    assertEquals(RoomTokenResult.Outcome.CSRF_REJECTED, outcome(403, "{\"error\":\"CSRF_INVALID\"}"));
    assertEquals(RoomTokenResult.Outcome.DENIED, outcome(401, "{\"error\":\"csrf_invalid\"}"));
    assertEquals(RoomTokenResult.Outcome.DENIED, outcome(403, "{\"error\":\"forbidden\"}"));
    assertEquals("room_not_found", RoomTokenResult.parse(404, null).reason());
    assertEquals("server_error", RoomTokenResult.parse(503, null).reason());
    assertEquals("no_csrf", RoomTokenResult.noCsrf().reason());
  }

  @Test
  public void csrfCookieHelpersKeepOneDoubleSubmitValue() {
    // The first fensatix_csrf entry wins and its value is trimmed, so "b" is returned and "c" is
    // ignored.
    assertEquals("b", RoomTokenResult.csrfFromCookieHeader("a=1; fensatix_csrf = b ; fensatix_csrf=c"));
    assertNull(RoomTokenResult.csrfFromCookieHeader("fensatix_csrf=; x=1"));
    // The old entry and the empty segment are dropped, the other entries keep their order, and the
    // new value is appended last.
    assertEquals("a=1; b; fensatix_csrf=new", RoomTokenResult.withCsrfCookie("a=1; fensatix_csrf=old;; b", "new"));
    // A null value removes the cookie without adding one.
    assertEquals("a=1", RoomTokenResult.withCsrfCookie("a=1; fensatix_csrf=old", null));
    assertEquals("t1", RoomTokenResult.csrfFromSetCookie("fensatix_csrf=t1; Path=/; HttpOnly"));
    assertNull(RoomTokenResult.csrfFromSetCookie("other=1"));
  }
}
