package se.fensatix.chat;

/**
 * Rumstitel som en ren funktion.
 *
 * Titeln tas i första hand ur indexets rad för rummet, i andra hand ur namnet
 * från klicket och annars används "Rum".
 */
public final class RoomEntry {

  private RoomEntry() {
  }

  public static String title(BootSkeletonModel index, String roomId, String clickName) {
    if (index != null && roomId != null) {
      BootSkeletonModel.Row row = index.findRow(roomId);
      // The row must be of kind "room" and have a non-blank title. The title is returned
      // untrimmed.
      if (row != null && BootSkeletonModel.KIND_ROOM.equals(row.kind) && row.title != null && !row.title.trim().isEmpty()) {
        return row.title;
      }
    }
    // A blank click name falls through to the fixed fallback.
    if (clickName != null && !clickName.trim().isEmpty()) return clickName;
    return "Rum";
  }
}
