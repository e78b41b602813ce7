/*
 * Stand-in for LiveKit's local participant. Turning the microphone or camera on publishes a track
 * (the camera a LocalVideoTrack), turning it off mutes it; each call completes at once.
 */
package io.livekit.android.room.participant;

import io.livekit.android.room.track.LocalVideoTrack;
import io.livekit.android.room.track.Track;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public class LocalParticipant extends Participant {
    public LocalParticipant(String identity, String name) {
        super(identity, name);
    }

    public Object setMicrophoneEnabled(boolean enabled, Continuation<? super Unit> continuation) {
        publish(Track.Source.MICROPHONE, new Track(), enabled);
        return Unit.INSTANCE;
    }

    public Object setCameraEnabled(boolean enabled, Continuation<? super Unit> continuation) {
        publish(Track.Source.CAMERA, new LocalVideoTrack(), enabled);
        return Unit.INSTANCE;
    }
}
