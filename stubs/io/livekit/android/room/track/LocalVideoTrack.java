/*
 * Stand-in for LiveKit's local camera track: which camera it captures from, and the processor it
 * was last restarted with.
 */
package io.livekit.android.room.track;

import io.livekit.android.track.processing.video.VirtualBackgroundVideoProcessor;

public class LocalVideoTrack extends VideoTrack {
    public enum CameraPosition { FRONT, BACK }

    /** Capture options: the camera in use. */
    public static final class Options {
        public final CameraPosition position;

        public Options(CameraPosition position) {
            this.position = position;
        }
    }

    private volatile Options options = new Options(CameraPosition.FRONT);
    private volatile VirtualBackgroundVideoProcessor processor;

    public Options getOptions() {
        return options;
    }

    public VirtualBackgroundVideoProcessor getVideoProcessor() {
        return processor;
    }

    public void restartTrack(Options options, VirtualBackgroundVideoProcessor processor) {
        this.options = options;
        this.processor = processor;
    }

    /** Without a device or position, switches to the other camera. */
    public void switchCamera(String deviceId, CameraPosition position) {
        CameraPosition next = position != null ? position
                : options.position == CameraPosition.FRONT ? CameraPosition.BACK : CameraPosition.FRONT;
        options = new Options(next);
    }
}
