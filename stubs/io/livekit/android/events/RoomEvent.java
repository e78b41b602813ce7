/* Stand-in for LiveKit's room events, as the in-memory Room sends them. */
package io.livekit.android.events;

/**
 * Unlike LiveKit's events, which carry the room and the participant or track concerned, these
 * carry nothing but the reason on Disconnected.
 */
public abstract class RoomEvent {
    public static final class Connected extends RoomEvent {
    }

    public static final class Reconnecting extends RoomEvent {
    }

    public static final class Reconnected extends RoomEvent {
    }

    public static final class ParticipantConnected extends RoomEvent {
    }

    public static final class ParticipantDisconnected extends RoomEvent {
    }

    public static final class TrackSubscribed extends RoomEvent {
    }

    public static final class TrackUnsubscribed extends RoomEvent {
    }

    public static final class TrackMuted extends RoomEvent {
    }

    public static final class TrackUnmuted extends RoomEvent {
    }

    public static final class ActiveSpeakersChanged extends RoomEvent {
    }

    public static final class FailedToConnect extends RoomEvent {
    }

    public static final class Disconnected extends RoomEvent {
        private final DisconnectReason reason;

        public Disconnected(DisconnectReason reason) {
            this.reason = reason;
        }

        public DisconnectReason getReason() {
            return reason;
        }
    }
}
