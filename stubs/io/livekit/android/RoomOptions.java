/* Stand-in for LiveKit's RoomOptions; the app passes the defaults. */
package io.livekit.android;

public class RoomOptions {
}
