/* Stand-in for LiveKit's video track: it keeps the renderers that show it. */
package io.livekit.android.room.track;

import io.livekit.android.renderer.TextureViewRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends Track {
    private final List<TextureViewRenderer> renderers = new CopyOnWriteArrayList<>();

    public void addRenderer(TextureViewRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(TextureViewRenderer renderer) {
        renderers.remove(renderer);
    }
}
