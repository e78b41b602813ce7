package se.fensatix.chat;

/**
 * Håller reda på om ett möte körs native eller i webvyn, så att samma room_id
 * inte laddas av två klienter samtidigt.
 */
public final class RoomHandoff {

  /** Vilken klient som äger mötet. */
  public enum State { WEB, NATIVE }

  public enum Decision { OPEN, SAME, SWITCH, REJECT }

  /**
   * Starts in web mode with no room.
   */
  private State state = State.WEB;
  private String roomId;

  /** Vad ska hända när ett rum begärs? Ändrar inte tillståndet. */
  public synchronized Decision decide(String requestedRoomId) {
    // An invalid id is rejected whatever the state is.
    if (!BootLaunchTarget.isSafeId(requestedRoomId)) return Decision.REJECT;
    if (state != State.NATIVE) return Decision.OPEN;
    // roomId is always set while the state is NATIVE.
    return requestedRoomId.equals(roomId) ? Decision.SAME : Decision.SWITCH;
  }

  /** Går över till native-läge för ett giltigt rums-id, om inget native-möte redan pågår. */
  public synchronized boolean startNative(String id) {
    // A second native start is refused until finishNative is called.
    if (state == State.NATIVE) return false;
    if (!BootLaunchTarget.isSafeId(id)) return false;
    state = State.NATIVE;
    roomId = id;
    return true;
  }

  /** Webvyn får ladda fritt bara när inget native-möte pågår. */
  public synchronized boolean webMayLoad() {
    return state == State.WEB;
  }

  /** Under ett native-möte får webvyn inte ladda samma rum. */
  public synchronized boolean webMayLoadRoom(String requestedRoomId) {
    if (state == State.WEB) return true;
    // During a native meeting, a null room id or a different room may still load.
    return requestedRoomId == null || !requestedRoomId.equals(roomId);
  }

  public synchronized String nativeRoomId() {
    return state == State.NATIVE ? roomId : null;
  }

  public synchronized boolean isNative() {
    return state == State.NATIVE;
  }

  /** Återgår till webbläge när native-mötet är slut. */
  public synchronized void finishNative() {
    state = State.WEB;
    roomId = null;
  }

  /**
   * Avslutsorsaker som betyder att mötet är slut för användaren ger ingen
   * överlämning; alla andra, även null, lämnas över till webvyn.
   */
  public static boolean shouldHandOffToWeb(String reason) {
    // A null reason counts as unknown and is handed off.
    if (reason == null) return true;
    switch (reason) {
      case "PARTICIPANT_REMOVED":
      case "ROOM_DELETED":
      case "DUPLICATE_IDENTITY":
      case "USER_REJECTED":
      case "CLIENT_INITIATED":
        return false;
      default:
        return true;
    }
  }
}
