/* Stand-in for LiveKit's event holder: a room's events as a kotlinx-coroutines SharedFlow. */
package io.livekit.android.events;

import kotlinx.coroutines.flow.SharedFlow;

public final class EventListenable<T> {
    private final SharedFlow<T> events;

    public EventListenable(SharedFlow<T> events) {
        this.events = events;
    }

    public SharedFlow<T> getEvents() {
        return events;
    }
}
