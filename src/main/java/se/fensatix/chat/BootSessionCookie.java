package se.fensatix.chat;

/**
 * Pure cookie-header inspection: reports whether the session cookie is set
 * to a non-blank value.
 */
public final class BootSessionCookie {
  public static final String NAME = "fensatix_sid";

  private BootSessionCookie() {}

  /**
   * A null header or a pair without '=' counts as absent. The first pair named exactly NAME
   * decides, so "fensatix_sid= ; fensatix_sid=x" reports false.
   */
  public static boolean isPresent(String cookieHeader) {
    if (cookieHeader == null) return false;
    for (String pair : cookieHeader.split(";")) {
      int separator = pair.indexOf('=');
      if (separator < 0) continue;
      String name = pair.substring(0, separator).trim();
      if (!NAME.equals(name)) continue;
      return !pair.substring(separator + 1).trim().isEmpty();
    }
    return false;
  }
}
