/* Stand-in for LiveKit's remote participant, added and removed by the in-memory Room. */
package io.livekit.android.room.participant;

public class RemoteParticipant extends Participant {
    public RemoteParticipant(String identity, String name) {
        super(identity, name);
    }
}
