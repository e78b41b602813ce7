/*
 * Resolves seventeen colour ints for the native boot skeleton from Android colour resources,
 * choosing the boot_dark_* or boot_light_* family by a single flag. The constructor is private, so
 * of() is the only way to build one, and every colour is read from the given Context once, at
 * creation. After that the palette is fixed, and adapter code reads its fields directly by role:
 * for example, fg for primary text, fgSubtle for icon tints, and accent with accentFg for badge
 * background and text.
 */
package se.fensatix.chat;

import android.content.Context;

/**
 * Colour set for the native boot skeleton. {@link #of} only has to pick the
 * dark or light resource set.
 */
final class BootPalette {
  /**
   * Each field holds a resolved colour int, not a resource id, and all are final, so switching
   * themes means building a new palette.
   */
  final int bg;
  final int surface;
  final int surface2;
  final int surface3;
  final int fg;
  final int fgMuted;
  final int fgSubtle;
  final int border;
  final int accent;
  final int accentFg;
  final int accentSoft;
  final int mention;
  final int mentionFg;
  final int warning;
  final int warningSoft;
  final int secure;
  final int success;

  private BootPalette(
    int bg,
    int surface,
    int surface2,
    int surface3,
    int fg,
    int fgMuted,
    int fgSubtle,
    int border,
    int accent,
    int accentFg,
    int accentSoft,
    int mention,
    int mentionFg,
    int warning,
    int warningSoft,
    int secure,
    int success
  ) {
    // Every parameter is an int, so arguments passed in the wrong order still compile; the order
    // here must match the call sites in of().
    this.bg = bg; this.surface = surface; this.surface2 = surface2; this.surface3 = surface3;
    this.fg = fg; this.fgMuted = fgMuted; this.fgSubtle = fgSubtle; this.border = border;
    this.accent = accent; this.accentFg = accentFg; this.accentSoft = accentSoft;
    this.mention = mention; this.mentionFg = mentionFg; this.warning = warning;
    this.warningSoft = warningSoft; this.secure = secure; this.success = success;
  }

  /**
   * The dark flag, not the context's own night mode, picks which resource names are read. Both
   * branches pass colours in the constructor's parameter order, so a new colour must go into the
   * field list, the constructor and both branches at the same position.
   */
  static BootPalette of(Context context, boolean dark) {
    if (dark) {
      return new BootPalette(
        context.getColor(R.color.boot_dark_bg),
        context.getColor(R.color.boot_dark_surface),
        context.getColor(R.color.boot_dark_surface2),
        context.getColor(R.color.boot_dark_surface3),
        context.getColor(R.color.boot_dark_fg),
        context.getColor(R.color.boot_dark_fg_muted),
        context.getColor(R.color.boot_dark_fg_subtle),
        context.getColor(R.color.boot_dark_border),
        context.getColor(R.color.boot_dark_accent),
        context.getColor(R.color.boot_dark_accent_fg),
        context.getColor(R.color.boot_dark_accent_soft),
        context.getColor(R.color.boot_dark_mention),
        context.getColor(R.color.boot_dark_mention_fg),
        context.getColor(R.color.boot_dark_warning),
        context.getColor(R.color.boot_dark_warning_soft),
        context.getColor(R.color.boot_dark_secure),
        context.getColor(R.color.boot_dark_success)
      );
    }
    return new BootPalette(
      context.getColor(R.color.boot_light_bg),
      context.getColor(R.color.boot_light_surface),
      context.getColor(R.color.boot_light_surface2),
      context.getColor(R.color.boot_light_surface3),
      context.getColor(R.color.boot_light_fg),
      context.getColor(R.color.boot_light_fg_muted),
      context.getColor(R.color.boot_light_fg_subtle),
      context.getColor(R.color.boot_light_border),
      context.getColor(R.color.boot_light_accent),
      context.getColor(R.color.boot_light_accent_fg),
      context.getColor(R.color.boot_light_accent_soft),
      context.getColor(R.color.boot_light_mention),
      context.getColor(R.color.boot_light_mention_fg),
      context.getColor(R.color.boot_light_warning),
      context.getColor(R.color.boot_light_warning_soft),
      context.getColor(R.color.boot_light_secure),
      context.getColor(R.color.boot_light_success)
    );
  }
}
