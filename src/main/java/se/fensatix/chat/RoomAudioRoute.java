package se.fensatix.chat;

/**
 * Ljudpolicy för ett möte: ljudläge, högtalartelefon och om mikrofonen ska
 * stängas av när ljudfokus förloras.
 */
public final class RoomAudioRoute {

  /** Ljudläge i och utanför mötet. */
  public enum Mode { NORMAL, IN_COMMUNICATION }

  private RoomAudioRoute() {
  }

  /**
   * In a meeting the mode is IN_COMMUNICATION, otherwise NORMAL.
   */
  public static Mode modeFor(boolean inRoom) {
    return inRoom ? Mode.IN_COMMUNICATION : Mode.NORMAL;
  }

  /** Högtalartelefon på under mötet, av efter avgång. */
  public static boolean speakerphoneFor(boolean inRoom) {
    // Speakerphone follows the in-room state directly.
    return inRoom;
  }

  /** Mikrofonen stängs av när ljudfokus förloras. */
  public static boolean muteMicOnFocusLoss() {
    // Always true, so RoomAudio always reports focus loss.
    return true;
  }
}
