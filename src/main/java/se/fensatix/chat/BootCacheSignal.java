/*
 * Holds a process-wide list of listeners and fans out ready and cleared events to them
 * synchronously, on the caller's thread. The plugin dispatches ready after saving the route and
 * cleared before deleting the cache.
 */
package se.fensatix.chat;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sprider cachens livscykelhändelser till registrerade lyssnare: att en rutt signalerats färdig
 * (ready) och att cachen raderats (cleared).
 */
public final class BootCacheSignal {

    /** Mottagare av cachens livscykel. */
    public interface Listener {
        void onReady(String route);

        void onCleared();
    }

    // CopyOnWrite: registrering och dispatch kan ske från olika trådar.
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private BootCacheSignal() {
    }

    public static void register(Listener listener) {
        // Null is ignored, and addIfAbsent keeps a listener from being called twice per event.
        if (listener != null) LISTENERS.addIfAbsent(listener);
    }

    public static void unregister(Listener listener) {
        if (listener != null) LISTENERS.remove(listener);
    }

    public static void dispatchReady(String route) {
        // Iteration runs over a snapshot of the list, so a listener may unregister itself during
        // dispatch.
        for (Listener listener : LISTENERS) {
            try {
                listener.onReady(route);
            } catch (RuntimeException e) {
                // En trasig lyssnare ska inte stoppa de andra.
            }
        }
    }

    public static void dispatchCleared() {
        for (Listener listener : LISTENERS) {
            try {
                listener.onCleared();
            } catch (RuntimeException e) {
                // En trasig lyssnare ska inte stoppa de andra.
            }
        }
    }

    /** @VisibleForTesting */
    static int listenerCount() {
        return LISTENERS.size();
    }

    /** @VisibleForTesting */
    static void resetForTests() {
        LISTENERS.clear();
    }
}
