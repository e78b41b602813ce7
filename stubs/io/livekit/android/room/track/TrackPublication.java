/* Stand-in for LiveKit's track publication: a participant's track and whether it is muted. */
package io.livekit.android.room.track;

public class TrackPublication {
    private final Track track;
    private volatile boolean muted;

    public TrackPublication(Track track, boolean muted) {
        this.track = track;
        this.muted = muted;
    }

    public Track getTrack() {
        return track;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
