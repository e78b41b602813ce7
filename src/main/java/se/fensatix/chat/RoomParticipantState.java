/*
 * Turns participant snapshots into the state the rooms UI renders: an ordering with local
 * participants first, a capped list of mic chips with four-step meter bars, and a capped list of
 * video tiles. Both chips and tiles are built from order, so they share its local-first sequence
 * and drop null entries. No mutable state is shared between calls.
 */
package se.fensatix.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure participant-state helpers for the rooms UI. Rendering code maps
 * {@link Participant} snapshots into chips and video tiles; this class owns the
 * ordering, capacity limits, signal-meter math, and mirror flags.
 */
public final class RoomParticipantState {
    public static final int MAX_CHIPS = 4;
    public static final int MAX_TILES = 4;

    /**
     * A local participant is always shown under this fixed label, whatever its own name is.
     */
    private static final String LOCAL_NAME = "Du";
    private static final String FALLBACK_NAME = "Deltagare";

    private RoomParticipantState() {}

    /** UI/input model for a participant in the active rooms scene. */
    public static final class Participant {
        public final String id;
        public final String name;
        public final boolean local;
        public final boolean speaking;
        public final boolean micEnabled;
        public final boolean hasVideo;
        public final boolean cameraEnabled;
        public final float audioLevel;

        public Participant(
            String id,
            String name,
            boolean local,
            boolean speaking,
            boolean micEnabled,
            boolean cameraEnabled,
            boolean hasVideo,
            float audioLevel) {
            this.id = id;
            // A null name becomes empty here, so displayName can trim it without a null check and
            // then fall back to FALLBACK_NAME.
            this.name = name == null ? "" : name;
            this.local = local;
            this.speaking = speaking;
            this.micEnabled = micEnabled;
            this.hasVideo = hasVideo;
            this.cameraEnabled = cameraEnabled;
            this.audioLevel = audioLevel;
        }
    }

    /** Top-strip talker/mic chip state. */
    public static final class Chip {
        public final Participant participant;
        public final boolean muted;
        public final boolean speaking;
        /** Four bar heights, each 0..4. All zero when the participant is quiet. */
        public final int[] bars;

        private Chip(Participant participant, boolean muted, boolean speaking, int[] bars) {
            this.participant = participant;
            this.muted = muted;
            this.speaking = speaking;
            this.bars = bars;
        }
    }

    /** Video-grid tile intent. Local tiles get a mirrored camera view. */
    public static final class Tile {
        public final Participant participant;
        public final boolean mirror;

        private Tile(Participant participant) {
            this.participant = participant;
            // The mirror flag is fixed from the local flag when the tile is built.
            this.mirror = participant.local;
        }
    }

    /**
     * Two passes make a stable partition that keeps input order within each group, for example
     * [remoteA, localB, null, remoteC] becomes [localB, remoteA, remoteC]. Null or empty input
     * returns the immutable empty list.
     */
    public static List<Participant> order(List<Participant> participants) {
        if (participants == null || participants.isEmpty()) return Collections.emptyList();
        List<Participant> ordered = new ArrayList<>(participants.size());
        for (Participant p : participants) {
            if (p != null && p.local) ordered.add(p);
        }
        for (Participant p : participants) {
            if (p != null && !p.local) ordered.add(p);
        }
        return ordered;
    }

    public static List<Chip> chips(List<Participant> participants) {
        List<Participant> ordered = order(participants);
        List<Chip> out = new ArrayList<>(Math.min(ordered.size(), MAX_CHIPS));
        for (Participant p : ordered) {
            // The cap counts chips added, and every non-null participant gets a chip, so at most
            // the first four ordered entries appear.
            if (out.size() >= MAX_CHIPS) break;
            // A participant flagged speaking with the mic off is shown muted with all-zero bars,
            // because animation needs both flags.
            boolean animates = p.micEnabled && p.speaking;
            out.add(new Chip(p, !p.micEnabled, animates, bars(p.audioLevel, animates)));
        }
        return out;
    }

    public static List<Tile> tiles(List<Participant> participants) {
        List<Participant> ordered = order(participants);
        List<Tile> out = new ArrayList<>(Math.min(ordered.size(), MAX_TILES));
        for (Participant p : ordered) {
            // Participants without video are skipped and do not count toward the cap, so a later
            // entry can still take one of the four tiles.
            if (out.size() >= MAX_TILES) break;
            // A local participant qualifies by cameraEnabled, and a remote one by hasVideo.
            if ((p.local ? p.cameraEnabled : p.hasVideo)) out.add(new Tile(p));
        }
        return out;
    }

    /** Counts the non-null participant entries. */
    public static int participantCount(List<Participant> participants) {
        if (participants == null) return 0;
        int count = 0;
        for (Participant p : participants) {
            if (p != null) count++;
        }
        return count;
    }

    public static String displayName(Participant participant) {
        if (participant == null) return FALLBACK_NAME;
        if (participant.local) return LOCAL_NAME;
        String name = participant.name.trim();
        if (name.isEmpty()) return FALLBACK_NAME;
        // Only the text before the first space is kept, so "Anna Berg" yields "Anna". After trim,
        // a space is never at index 0.
        int space = name.indexOf(' ');
        return space > 0 ? name.substring(0, space) : name;
    }

    /** Four-bar mapping of the audio level (clamped to 0..1); all zero when not speaking. */
    public static int[] bars(float audioLevel, boolean speaking) {
        if (!speaking) return new int[] { 0, 0, 0, 0 };
        float clamped = audioLevel;
        if (clamped < 0f) clamped = 0f;
        if (clamped > 1f) clamped = 1f;
        // gain is 0..3 after clamping. For example, 0.5 gives round(1.5) = 2, so the bars are {4,
        // 3, 4, 2}, and level 0 gives {2, 1, 3, 0}. A speaking participant therefore never shows
        // all-zero bars.
        int gain = Math.round(clamped * 3f);
        return new int[] {
            clamp(2 + gain),
            clamp(1 + gain),
            clamp(3 + gain),
            clamp(gain)
        };
    }

    /**
     * Holds each bar in 0..4. Since gain is never negative, in practice only the upper bound is
     * hit.
     */
    private static int clamp(int value) {
        if (value < 0) return 0;
        return value > 4 ? 4 : value;
    }
}
