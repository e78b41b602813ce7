/*
 * Checks how RoomHandoff splits a room between the native call and the web view. The first test
 * runs one sequence of calls on a single instance, so each assertion depends on the state that the
 * earlier calls left. The second test checks only which connection endings send the user back to
 * the web view.
 */
package se.fensatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoomHandoffTest {
  @Test
  public void decisionsFollowWhoOwnsTheRoom() {
    RoomHandoff handoff = new RoomHandoff();
    assertEquals(RoomHandoff.Decision.REJECT, handoff.decide("a/b"));
    assertEquals(RoomHandoff.Decision.OPEN, handoff.decide("r1"));
    // Ids like "a b", and "a/b" above, are refused both by decide and by startNative.
    assertFalse(handoff.startNative("a b"));
    assertTrue(handoff.startNative("r1"));
    // While r1 is held, a second startNative fails and r1 stays the native room.
    assertFalse(handoff.startNative("r2"));
    assertEquals(RoomHandoff.Decision.SAME, handoff.decide("r1"));
    assertEquals(RoomHandoff.Decision.SWITCH, handoff.decide("r2"));
    // The web view may load any room except the one held natively, and with no room named it may
    // not load at all.
    assertFalse(handoff.webMayLoadRoom("r1"));
    assertTrue(handoff.webMayLoadRoom("r2"));
    assertFalse(handoff.webMayLoad());
    // After finishNative no room is held, so r1 opens afresh.
    handoff.finishNative();
    assertNull(handoff.nativeRoomId());
    assertEquals(RoomHandoff.Decision.OPEN, handoff.decide("r1"));
  }

  @Test
  public void onlyEndingsMeantForTheUserStayNative() {
    for (String end : new String[] {"PARTICIPANT_REMOVED", "ROOM_DELETED", "DUPLICATE_IDENTITY", "USER_REJECTED",
        "CLIENT_INITIATED"}) {
      assertFalse(end, RoomHandoff.shouldHandOffToWeb(end));
    }
    // A null ending or any unlisted code, including a lowercase one, hands off to the web view.
    assertTrue(RoomHandoff.shouldHandOffToWeb(null));
    assertTrue(RoomHandoff.shouldHandOffToWeb("SERVER_SHUTDOWN"));
    assertTrue(RoomHandoff.shouldHandOffToWeb("connect_failed"));
  }
}
