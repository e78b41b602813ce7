/* Stand-in for LiveKit's LiveKitOverrides; the app passes the defaults. */
package io.livekit.android;

public class LiveKitOverrides {
}
