/* Stand-in for LiveKit's ConnectOptions; the app passes the defaults. */
package io.livekit.android;

public class ConnectOptions {
}
