/*
 * Checks the pure helpers of RoomParticipantState that order a participant list and derive chips,
 * video tiles, display names and level bars from it. The shared fixtures build one local
 * participant and remotes that differ only in their microphone, speaking and video flags.
 */
package se.fensatix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RoomParticipantStateTest {
  /**
   * The video flag fills two constructor slots, the level is 0.5, and the name is "Namn " followed
   * by the id.
   */
  private static RoomParticipantState.Participant remote(String id, boolean mic, boolean speaking, boolean video) {
    return new RoomParticipantState.Participant(id, "Namn " + id, false, speaking, mic, video, video, 0.5f);
  }

  private static final RoomParticipantState.Participant LOCAL =
      new RoomParticipantState.Participant("me", "Jag Själv", true, false, true, true, false, 0f);

  @Test
  public void localComesFirstAndCapsCountOnlyShownEntries() {
    // Seven entries, with LOCAL placed last and one null among them; the null is not counted,
    // which gives 6.
    List<RoomParticipantState.Participant> all = Arrays.asList(
        remote("a", true, true, false), null, remote("b", false, true, true), remote("c", true, false, true),
        remote("d", true, false, true), remote("e", true, false, true), LOCAL);

    assertEquals(6, RoomParticipantState.participantCount(all));
    List<RoomParticipantState.Chip> chips = RoomParticipantState.chips(all);
    // Six shown entries are cut to four chips, with the local one moved first, so the chips are
    // me, a, b and c.
    assertEquals(4, chips.size());
    assertEquals("me", chips.get(0).participant.id);
    assertTrue(chips.get(1).speaking);
    // Entry b was built with speaking true but with its microphone off, and its chip reports muted
    // and not speaking.
    assertTrue(chips.get(2).muted);
    assertFalse(chips.get(2).speaking);

    List<RoomParticipantState.Tile> tiles = RoomParticipantState.tiles(all);
    // Only entries with video get a tile: me, b, c, d and e qualify, and the four kept are me, b,
    // c and d, since a has no video.
    assertEquals(4, tiles.size());
    assertEquals("me", tiles.get(0).participant.id);
    // Only the local tile is mirrored.
    assertTrue(tiles.get(0).mirror);
    assertEquals("b", tiles.get(1).participant.id);
    assertFalse(tiles.get(1).mirror);
    assertEquals("d", tiles.get(3).participant.id);
    assertTrue(RoomParticipantState.order(null).isEmpty());
  }

  @Test
  public void namesAndLevelBars() {
    // The local participant is always "Du", a remote shows the first word of its name, and a blank
    // name falls back to "Deltagare".
    assertEquals("Du", RoomParticipantState.displayName(LOCAL));
    assertEquals("Namn", RoomParticipantState.displayName(remote("x", true, false, false)));
    assertEquals("Deltagare", RoomParticipantState.displayName(
        new RoomParticipantState.Participant("y", "  ", false, false, true, false, false, 0f)));
    // Four bar heights for a level of 0.5, each between 0 and 4.
    assertArrayEquals(new int[] {4, 3, 4, 2}, RoomParticipantState.bars(0.5f, true));
    // Levels below 0 or above 1 still give bars in that range, and with the second flag false
    // every bar is 0.
    assertArrayEquals(new int[] {2, 1, 3, 0}, RoomParticipantState.bars(-1f, true));
    assertArrayEquals(new int[] {4, 4, 4, 3}, RoomParticipantState.bars(7f, true));
    assertArrayEquals(new int[] {0, 0, 0, 0}, RoomParticipantState.bars(1f, false));
  }
}
