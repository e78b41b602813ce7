/*
 * Stand-in for LiveKit's Android SDK (WebRTC, camera, microphone, renderer and media server can't
 * run on this JVM). The rooms it creates live in memory; see Room for the media server's side.
 */
package io.livekit.android;

import android.content.Context;

import io.livekit.android.room.Room;

public final class LiveKit {
    public static final LiveKit INSTANCE = new LiveKit();

    private volatile Room lastRoom;

    private LiveKit() {
    }

    public void init(Context context) {
    }

    public Room create(Context context, RoomOptions options, LiveKitOverrides overrides) {
        Room room = new Room();
        lastRoom = room;
        return room;
    }

    /** The media server's side: the room created last, for a run or a test to drive. */
    public Room lastRoom() {
        return lastRoom;
    }
}
