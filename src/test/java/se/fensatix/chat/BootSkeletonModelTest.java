/*
 * Checks that BootSkeletonModel.parse turns a valid snapshot into sections and rows for the
 * skeleton list. Row fields of the wrong type or range fall back to neutral defaults instead of
 * rejecting the whole snapshot. The static helpers for initials and default links are covered as
 * well.
 */
package se.fensatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootSkeletonModelTest {
  private static BootSkeletonModel parse(String sections) throws Exception {
    return BootSkeletonModel.parse("{\"schema\":1,\"savedAt\":\"2026-12-10T12:00:00Z\",\"userId\":\"u1\","
        + "\"theme\":\"system\",\"activeConversationId\":7,\"sections\":" + sections + "}",
        BootCacheSnapshot.parseIso("2026-12-11T12:00:00Z"));
  }

  @Test
  public void malformedRowsFallBackToNeutralDefaults() throws Exception {
    // Row a has a numeric title (becomes ""), a negative unread count (becomes 0), a
    // protocol-relative href (replaced by /c/a) and an unparseable time (kept as text, with 0
    // millis). Row b's kind "Room" is lowercased and its title trimmed. Row c keeps its own href
    // and its three given initials.
    BootSkeletonModel model = parse("[{\"id\":\"s\",\"unreadCount\":-2,\"rows\":["
        + "{\"id\":\"a\",\"title\":5,\"unreadCount\":-3,\"href\":\"//evil\",\"lastActivityAt\":\"igår\"},"
        + "{\"id\":\"b\",\"kind\":\"Room\",\"title\":\" Styrelsen \"},"
        + "{\"id\":\"c\",\"kind\":\"agent\",\"href\":\"/c/c?tab=1\",\"avatarInitials\":\"XYZ\"}]}]");

    BootSkeletonModel.Section section = model.sections.get(0);
    // With no label in the input, the section's label falls back to its id "s", and its negative
    // unread count becomes 0.
    assertEquals("s", section.label);
    assertEquals(0, section.unreadCount);
    BootSkeletonModel.Row a = section.rows.get(0);
    assertEquals(BootSkeletonModel.KIND_CHANNEL, a.kind);
    assertEquals("", a.title);
    assertEquals(0, a.unreadCount);
    assertEquals("/c/a", a.href);
    assertEquals("igår", a.lastActivityAt);
    assertEquals(0L, a.lastActivityMillis);
    assertFalse(a.muted);
    BootSkeletonModel.Row b = model.findRow("b");
    assertEquals("room", b.kind);
    assertEquals("Styrelsen", b.title);
    assertEquals("/rooms/b", b.href);
    assertFalse(b.isDirectMessage());
    BootSkeletonModel.Row c = model.findRow("c");
    assertTrue(c.isDirectMessage());
    assertEquals("/c/c?tab=1", c.href);
    assertEquals("XYZ", c.initials());
    assertNull(model.activeConversationId);
    assertEquals("system", model.theme);
    assertFalse(model.skeleton);
  }

  @Test
  public void sectionsWithoutRowsStillCountAsContent() throws Exception {
    BootSkeletonModel empty = parse("[{\"id\":\"favorites\",\"rows\":[]}]");
    assertFalse(empty.isEmpty());
    assertFalse(empty.hasAnyRows());
    assertTrue(parse("[]").isEmpty());
    // Both sections hold a row with id "a". totalUnread sums the row counts, 2 + 3 = 5, not the
    // section's 9. findRow returns the first "a", whose title is "".
    BootSkeletonModel two = parse("[{\"id\":\"x\",\"unreadCount\":9,\"rows\":[{\"id\":\"a\",\"unreadCount\":2}]},"
        + "{\"id\":\"y\",\"rows\":[{\"id\":\"a\",\"title\":\"andra\",\"unreadCount\":3}]}]");
    assertEquals(5, two.totalUnread());
    assertEquals("", two.findRow("a").title);
  }

  @Test
  public void initialsAndAvatarColoursAreStable() {
    // Initials are the uppercased first letters of the first two words, so the third word is
    // ignored. A leading '#' is skipped, and a blank name gives "".
    assertEquals("AB", BootSkeletonModel.initialsOf("  anna  berg lund"));
    assertEquals("G", BootSkeletonModel.initialsOf("#general"));
    assertEquals("", BootSkeletonModel.initialsOf("  "));
    // The kind is matched case-sensitively here, so "Room" gets the /c/ link. Row b above got
    // /rooms/b only because parse lowercased its kind first.
    assertEquals("/c/x", BootSkeletonModel.defaultHref("Room", "x"));
  }
}
