/*
 * Combines the shared BootPalette for light or dark mode with three extra meeting colours, all
 * read from colour resources once, when the palette is built.
 */
package se.fensatix.chat;

import android.content.Context;

/**
 * Färger för mötesrummet.
 *
 * {@link #base} är BootPalette för samma ljusa eller mörka läge; övriga färger
 * är mötesspecifika.
 */
final class RoomPalette {

  final BootPalette base;

  final int danger;

  final int dangerSoft;

  final int successSoft;

  private RoomPalette(BootPalette base, int danger, int dangerSoft, int successSoft) {
    this.base = base;
    this.danger = danger;
    this.dangerSoft = dangerSoft;
    this.successSoft = successSoft;
  }

  /**
   * dark chooses both the BootPalette mode and the room_dark_* colours instead of the room_light_*
   * ones, so the two always match.
   */
  static RoomPalette of(Context context, boolean dark) {
    if (dark) {
      return new RoomPalette(BootPalette.of(context, true),
          context.getColor(R.color.room_dark_danger),
          context.getColor(R.color.room_dark_danger_soft),
          context.getColor(R.color.room_dark_success_soft));
    }
    return new RoomPalette(BootPalette.of(context, false),
        context.getColor(R.color.room_light_danger),
        context.getColor(R.color.room_light_danger_soft),
        context.getColor(R.color.room_light_success_soft));
  }
}
