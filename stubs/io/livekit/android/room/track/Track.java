/* Stand-in for LiveKit's media track: here only its source matters. */
package io.livekit.android.room.track;

public class Track {
    public enum Source { CAMERA, MICROPHONE }
}
