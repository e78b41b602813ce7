/* Stand-in for LiveKit's participant: identity, name, published tracks and speaking state. */
package io.livekit.android.room.participant;

import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Participant {
    /** The participant's info from the media server. */
    public static final class Info {
        private final String identity;

        Info(String identity) {
            this.identity = identity;
        }

        public String getIdentity() {
            return identity;
        }
    }

    private final Info info;
    private final String name;
    /**
     * There is one publication per source, whereas LiveKit keys publications by track SID.
     * Publishing a second track from the same source keeps the first track and only changes its
     * mute flag.
     */
    private final Map<Track.Source, TrackPublication> publications = new ConcurrentHashMap<>();
    private volatile boolean speaking;
    private volatile float audioLevel;

    public Participant(String identity, String name) {
        this.info = new Info(identity);
        this.name = name;
    }

    public Info getParticipantInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public float getAudioLevel() {
        return audioLevel;
    }

    public boolean isCameraEnabled() {
        return isPublished(Track.Source.CAMERA);
    }

    public boolean isMicrophoneEnabled() {
        return isPublished(Track.Source.MICROPHONE);
    }

    public TrackPublication getTrackPublication(Track.Source source) {
        return publications.get(source);
    }

    /** The media server's side: the level it last measured for this participant. */
    public void setSpeaking(boolean speaking, float audioLevel) {
        this.speaking = speaking;
        this.audioLevel = audioLevel;
    }

    /** Publishes a track, or unmutes or mutes the one already published from that source. */
    public void publish(Track.Source source, Track track, boolean enabled) {
        TrackPublication publication = publications.get(source);
        if (publication == null) {
            publications.put(source, new TrackPublication(track, !enabled));
        } else {
            publication.setMuted(!enabled);
        }
    }

    public void unpublish(Track.Source source) {
        publications.remove(source);
    }

    private boolean isPublished(Track.Source source) {
        TrackPublication publication = publications.get(source);
        return publication != null && !publication.getMuted();
    }
}
