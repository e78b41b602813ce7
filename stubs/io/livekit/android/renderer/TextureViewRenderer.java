/* Stand-in for LiveKit's video renderer: a plain View, since no video frames exist here. */
package io.livekit.android.renderer;

import android.content.Context;
import android.view.View;

public class TextureViewRenderer extends View {
    private Object eglContext;
    private boolean mirror;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public void init(Object eglContext) {
        this.eglContext = eglContext;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void release() {
        eglContext = null;
    }
}
