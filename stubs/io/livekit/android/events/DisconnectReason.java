/* Stand-in for LiveKit's reasons why a room ends. */
package io.livekit.android.events;

public enum DisconnectReason {
    UNKNOWN_REASON,
    CLIENT_INITIATED,
    DUPLICATE_IDENTITY,
    SERVER_SHUTDOWN,
    PARTICIPANT_REMOVED,
    ROOM_DELETED,
    USER_REJECTED
}
