/* Stand-in for LiveKit's background-blur processor: it keeps whether it is enabled and disposed. */
package io.livekit.android.track.processing.video;

import kotlinx.coroutines.CoroutineDispatcher;

public class VirtualBackgroundVideoProcessor {
    private boolean enabled;
    private boolean disposed;

    public VirtualBackgroundVideoProcessor(Object eglBase, CoroutineDispatcher dispatcher, float blurRadius) {
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
