/*
 * Wraps one LiveKit room for a chat screen. start() tears down any earlier room, creates a new
 * one, connects it and turns the microphone on. stop() cancels event collection, drops the blur
 * processor and video renderers, then disconnects and releases the room. Connect, mic, camera,
 * camera-switch and blur requests are queued on a single-thread worker, so they run one at a time
 * in submission order. Room events are collected on the main dispatcher and turned into listener
 * callbacks and fresh participant snapshots, and every listener callback is posted through the
 * main-thread Handler.
 */
package se.fensatix.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.livekit.android.ConnectOptions;
import io.livekit.android.LiveKit;
import io.livekit.android.LiveKitOverrides;
import io.livekit.android.RoomOptions;
import io.livekit.android.events.RoomEvent;
import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.Room;
import io.livekit.android.room.participant.LocalParticipant;
import io.livekit.android.room.participant.Participant;
import io.livekit.android.room.participant.RemoteParticipant;
import io.livekit.android.room.track.LocalVideoTrack;
import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;
import io.livekit.android.room.track.VideoTrack;
import io.livekit.android.track.processing.video.VirtualBackgroundVideoProcessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Äger LiveKit-rummet och all rums- och deltagarlogik.
 *
 * Trådmodell: alla rum-anrop sker på en egen ExecutorService-arbetare; rumshändelserna samlas på Dispatchers.getMain
 * och lyssnaren anropas via en Handler på Android-huvudtråden.
 */
final class RoomSession {
    private static final String TAG = "RoomSession";

    /**
     * Every callback is delivered through notify(), so it runs on the Android main thread and
     * always after the code that posted it has moved on, even when that code was already on the
     * main thread.
     */
    interface Listener {
        void onConnecting();

        void onConnected();

        void onReconnecting();

        void onReconnected();

        /** Rummet är borta: SDK-fel, misslyckad anslutning eller frånkoppling. */
        void onEnded(String reason);

        /**
         * Each call carries a new list built by participants(), with the local participant first
         * and remote ones ordered by display name.
         */
        void onParticipants(List<RoomParticipantState.Participant> participants);

        void onMicChanged(boolean enabled);

        /**
         * canSwitchCamera is true only when a local camera track is published at the moment the
         * callback runs; after a failed camera change both values arrive as false.
         */
        void onCameraChanged(boolean enabled, boolean canSwitchCamera);

        /**
         * Receives either the decision computed in setBlur, or an effect_failed decision when
         * restarting the track with the processor throws.
         */
        void onEffectChanged(RoomEffectCapability.Decision decision);
    }

    private final Context context;
    private final Listener listener;
    /**
     * Target of notify(): the handler is bound to the main looper, so posted runnables run there
     * whatever thread posts them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Static, so it is shared by all sessions in the process; start() calls LiveKit init only
     * while this is false and sets it once init returns.
     */
    private static volatile boolean sdkInitialized;

    /**
     * Null outside a running session; stop() clears it before disconnecting, which is what the
     * worker's room != rm checks compare against.
     */
    private Room room;
    /**
     * A new single-thread executor per start(); stop() shuts it down and clears the field, so
     * queued work sees null after teardown.
     */
    private ExecutorService worker;
    private Job eventJob;
    /**
     * Created lazily by applyProcessor and reused across restarts until disposeProcessor clears
     * it.
     */
    private VirtualBackgroundVideoProcessor processor;

    /** Bindningar identitet -> spår och ritare; lossas i stop() före room.release(). */
    private final Map<String, RendererBinding> renderers = new HashMap<String, RendererBinding>();

    /**
     * Starts true so isRunning() is false before the first start(); start() clears it and stop()
     * sets it again.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(true);

    /**
     * Volatile because these flags are written on the worker and read from other threads;
     * micEnabled and cameraEnabled are set optimistically before the worker has applied a change.
     */
    private volatile boolean micEnabled = true;
    private volatile boolean cameraEnabled;
    private volatile boolean blurRequested;
    /**
     * Computed once per start() and never recalculated afterwards.
     */
    private volatile boolean blurAvailable;

    RoomSession(Context context, Listener listener) {
        // Keeps only the application context, so the session does not hold on to whatever context
        // the caller passed.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Probes by class name, so the check works whether or not the optional library is on the
     * classpath.
     */
    static boolean hasProcessor() {
        return classPresent("io.livekit.android.track.processing.video.VirtualBackgroundVideoProcessor");
    }

    static boolean hasSegmenter() {
        return classPresent("com.google.mlkit.vision.segmentation.Segmenter");
    }

    private static boolean classPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }

    boolean isRunning() {
        return !stopped.get();
    }

    boolean isCameraEnabled() {
        return cameraEnabled;
    }

    boolean isBlurAvailable() {
        return blurAvailable;
    }

    boolean isBlurRequested() {
        return blurRequested;
    }

    // ===== Livscykel ==========================================================

    /** Skapar rummet och ansluter. */
    void start(final String token, final String endpoint) {
        // Garantera att föregående instans verkligen är nere innan vi monterar om.
        stop();

        // Flags are reset before any callback, so the onConnecting handler already sees a running
        // session with mic on and camera off.
        stopped.set(false);
        micEnabled = true;
        cameraEnabled = false;
        notify(new Runnable() {
            @Override
            public void run() {
                listener.onConnecting();
            }
        });

        // A fresh executor is needed because the stop() call above shut the previous one down with
        // shutdownNow.
        worker = Executors.newSingleThreadExecutor();

        try {
            if (!sdkInitialized) {
                LiveKit.INSTANCE.init(context);
                sdkInitialized = true;
            }
            room = LiveKit.INSTANCE.create(context, new RoomOptions(), new LiveKitOverrides());
        } catch (RuntimeException e) {
            Log.e(TAG, "Kunde inte skapa LiveKit-rummet", e);
            // On creation failure the session ends up stopped with no room, so later controls
            // return at once and a further stop() exits early.
            stopped.set(true);
            notify(new Runnable() {
                @Override
                public void run() {
                    listener.onEnded("sdk_init");
                }
            });
            return;
        }

        // Tillgänglig bara om processorn, ML Kits segmenterare och rummets EGL-kontext finns.
        blurAvailable = hasProcessor() && hasSegmenter() && eglAvailable(room);

        // The collector is launched before connect is queued on the worker.
        startEventCollector();

        // The room is captured so the worker talks to this room even if the field changes, and can
        // compare it with the field to detect teardown.
        final Room rm = room;
        final String url = RoomTokenResult.webSocketUrl(endpoint, "https://chat.example");
        ExecutorService w = worker;
        // The worker field is null here only when a stop() on another thread has cleared it in
        // between.
        if (w == null) {
            return;
        }
        w.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    blocking(new SuspendCall<Unit>() {
                        @Override
                        public Object run(Continuation<? super Unit> cont) throws Exception {
                            // connect is a suspend call; blocking() parks the worker thread until
                            // it completes or throws.
                            return rm.connect(url, token, new ConnectOptions(), cont);
                        }
                    });
                    // stop() may run while connect blocks. Each step rechecks stopped, and that the
                    // room is still the session's, so nothing is reported for a torn-down session
                    // even after a new start() has reset stopped.
                    if (stopped.get() || room != rm) {
                        return;
                    }

                    // Mikrofonen slås på direkt vid anslutning.
                    blocking(new SuspendCall<Unit>() {
                        @Override
                        public Object run(Continuation<? super Unit> cont) throws Exception {
                            // Runs only after connect succeeded and the session is still the same,
                            // so the microphone is never enabled on a torn-down room.
                            return rm.getLocalParticipant().setMicrophoneEnabled(true, cont);
                        }
                    });
                    if (stopped.get() || room != rm) {
                        return;
                    }
                    micEnabled = true;
                    // The participant snapshot is sent before onMicChanged, so the list already
                    // reflects the local mic when the mic callback arrives.
                    notifyParticipants();
                    RoomSession.this.notify(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMicChanged(true);
                        }
                    });
                } catch (Exception e) {
                    // Failures of a stopped or replaced session are dropped silently, so stopping
                    // during connect does not surface as connect_failed.
                    if (!stopped.get() && room == rm) {
                        Log.e(TAG, "Rumsanslutningen misslyckades", e);
                        RoomSession.this.notify(new Runnable() {
                            @Override
                            public void run() {
                                listener.onEnded("connect_failed");
                            }
                        });
                    }
                }
            }
        });
    }

    /** Idempotent. */
    void stop() {
        // Returns at once only when the session was already stopped and holds no room; otherwise
        // the full teardown runs, and each step tolerates pieces that are missing.
        if (stopped.getAndSet(true) && room == null) {
            return;
        }
        // Events are cancelled first so no callbacks come from the room being closed; the
        // processor and renderers are then dropped while the room still exists.
        cancelEvents();
        disposeProcessor();
        releaseRenderers();

        Room rm = room;
        // Cleared before disconnecting so any worker task still running fails its room != rm
        // check.
        room = null;
        if (rm != null) {
            try {
                // Disconnect and release are caught separately, so release still runs when
                // disconnect throws.
                rm.disconnect();
            } catch (RuntimeException e) {
                Log.w(TAG, "disconnect misslyckades", e);
            }
            try {
                rm.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "release misslyckades", e);
            }
        }

        ExecutorService w = worker;
        worker = null;
        if (w != null) {
            // shutdownNow drops queued tasks and interrupts one that is blocked in runBlocking.
            w.shutdownNow();
        }
    }

    // ===== Deltagare ==========================================================

    /** Egna deltagaren först, sedan fjärrdeltagarna sorterade på visningsnamn. */
    List<RoomParticipantState.Participant> participants() {
        // Without a room the result is a new empty list rather than null.
        Room rm = room;
        if (rm == null) {
            return new ArrayList<RoomParticipantState.Participant>();
        }
        List<RoomParticipantState.Participant> out = new ArrayList<RoomParticipantState.Participant>();

        LocalParticipant local = rm.getLocalParticipant();
        if (local != null) {
            out.add(toState(local, true));
        }

        // The remote map values are copied so they can be sorted without touching the room's
        // collection.
        List<RemoteParticipant> remote = new ArrayList<RemoteParticipant>(rm.getRemoteParticipants().values());
        // Sorting is case-insensitive and locale-independent, with a null name sorted as the empty
        // string; names null, "bo", "Anna" come out as null, "Anna", "bo", and equal keys keep
        // their map order because List.sort is stable.
        remote.sort(Comparator.comparing(p -> safeName(p).toLowerCase(Locale.ROOT)));
        for (RemoteParticipant p : remote) {
            out.add(toState(p, false));
        }
        return out;
    }

    private RoomParticipantState.Participant toState(Participant p, boolean local) {
        String identity = p.getParticipantInfo().getIdentity();
        boolean camEnabled = p.isCameraEnabled();
        // hasVideo needs both the camera flag and a usable track; a remote participant whose
        // camera publication is muted gets camEnabled true but hasVideo false, because
        // videoTrack() returns null for muted publications.
        boolean hasVideo = camEnabled
                && (local ? localVideoTrack(room) != null : videoTrack(identity) != null);
        return new RoomParticipantState.Participant(identity, safeName(p), local, p.isSpeaking(), p.isMicrophoneEnabled(),
                camEnabled, hasVideo, p.getAudioLevel());
    }

    private static String safeName(Participant p) {
        String n = p.getName();
        // Null names become "", so sorting and the state object never see null.
        return n == null ? "" : n;
    }

    private void notifyParticipants() {
        // The snapshot is built on the calling thread right away, and the listener receives that
        // list later on the main thread.
        final List<RoomParticipantState.Participant> snapshot = participants();
        notify(new Runnable() {
            @Override
            public void run() {
                listener.onParticipants(snapshot);
            }
        });
    }

    // ===== Kontroller =========================================================

    void setMic(final boolean enabled) {
        final Room rm = room;
        // Ignored without a live room; micEnabled is then left unchanged.
        if (rm == null || stopped.get()) {
            return;
        }
        // Set before the worker runs, so isMicEnabled() reports the requested state while the
        // change is still pending.
        micEnabled = enabled;
        ExecutorService w = worker;
        if (w == null) {
            return;
        }
        w.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    blocking(new SuspendCall<Unit>() {
                        @Override
                        public Object run(Continuation<? super Unit> cont) throws Exception {
                            return rm.getLocalParticipant().setMicrophoneEnabled(enabled, cont);
                        }
                    });
                    // After stop() a successful change is not reported, since the session is
                    // already gone.
                    if (stopped.get()) {
                        return;
                    }
                    RoomSession.this.notify(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMicChanged(enabled);
                        }
                    });
                    notifyParticipants();
                } catch (Exception e) {
                    Log.w(TAG, "Kunde inte sätta mikrofonen", e);
                    // The request did not take effect, so the field goes back to the mic's real
                    // state before it is reported.
                    micEnabled = rm.getLocalParticipant().isMicrophoneEnabled();
                    RoomSession.this.notify(new Runnable() {
                        @Override
                        public void run() {
                            // micEnabled is read when the runnable runs on the main thread, so it
                            // reports the field's value at delivery time.
                            listener.onMicChanged(micEnabled);
                        }
                    });
                }
            }
        });
    }

    boolean isMicEnabled() {
        return micEnabled;
    }

    void setCamera(final boolean enabled) {
        final Room rm = room;
        if (rm == null || stopped.get()) {
            return;
        }
        // Optimistic like the mic; switchCamera() depends on this flag, so it is accepted as soon
        // as a camera is requested.
        cameraEnabled = enabled;
        ExecutorService w = worker;
        if (w == null) {
            return;
        }
        w.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    blocking(new SuspendCall<Unit>() {
                        @Override
                        public Object run(Continuation<? super Unit> cont) throws Exception {
                            return rm.getLocalParticipant().setCameraEnabled(enabled, cont);
                        }
                    });
                    if (stopped.get()) {
                        return;
                    }
                    // Oskärpan läggs på först när kameraspåret finns.
                    if (enabled && blurRequested) {
                        // Blur can only be applied once the camera track exists, which is why a
                        // blur requested while the camera was off is applied here.
                        applyProcessor(rm, true);
                    }
                    if (!enabled) {
                        // Turning the camera off disposes the processor but keeps blurRequested,
                        // so the next camera enable reapplies blur.
                        disposeProcessor();
                    }
                    RoomSession.this.notify(new Runnable() {
                        @Override
                        public void run() {
                            // canSwitchCamera runs inside the runnable, so it checks the local
                            // track on the main thread when the callback is delivered.
                            listener.onCameraChanged(enabled, canSwitchCamera(rm));
                        }
                    });
                    notifyParticipants();
                } catch (Exception e) {
                    Log.w(TAG, "Kunde inte sätta kameran", e);
                    // A failed change is reported as camera off without switching, together with a
                    // fresh participant snapshot.
                    cameraEnabled = false;
                    RoomSession.this.notify(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCameraChanged(false, false);
                        }
                    });
                    notifyParticipants();
                }
            }
        });
    }

    /** Byter kamera på det lokala videospåret, om ett sådant finns. */
    void switchCamera() {
        final Room rm = room;
        // The check uses the optimistic cameraEnabled flag; the worker then looks up the actual
        // track.
        if (rm == null || stopped.get() || !cameraEnabled) {
            return;
        }
        ExecutorService w = worker;
        if (w == null) {
            return;
        }
        w.execute(new Runnable() {
            @Override
            public void run() {
                // Looked up on the worker, so a setCamera queued earlier has already finished, and
                // a missing track makes the switch a no-op.
                LocalVideoTrack track = localVideoTrack(rm);
                if (track == null) {
                    return;
                }
                try {
                    track.switchCamera(null, null);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Kamerabyte misslyckades", e);
                }
            }
        });
    }

    private boolean canSwitchCamera(Room rm) {
        return localVideoTrack(rm) != null;
    }

    /**
     * Walks room, local participant, camera publication and track, returning null at the first
     * missing step or when the track is not a LocalVideoTrack.
     */
    private static LocalVideoTrack localVideoTrack(Room rm) {
        if (rm == null) {
            return null;
        }
        LocalParticipant lp = rm.getLocalParticipant();
        if (lp == null) {
            return null;
        }
        TrackPublication pub = lp.getTrackPublication(Track.Source.CAMERA);
        if (pub == null) {
            return null;
        }
        Track t = pub.getTrack();
        return (t instanceof LocalVideoTrack) ? (LocalVideoTrack) t : null;
    }

    // ===== Bakgrundsoskärpa ===================================================

    RoomEffectCapability.Decision setBlur(boolean requested) {
        // Blur is only recorded as requested when it is available; a request of true with
        // blurAvailable false stores false.
        blurRequested = requested && blurAvailable;
        Room rm = room;
        // The decision is computed from the stored request plus live probes of the processor
        // class, the segmenter class and this room's EGL context.
        RoomEffectCapability.Decision d = RoomEffectCapability.evaluate(blurRequested, hasProcessor(), hasSegmenter(),
                eglAvailable(rm));
        // Without a room, with the camera off, or after stop, only the decision is reported;
        // blurRequested stays stored so setCamera can apply it later.
        if (rm == null || !cameraEnabled || stopped.get()) {
            notify(new Runnable() {
                @Override
                public void run() {
                    listener.onEffectChanged(d);
                }
            });
            return d;
        }
        ExecutorService w = worker;
        if (w == null) {
            return d;
        }
        // Spåret startas om med eller utan processor på arbetartråden.
        w.execute(new Runnable() {
            @Override
            public void run() {
                // A stop() between queueing and running skips both the track change and the
                // callback.
                if (stopped.get()) {
                    return;
                }
                if (d.enabled) {
                    applyProcessor(rm, true);
                } else {
                    LocalVideoTrack track = localVideoTrack(rm);
                    if (track != null) {
                        try {
                            // Omstart utan processor tar bort effekten.
                            track.restartTrack(track.getOptions(), null);
                        } catch (RuntimeException e) {
                            Log.w(TAG, "Kunde inte stänga av bakgrundseffekten", e);
                        }
                    }
                    // Reached even when there is no local track, so an existing processor is
                    // always released when blur is turned off.
                    disposeProcessor();
                }
                RoomSession.this.notify(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEffectChanged(d);
                    }
                });
            }
        });
        // Returned before the worker has applied the change; the listener receives the same
        // decision once the track restart has been attempted.
        return d;
    }

    /** Sant om rummet har en EGL-kontext. */
    private static boolean eglAvailable(Room rm) {
        if (rm == null) {
            return false;
        }
        try {
            // Any runtime exception while reading the EGL base counts as no EGL context.
            return rm.getLkObjects().getEglBase() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Runs on the worker; without a local camera track nothing changes and no callback is sent.
     */
    private void applyProcessor(Room rm, boolean enable) {
        LocalVideoTrack track = localVideoTrack(rm);
        if (track == null) {
            return;
        }
        try {
            if (enable) {
                if (processor == null) {
                    // Built on the room's EGL base with the default dispatcher, then reused for
                    // later restarts until disposed.
                    processor = new VirtualBackgroundVideoProcessor(rm.getLkObjects().getEglBase(),
                            Dispatchers.getDefault(), 16f);
                }
                processor.setEnabled(true);
                // Restarting the track with the processor attached is what makes the effect take
                // effect.
                track.restartTrack(track.getOptions(), processor);
            } else {
                track.restartTrack(track.getOptions(), null);
                disposeProcessor();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Bakgrundseffekten misslyckades", e);
            // On failure the request is cleared and the processor dropped, so a later setCamera
            // does not retry, and the listener gets an effect_failed decision that keeps the
            // current availability.
            blurRequested = false;
            disposeProcessor();
            final RoomEffectCapability.Decision d = new RoomEffectCapability.Decision(false, blurAvailable, "effect_failed");
            notify(new Runnable() {
                @Override
                public void run() {
                    listener.onEffectChanged(d);
                }
            });
        }
    }

    private void disposeProcessor() {
        if (processor == null) {
            return;
        }
        try {
            // Disabled before disposal; the field is cleared even when either call throws, so the
            // next apply builds a new processor.
            processor.setEnabled(false);
            processor.dispose();
        } catch (RuntimeException e) {
            Log.w(TAG, "Kunde inte städa processorn", e);
        }
        processor = null;
    }

    // ===== Video ==============================================================

    void initRenderer(TextureViewRenderer r) {
        Room rm = room;
        // Without a room the renderer is left uninitialised.
        if (rm == null) {
            return;
        }
        try {
            rm.initVideoRenderer(r);
        } catch (RuntimeException e) {
            Log.w(TAG, "Kunde inte initiera videoritaren", e);
        }
    }

    /** Kopplar deltagarens videospår till ritaren; en tidigare ritare för samma identitet lossas först. */
    void attachVideo(String identity, boolean local, TextureViewRenderer r) {
        Room rm = room;
        // Needs a room and a usable track; a remote participant with a muted or missing camera
        // publication is left unbound.
        if (rm == null) {
            return;
        }
        VideoTrack track = local ? localVideoTrack(rm) : videoTrack(identity);
        if (track == null) {
            return;
        }
        RendererBinding cur = renderers.get(identity);
        // Binding the same renderer object again is a no-op, and the tracks are not compared in
        // that case.
        if (cur != null && cur.renderer == r) {
            return;
        }
        // Only one renderer per identity is kept. The old one is removed from the track it was
        // bound to, which may differ from the new track.
        if (cur != null) {
            try {
                cur.track.removeRenderer(cur.renderer);
            } catch (RuntimeException e) {
                Log.w(TAG, "Kunde inte lossa gammal ritare", e);
            }
        }
        try {
            track.addRenderer(r);
            // The binding is recorded only after addRenderer succeeds.
            renderers.put(identity, new RendererBinding(track, r));
        } catch (RuntimeException e) {
            Log.w(TAG, "Kunde inte koppla videoritaren", e);
        }
    }

    /** Lossar ritaren för identiteten, om en är kopplad. */
    void detachVideo(String identity) {
        // The binding is removed from the map before detaching, so it is forgotten even when
        // removeRenderer throws.
        RendererBinding cur = renderers.remove(identity);
        if (cur == null) {
            return;
        }
        try {
            cur.track.removeRenderer(cur.renderer);
        } catch (RuntimeException e) {
            Log.w(TAG, "Kunde inte lossa videoritaren", e);
        }
    }

    private VideoTrack videoTrack(String identity) {
        Room rm = room;
        if (rm == null || identity == null) {
            return null;
        }
        // Linear scan over the remote participants; the first one whose identity matches decides
        // the result.
        for (RemoteParticipant rp : rm.getRemoteParticipants().values()) {
            if (!identity.equals(rp.getParticipantInfo().getIdentity())) {
                continue;
            }
            TrackPublication pub = rp.getTrackPublication(Track.Source.CAMERA);
            if (pub == null || pub.getMuted()) {
                // Saknad eller tystad publikation ger inget spår.
                return null;
            }
            Track t = pub.getTrack();
            // A track that is not a VideoTrack is treated as absent.
            return (t instanceof VideoTrack) ? (VideoTrack) t : null;
        }
        return null;
    }

    private void releaseRenderers() {
        // Keys are copied because detachVideo removes entries from the map while the loop runs.
        for (String id : new ArrayList<String>(renderers.keySet())) {
            detachVideo(id);
        }
        renderers.clear();
    }

    // ===== Hjälpmedel =========================================================

    private void startEventCollector() {
        final Room rm = room;
        if (rm == null) {
            return;
        }
        // A new main-dispatcher scope for each start(); the returned job, not the scope, is what
        // cancelEvents cancels.
        final CoroutineScope mainScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());
        final FlowCollector<RoomEvent> collector = new FlowCollector<RoomEvent>() {
            @Override
            public Object emit(RoomEvent event, Continuation<? super Unit> cont) {
                try {
                    // Each event is guarded on its own, so a failing handler is logged and
                    // collection continues with the next event.
                    handleEvent(event);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Rumsdeltagarfel", e);
                }
                return Unit.INSTANCE;
            }
        };

        final Flow<RoomEvent> flow = rm.getEvents().getEvents();
        // The job is kept so stop() can end collection before the room is released.
        eventJob = BuildersKt.launch(mainScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new Function2<CoroutineScope, Continuation<? super Unit>, Object>() {
                    @Override
                    public Object invoke(CoroutineScope scope, Continuation<? super Unit> cont) {
                        try {
                            return flow.collect(collector, cont);
                        } catch (RuntimeException e) {
                            // A stream ending during teardown is expected, so it is logged only
                            // while the session is still running.
                            if (!stopped.get()) {
                                Log.w(TAG, "Händelseströmmen stängdes", e);
                            }
                            return Unit.INSTANCE;
                        }
                    }
                });
    }

    private void cancelEvents() {
        Job job = eventJob;
        // The field is cleared before cancelling, so a second stop() finds no job.
        eventJob = null;
        if (job != null) {
            try {
                job.cancel(null);
            } catch (RuntimeException e) {
                Log.w(TAG, "Kunde inte avbryta händelseströmmen", e);
            }
        }
    }

    /** Kör ett suspend-anrop blockerande på den anropande tråden (arbetaren). */
    private static <T> T blocking(final SuspendCall<T> call) throws Exception {
        // The array lets the anonymous function hand a thrown exception out; it is rethrown after
        // runBlocking returns, so checked exceptions reach the caller unchanged, while exceptions
        // raised after suspension propagate from runBlocking itself.
        final Exception[] error = new Exception[1];
        // runBlocking parks the calling worker thread until the suspend call has finished.
        Object result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                new Function2<CoroutineScope, Continuation<? super T>, Object>() {
                    @Override
                    public Object invoke(CoroutineScope scope, Continuation<? super T> cont) {
                        try {
                            return call.run(cont);
                        } catch (Exception e) {
                            error[0] = e;
                            return Unit.INSTANCE;
                        }
                    }
                });
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result;
        return value;
    }

    /**
     * Runs on the main thread as part of collection, yet still goes through notify(), so callbacks
     * are deferred like the others.
     */
    private void handleEvent(RoomEvent event) {
        if (event instanceof RoomEvent.Connected) {
            notify(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected();
                }
            });
            // Connected and Reconnected also push a participant list so the screen sees who is
            // present after (re)joining.
            notifyParticipants();
        } else if (event instanceof RoomEvent.Reconnecting) {
            notify(new Runnable() {
                @Override
                public void run() {
                    listener.onReconnecting();
                }
            });
        } else if (event instanceof RoomEvent.Reconnected) {
            notify(new Runnable() {
                @Override
                public void run() {
                    listener.onReconnected();
                }
            });
            notifyParticipants();
        } else if (event instanceof RoomEvent.ParticipantConnected
                || event instanceof RoomEvent.ParticipantDisconnected
                || event instanceof RoomEvent.TrackSubscribed
                || event instanceof RoomEvent.TrackUnsubscribed
                || event instanceof RoomEvent.TrackMuted
                || event instanceof RoomEvent.TrackUnmuted
                || event instanceof RoomEvent.ActiveSpeakersChanged) {
            notifyParticipants();
        } else if (event instanceof RoomEvent.Disconnected) {
            if (!stopped.get()) {
                // The SDK's disconnect reason is reported by its enum name, or "disconnected" when
                // it is null; Disconnected and FailedToConnect are suppressed after stop() so a
                // requested teardown does not look like an ended call.
                final String reason = ((RoomEvent.Disconnected) event).getReason() == null
                        ? "disconnected" : ((RoomEvent.Disconnected) event).getReason().name();
                notify(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEnded(reason);
                    }
                });
            }
        } else if (event instanceof RoomEvent.FailedToConnect) {
            if (!stopped.get()) {
                notify(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEnded("connect_failed");
                    }
                });
            }
        }
    }

    private void notify(Runnable r) {
        // post() queues even when called on the main thread, so a callback never runs inside the
        // caller.
        main.post(r);
    }

    /** Ett suspend-anrop mot rummet, anropat från Java med en Continuation. */
    private interface SuspendCall<T> {

        /**
         * Returns Object because a suspend function called from Java returns either its value or
         * the coroutine suspension marker.
         */
        Object run(Continuation<? super T> cont) throws Exception;
    }

    /** Ett videospår med sin kopplade ritare. */
    private final class RendererBinding {
        /**
         * The track is kept with the renderer because a later attach for the same identity must
         * detach from the track the renderer was bound to, which may differ from the new one.
         */
        final VideoTrack track;
        final TextureViewRenderer renderer;

        RendererBinding(VideoTrack t, TextureViewRenderer r) {
            track = t;
            renderer = r;
        }
    }
}
