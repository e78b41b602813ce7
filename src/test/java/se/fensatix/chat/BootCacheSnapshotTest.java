/*
 * Exercises BootCacheSnapshot.validate, which takes snapshot text and a current time and either
 * returns a Header or throws InvalidSnapshot carrying one Error code. Each case starts from the
 * minimal valid template built by json() and breaks one field with a string replace. Where two
 * fields are broken, the expected code shows which check runs first. ISO time parsing and
 * formatting and the app-relative route check are covered too.
 */
package se.fensatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BootCacheSnapshotTest {
  /**
   * NOW is seven days after the template's savedAt, so the template passes the age check.
   */
  private static final long NOW = BootCacheSnapshot.parseIso("2026-12-17T12:00:00.000Z");
  private static final String SAVED = "\"savedAt\":\"2026-12-10T12:00:00.000Z\"";

  private static String json(String fields) {
    // The extra fields are appended after the sections array, so each caller must begin them with
    // a comma.
    return "{\"schema\":1," + SAVED + ",\"userId\":\"u1\",\"theme\":\"light\",\"sections\":[]" + fields + "}";
  }

  /**
   * Returns the rejection code. fail throws when the input was accepted, so the final return is
   * never reached; it is there only because the compiler requires it.
   */
  private static BootCacheSnapshot.Error error(String json) {
    try {
      BootCacheSnapshot.validate(json, NOW);
    } catch (BootCacheSnapshot.InvalidSnapshot e) {
      return e.code;
    }
    fail("accepted: " + json);
    return null;
  }

  @Test
  public void eachFieldHasItsErrorCodeAndTheFirstFailingFieldWins() {
    assertEquals(BootCacheSnapshot.Error.INVALID_JSON, error("  "));
    assertEquals(BootCacheSnapshot.Error.INVALID_JSON, error("{\"schema\":"));
    // Both schema and savedAt are wrong here, yet INVALID_SCHEMA is reported, so the schema check
    // runs before savedAt. A quoted "1" is not accepted as schema 1.
    assertEquals(BootCacheSnapshot.Error.INVALID_SCHEMA, error("{\"schema\":\"1\",\"savedAt\":\"x\"}"));
    assertEquals(BootCacheSnapshot.Error.INVALID_SCHEMA, error(json("").replace("\"schema\":1", "\"schema\":2")));
    // February 30 does not exist, so the savedAt parser rejects impossible calendar dates instead
    // of rolling them over.
    assertEquals(BootCacheSnapshot.Error.INVALID_SAVED_AT, error(json("").replace("2026-12-10T", "2026-02-30T")));
    assertEquals(BootCacheSnapshot.Error.MISSING_USER, error(json("").replace("\"u1\"", "\"  \"")));
    assertEquals(BootCacheSnapshot.Error.INVALID_COMPANY, error(json(",\"companyId\":7")));
    assertEquals(BootCacheSnapshot.Error.INVALID_THEME,
        error(json("").replace("\"light\"", "\"Dark\"").replace("[]", "{}")));
    // A section without a rows array is rejected, and so is a row whose id is only whitespace.
    assertEquals(BootCacheSnapshot.Error.INVALID_SECTIONS, error(json("").replace("[]", "[{\"id\":\"a\"}]")));
    assertEquals(BootCacheSnapshot.Error.INVALID_SECTIONS,
        error(json("").replace("[]", "[{\"id\":\"a\",\"rows\":[{\"id\":\" \"}]}]")));
    assertEquals(BootCacheSnapshot.Error.INVALID_FLAGS, error(json(",\"flags\":true")));
    assertEquals(BootCacheSnapshot.Error.INVALID_FLAGS, error(json(",\"flags\":{\"skeleton\":\"true\"}")));
  }

  @Test
  public void headerTakesOptionalFieldsAndItsEdges() throws Exception {
    BootCacheSnapshot.Header header = BootCacheSnapshot.validate(
        json(",\"companyId\":\"\",\"flags\":{\"skeleton\":null}").replace("\"schema\":1", "\"schema\":1.0")
            .replace("\"u1\"", "\" u1 \""), NOW);
    assertNull(header.companyId);
    assertFalse(header.skeleton);
    assertEquals("u1", header.userId);
    assertTrue(BootCacheSnapshot.validate(json(",\"flags\":{\"skeleton\":true}"), NOW).skeleton);
  }

  @Test
  public void sizeIsCountedInUtf8BytesBeforeParsing() throws Exception {
    String base = json(",\"pad\":\"\"");
    // The template is plain ASCII, so its length in chars equals its UTF-8 byte count. Padding
    // with room 'a' characters makes the text exactly MAX_BYTES, which is still accepted.
    int room = BootCacheSnapshot.MAX_BYTES - base.length();
    String fits = base.replace("\"pad\":\"\"", "\"pad\":\"" + "a".repeat(room) + "\"");
    assertEquals(BootCacheSnapshot.MAX_BYTES, BootCacheSnapshot.validate(fits, NOW).sizeBytes);
    // Swapping the last 'a' for 'å' keeps the char count but adds one UTF-8 byte, pushing the text
    // one byte past the limit.
    assertEquals(BootCacheSnapshot.Error.TOO_LARGE, error(fits.replace("a\"}", "å\"}")));
    // This text is not even valid JSON, yet TOO_LARGE is reported, which shows the size check runs
    // before any parsing.
    assertEquals(BootCacheSnapshot.Error.TOO_LARGE, error("{" + " ".repeat(BootCacheSnapshot.MAX_BYTES)));
  }

  @Test
  public void snapshotsExpireAfterExactlyFourteenDays() throws Exception {
    long saved = BootCacheSnapshot.parseIso("2026-12-10T12:00:00.000Z");
    // Exactly savedAt + TTL_MS is still accepted, and so is a clock one minute before savedAt. One
    // millisecond past the TTL is EXPIRED.
    BootCacheSnapshot.validate(json(""), saved + BootCacheSnapshot.TTL_MS);
    BootCacheSnapshot.validate(json(""), saved - 60_000);
    try {
      BootCacheSnapshot.validate(json(""), saved + BootCacheSnapshot.TTL_MS + 1);
      fail();
    } catch (BootCacheSnapshot.InvalidSnapshot e) {
      assertEquals(BootCacheSnapshot.Error.EXPIRED, e.code);
    }
  }

  @Test
  public void isoTimesParseWithOrWithoutMillisAndOffsets() {
    long utc = BootCacheSnapshot.parseIso("2026-12-10T12:00:00Z");
    assertEquals(utc, (long) BootCacheSnapshot.parseIso("2026-12-10T12:00:00.000Z"));
    assertEquals(utc, (long) BootCacheSnapshot.parseIso("2026-12-10T14:00:00+02:00"));
    // The offset may be given as hours only ("+01"). 13:00:00.005+01 is 12:00:00.005 UTC, which is
    // utc + 5 ms.
    assertEquals(utc + 5, (long) BootCacheSnapshot.parseIso("2026-12-10T13:00:00.005+01"));
    // A space in place of the 'T' gives null rather than an exception.
    assertNull(BootCacheSnapshot.parseIso("2026-12-10 12:00:00"));
    assertEquals("2026-12-10T12:00:00.005Z", BootCacheSnapshot.formatIso(utc + 5));
  }

  @Test
  public void routesMustBeAppRelative() {
    assertTrue(BootCacheSnapshot.isValidRoute("/c/abc?x=1#y"));
    // A route must start with a single slash. Protocol-relative "//", a missing leading slash, a
    // backslash, a newline and a tab are each rejected, while a query and a fragment are allowed.
    for (String bad : new String[] {null, "", "c/abc", "//evil.example/x", "/a\\b", "/a\nb", "/a\tb"}) {
      assertFalse(bad, BootCacheSnapshot.isValidRoute(bad));
    }
  }
}
