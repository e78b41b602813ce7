/*
 * Stand-in for LiveKit's Room, kept in memory. connect records the URL and token and sends
 * Connected on the room's event flow. The methods under "media server" are the server's side: a
 * run or a test adds and removes remote participants, changes who speaks, reconnects and ends the
 * room, and each sends the event that the SDK sends.
 */
package io.livekit.android.room;

import io.livekit.android.ConnectOptions;
import io.livekit.android.events.DisconnectReason;
import io.livekit.android.events.EventListenable;
import io.livekit.android.events.RoomEvent;
import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.participant.LocalParticipant;
import io.livekit.android.room.participant.RemoteParticipant;
import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.VideoTrack;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public class Room {
    /** The room's EGL context holder. */
    public static final class LkObjects {
        private final Object eglBase = new Object();

        public Object getEglBase() {
            return eglBase;
        }
    }

    // The last event is replayed, so a collector that starts after connect still sees Connected.
    private final MutableSharedFlow<RoomEvent> flow =
            SharedFlowKt.MutableSharedFlow(1, 64, BufferOverflow.DROP_OLDEST);
    private final EventListenable<RoomEvent> events = new EventListenable<>(flow);
    private final LkObjects lkObjects = new LkObjects();
    private final LocalParticipant localParticipant = new LocalParticipant("local", null);
    private final Map<String, RemoteParticipant> remoteParticipants = new LinkedHashMap<>();
    private volatile String url;
    private volatile String token;
    private volatile boolean connected;

    /**
     * Unlike LiveKit's suspending connect, this never suspends, contacts a server or fails. It
     * ignores the continuation and options, so FailedToConnect is never sent, and each call sends
     * Connected again.
     */
    public Object connect(String url, String token, ConnectOptions options,
            Continuation<? super Unit> continuation) {
        this.url = url;
        this.token = token;
        connected = true;
        flow.tryEmit(new RoomEvent.Connected());
        return Unit.INSTANCE;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public synchronized Map<String, RemoteParticipant> getRemoteParticipants() {
        return new LinkedHashMap<>(remoteParticipants);
    }

    public EventListenable<RoomEvent> getEvents() {
        return events;
    }

    public LkObjects getLkObjects() {
        return lkObjects;
    }

    public void initVideoRenderer(TextureViewRenderer renderer) {
        renderer.init(lkObjects.getEglBase());
    }

    public void disconnect() {
        end(DisconnectReason.CLIENT_INITIATED);
    }

    public synchronized void release() {
        remoteParticipants.clear();
        localParticipant.unpublish(Track.Source.CAMERA);
        localParticipant.unpublish(Track.Source.MICROPHONE);
    }

    // ===== Media server =====

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Only the camera track sends TrackSubscribed here. The microphone is published unmuted with
     * no event, whereas LiveKit also reports each subscribed audio track.
     */
    public RemoteParticipant addRemoteParticipant(String identity, String name, boolean camera) {
        RemoteParticipant participant = new RemoteParticipant(identity, name);
        participant.publish(Track.Source.MICROPHONE, new Track(), true);
        synchronized (this) {
            remoteParticipants.put(identity, participant);
        }
        flow.tryEmit(new RoomEvent.ParticipantConnected());
        if (camera) {
            participant.publish(Track.Source.CAMERA, new VideoTrack(), true);
            flow.tryEmit(new RoomEvent.TrackSubscribed());
        }
        return participant;
    }

    public void removeRemoteParticipant(String identity) {
        RemoteParticipant participant;
        synchronized (this) {
            participant = remoteParticipants.remove(identity);
        }
        if (participant == null) return;
        if (participant.getTrackPublication(Track.Source.CAMERA) != null) {
            participant.unpublish(Track.Source.CAMERA);
            flow.tryEmit(new RoomEvent.TrackUnsubscribed());
        }
        flow.tryEmit(new RoomEvent.ParticipantDisconnected());
    }

    public void setSpeaking(String identity, boolean speaking, float audioLevel) {
        RemoteParticipant participant = getRemoteParticipants().get(identity);
        if (participant == null) return;
        participant.setSpeaking(speaking, audioLevel);
        flow.tryEmit(new RoomEvent.ActiveSpeakersChanged());
    }

    public void reconnecting() {
        flow.tryEmit(new RoomEvent.Reconnecting());
    }

    public void reconnected() {
        flow.tryEmit(new RoomEvent.Reconnected());
    }

    public void end(DisconnectReason reason) {
        if (!connected) return;
        connected = false;
        flow.tryEmit(new RoomEvent.Disconnected(reason));
    }
}
