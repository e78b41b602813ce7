package se.fensatix.chat;

/** Avgör om skelettet och rumsvyn ritas mörka utifrån cachens tema. */
final class BootTheme {
  private BootTheme() {}

  /** "dark" är mörkt och "light" ljust; allt annat, även "system" och null, följer systemet. */
  static boolean isDark(String theme, boolean systemDark) {
    if ("dark".equals(theme)) return true;
    if ("light".equals(theme)) return false;
    return systemDark;
  }
}
