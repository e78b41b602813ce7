/*
 * Hosts the Capacitor web view and, at startup, hides it behind a native skeleton built from a
 * boot cache that is read on a background thread and handed to the main thread. Once the cache
 * result arrives, the session cookie is polled up to six times, 150 ms apart. With a cookie, the
 * skeleton is shown or a pending room link opens a native RoomActivity; without one, the cache is
 * cleared and the web view revealed. The web view is revealed by the web's ready signal, by a
 * cache clear, or by a ten-second timeout. Incoming https links to the app host open a native
 * room, highlight a conversation in the skeleton, or load in the web view.
 */
package se.fensatix.chat;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bär WebView:n via Capacitor-bryggan, registrerar lokala plugins och visar
 * ett startskelett ur den lokala boot-cachen tills webben signalerar ready.
 * Rumsdjuplänkar kan öppnas i en native rumsvy.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "AppShell";
    private static final String APP_HOST = "app.example";
    private static final String APP_URL = "https://" + APP_HOST;
    /**
     * With a 150 ms retry delay, six attempts bound the cookie wait to five delays, about 750 ms
     * after the first check.
     */
    private static final int COOKIE_ATTEMPTS = 6;
    private static final long COOKIE_RETRY_MS = 150L;
    /**
     * Request code that ties startActivityForResult, finishActivity and onActivityResult to the
     * native room view.
     */
    private static final int REQ_ROOM = 4101;
    /**
     * Delay used when posting revealTimeout in showSkeleton, so the skeleton cannot stay up longer
     * than this without a ready signal.
     */
    private static final long SKELETON_TIMEOUT_MS = 10_000;

    /**
     * Kept so onDestroy can unregister the same listener instance.
     */
    private BootCacheSignal.Listener bootSignal;
    /**
     * Single thread that reads the cache and later clears it; set to null in onDestroy, after
     * which clearBootCacheWithoutSession schedules nothing.
     */
    private ExecutorService bootExecutor;
    private BootSkeletonController skeleton;
    private BootSkeletonModel bootModel;

    /**
     * Makes startBootSkeleton run at most once per activity instance.
     */
    private boolean bootReadStarted;
    /**
     * True once onBootCacheRead has processed the read; before that, handleDeepLink holds room
     * links instead of deciding where they open.
     */
    private boolean bootCacheSettled;
    /**
     * Once true, cookie polling stops and the timeout does nothing.
     */
    private boolean webViewRevealed;
    private boolean offline;
    /**
     * Set when a link could not load because no web view existed; onResume tries it again.
     */
    private String pendingDeepLink;
    private String pendingHighlightId;
    /**
     * Last URL handed to loadInWebView; used to drop duplicate links, to skip loading the cached
     * route, and to detect a non-conversation link.
     */
    private String lastLoadedUrl;
    private final RoomHandoff roomHandoff = new RoomHandoff();

    /**
     * Room link held until the cache read settles; consumed by onSessionCookie for native, or by
     * loadPendingRoomInWeb for the web.
     */
    private String pendingRoomId;
    private String pendingRoomUrl;
    /**
     * Target of a room switch, held until the current RoomActivity has returned its result.
     */
    private String pendingSwitchRoomId;
    private String pendingSwitchRoomUrl;

    // Route som lästs ur boot-cachen.
    private String readyRoute;

    // Tidsgräns: skelettet får inte fastna om ready-signalen uteblir.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so revealWebView can cancel it with removeCallbacks.
     */
    private final Runnable revealTimeout = () -> {
        if (!webViewRevealed) {
            Log.w(TAG, "Ingen ready-signal inom " + SKELETON_TIMEOUT_MS
                    + " ms; visar webvyn");
            revealWebView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins måste registreras innan super.onCreate() initierar bryggan.
        registerPlugin(PasskeyPlugin.class);
        registerPlugin(SpeakerPlugin.class);
        registerPlugin(BootCachePlugin.class);
        super.onCreate(savedInstanceState);

        loadPendingDeepLink();
        // Window and content backgrounds use the same light and dark color pair as the hidden web
        // view, chosen from the system night mode.
        applyWindowBackground();
        registerBootSignal();
        // Runs after the signal listener is registered, so a ready or clear signal sent during the
        // cache read is already received.
        startBootSkeleton();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Keeps getIntent pointing at the newest link; a null intent is still passed on, and
            // deepLinkUrl returns null for it.
            setIntent(intent);
        }
        handleDeepLink(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySystemTextZoom();

        // Temat "system" följer systemets mörkerläge medan skelettet visas.
        if (skeleton != null
                && skeleton.isAttached()
                && !webViewRevealed
                && bootModel != null
                && "system".equals(bootModel.theme)) {
            // Only the system theme depends on night mode, so only that case is redrawn; the
            // pending highlight is applied again after the new render.
            skeleton.render(bootModel, BootTheme.isDark(bootModel.theme, isSystemDark()), offline);
            if (pendingHighlightId != null) {
                skeleton.highlight(pendingHighlightId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applySystemTextZoom();
        loadPendingDeepLink();
    }

    /** Sätter WebView:ns textzoom efter systemets textstorlek. */
    private void applySystemTextZoom() {
        WebView webView = webView();
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            Configuration systemConfig = new Configuration(getResources().getConfiguration());
            // Maps font scale to a percentage, e.g. 1.15 gives round(115.0) = 115 and 1.0 gives
            // 100; the setter runs only when the value changed.
            int zoom = Math.round(systemConfig.fontScale * 100f);
            if (settings.getTextZoom() != zoom) {
                settings.setTextZoom(zoom);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Drops the timeout, queued cookie retries and posted signal callbacks so none of them run
        // after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        if (bootExecutor != null) {
            // Interrupts a pending read or clear; a read result posted later is still dropped by
            // the isDestroyed guard in onBootCacheRead.
            bootExecutor.shutdownNow();
            bootExecutor = null;
        }
        if (bootSignal != null) {
            BootCacheSignal.unregister(bootSignal);
            bootSignal = null;
        }
        if (skeleton != null) {
            skeleton.hideImmediately();
            skeleton = null;
        }
        // Releases the handoff's room ownership together with the activity.
        roomHandoff.finishNative();
        super.onDestroy();
    }

    // Ready-signalen och cache-rensningen hanteras på huvudtråden.

    private void registerBootSignal() {
        bootSignal = new BootCacheSignal.Listener() {
            @Override
            public void onReady(String detail) {
                mainHandler.post(() -> onWebReady(detail));
            }

            @Override
            public void onCleared() {
                mainHandler.post(() -> onBootCacheCleared());
            }
        };
        BootCacheSignal.register(bootSignal);
    }

    // Skelettet

    /** Fönstrets bakgrund matchar skelettets bakgrund. */
    private void applyWindowBackground() {
        boolean dark = isSystemDark();
        int background = getColor(dark ? R.color.boot_dark_bg : R.color.boot_light_bg);
        getWindow().getDecorView().setBackgroundColor(background);
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundColor(background);
        }
    }

    private void startBootSkeleton() {
        if (bootReadStarted) {
            return;
        }
        bootReadStarted = true;

        WebView bridgedWebView = webView();
        if (bridgedWebView != null) {
            // Dold bakom skelettet tills webben är redo.
            bridgedWebView.setBackgroundColor(
                    getColor(isSystemDark() ? R.color.boot_dark_bg : R.color.boot_light_bg));
            bridgedWebView.setVisibility(View.INVISIBLE);
            webViewRevealed = false;
        } else {
            // Ingen WebView att dölja.
            webViewRevealed = true;
        }

        // Cachen läses på en bakgrundstråd.
        bootExecutor = Executors.newSingleThreadExecutor();
        // The executor does the file read and parse; only the posted result touches activity
        // fields.
        bootExecutor.execute(this::readBootCache);
    }

    /** Bakgrundstråd: en fil, en parsning. Resultatet landar på huvudtråden. */
    private void readBootCache() {
        // Network state is sampled on this thread and passed on, so onBootCacheRead sets offline
        // without another lookup.
        boolean online = BootNetworkState.isOnline(this);

        BootSkeletonModel parsed = null;
        // A local that shadows the field; the field itself is written only in onBootCacheRead on
        // the main thread.
        String readyRoute = null;
        try {
            BootCacheStore store = new BootCacheStore(this);
            String json = store.readValidJson();
            // A null from readValidJson leaves parsed null, which makes onBootCacheRead reveal the
            // web view.
            parsed = json != null ? BootSkeletonModel.parse(json) : null;
            readyRoute = store.readyRoute();
        } catch (IOException e) {
            Log.w(TAG, "Kunde inte läsa cachen", e);
        } catch (BootCacheSnapshot.InvalidSnapshot e) {
            Log.i(TAG, "Kastar cachen: " + e.code.name());
        } catch (RuntimeException e) {
            Log.w(TAG, "Oväntat fel vid cacheläsning", e);
        }

        // Effectively final copies that the posted lambda can capture.
        BootSkeletonModel storedModel = parsed;
        String declaredReadyRoute = readyRoute;
        mainHandler.post(() -> onBootCacheRead(storedModel, declaredReadyRoute, online));
    }

    private void onBootCacheRead(BootSkeletonModel model, String storedReadyRoute, boolean online) {
        // The posted result can arrive after the activity started finishing, and is then ignored.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        readyRoute = storedReadyRoute;
        offline = !online;
        // Set before the branches, so room links that arrive later are never held, whichever path
        // runs.
        bootCacheSettled = true;

        // Each of the three early exits reveals the web view and sends any held room link to the
        // web.
        if (model == null) {
            Log.i(TAG, "Ingen giltig cache; visar webvyn");
            revealWebView();
            loadPendingRoomInWeb();
            return;
        }
        if (!model.skeleton) {
            Log.i(TAG, "Startskelettet är avstängt (flags.skeleton); visar webvyn");
            revealWebView();
            loadPendingRoomInWeb();
            return;
        }
        if (hasNonConversationDeepLink()) {
            // En djuplänk som inte leder till ett samtal visas direkt i webben.
            Log.i(TAG, "Auth-djuplänk; visar webvyn");
            revealWebView();
            loadPendingRoomInWeb();
            return;
        }

        bootModel = model;
        // Polling starts at attempt 1, the only attempt that flushes cookies.
        checkSessionCookie(1);
    }

    private void checkSessionCookie(int attempt) {
        // Stops polling when the ready signal, a cache clear or the timeout has already revealed
        // the web view.
        if (webViewRevealed || isFinishing() || isDestroyed()) {
            return;
        }
        // Bara första försöket flushar kakorna; därefter läses de bara.
        if (readSessionCookie(attempt == 1)) {
            onSessionCookie();
            return;
        }
        // Timeline: attempt 1 at 0 ms, retries at 150, 300, 450, 600 and 750 ms; a failing sixth
        // attempt clears the cache.
        if (attempt >= COOKIE_ATTEMPTS) {
            // Ingen session: rensa cachen och låt webvyn visas.
            Log.i(TAG, "Ingen sessionscookie; rensar cachen och visar webvyn");
            clearBootCacheWithoutSession();
            revealWebView();
            loadPendingRoomInWeb();
            return;
        }
        mainHandler.postDelayed(() -> checkSessionCookie(attempt + 1),
                COOKIE_RETRY_MS);
    }

    /**
     * Any runtime exception from CookieManager counts as no session.
     */
    private boolean readSessionCookie(boolean flush) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (flush) {
                cookieManager.flush();
            }
            String cookies = cookieManager.getCookie(APP_URL);
            return BootSessionCookie.isPresent(cookies);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void onSessionCookie() {
        // A held room link takes priority, and the skeleton is not shown; openNativeRoom reveals
        // the web view itself.
        if (pendingRoomId != null) {
            String roomId = pendingRoomId;
            String roomUrl = pendingRoomUrl;
            pendingRoomId = null;
            pendingRoomUrl = null;
            // Without a stored URL, the web URL is built from the room id.
            openNativeRoom(roomId, roomUrl == null ? RoomRoute.webUrl(APP_URL, roomId) : roomUrl);
            return;
        }

        showSkeleton();
        // Om ingen djuplänk redan laddats laddas cachens route; "/start" laddas inte.
        if (lastLoadedUrl == null && bootModel != null) {
            // The route comes from the cached ready route and the active conversation; a result of
            // "/start" is not loaded.
            String route = BootLaunchTarget.resolveRoute(readyRoute, bootModel.activeConversationId);
            if (!"/start".equals(route)) {
                loadInWebView(BootLaunchTarget.withBase(APP_URL, route));
            }
        }
    }

    private void showSkeleton() {
        // Idempotent: an existing controller means the skeleton is already up, and without a model
        // there is nothing to render.
        if (skeleton != null || bootModel == null) {
            return;
        }
        skeleton = new BootSkeletonController(this);
        skeleton.render(bootModel, BootTheme.isDark(bootModel.theme, isSystemDark()), offline);
        if (pendingHighlightId != null) {
            skeleton.highlight(pendingHighlightId);
        }
        // The timeout starts only once a skeleton is actually shown.
        mainHandler.postDelayed(revealTimeout, SKELETON_TIMEOUT_MS);
    }

    private void clearBootCacheWithoutSession() {
        bootModel = null;
        if (skeleton != null) {
            skeleton.clear();
            skeleton = null;
        }
        // Model and skeleton are dropped on the main thread, while the file clear runs on the
        // executor.
        if (bootExecutor == null) {
            return;
        }
        bootExecutor.execute(() -> {
            try {
                new BootCacheStore(this).clear();
            } catch (RuntimeException e) {
                Log.w(TAG, "Kunde inte rensa cachen", e);
            }
        });
    }

    // Ready/rensning

    private void onWebReady(String detail) {
        Log.i(TAG, "Webvyn signalerade ready" + (detail == null ? "" : ": " + detail));
        revealWebView();
    }

    /**
     * The skeleton is cleared but keeps its reference; revealWebView then fades it out.
     */
    private void onBootCacheCleared() {
        Log.i(TAG, "Cachen rensad; tömmer skalet");
        bootModel = null;
        if (skeleton != null) {
            skeleton.clear();
        }
        if (!webViewRevealed) {
            revealWebView();
        }
    }

    private void revealWebView() {
        // Cancels the pending timeout so it cannot reveal a second time.
        mainHandler.removeCallbacks(revealTimeout);
        WebView bridgedWebView = webView();
        if (bridgedWebView != null) {
            bridgedWebView.setVisibility(View.VISIBLE);
        }
        webViewRevealed = true;
        if (skeleton != null) {
            // The controller stays referenced after fading, so showSkeleton will not build a new
            // one.
            skeleton.fadeOut(null);
        }
    }

    /** True om en laddad djuplänk INTE öppnar en samtalsskärm. */
    private boolean hasNonConversationDeepLink() {
        // Null lastLoadedUrl gives false, so with no loaded link the skeleton path continues.
        return lastLoadedUrl != null
                && BootLaunchTarget.conversationIdFromUrl(lastLoadedUrl, APP_HOST) == null;
    }

    private boolean isSystemDark() {
        // Masks the night bits of uiMode; only an explicit NIGHT_YES counts as dark.
        return (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private WebView webView() {
        // Null until the bridge exists; callers treat null as having no web view to hide, reveal
        // or load.
        if (bridge == null) {
            return null;
        }
        return bridge.getWebView();
    }

    // Djuplänkar

    private String deepLinkUrl(Intent intent) {
        // Accepts only VIEW intents whose data is https on exactly APP_HOST; anything else yields
        // null and is ignored.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return null;
        }
        Uri data = intent.getData();
        if (data == null) {
            return null;
        }
        if (!"https".equals(data.getScheme())) {
            return null;
        }
        if (!APP_HOST.equals(data.getHost())) {
            return null;
        }
        return data.toString();
    }

    private void handleDeepLink(Intent intent) {
        String url = deepLinkUrl(intent);
        // Drops a link equal to the last loaded URL or to a room link that is already held.
        if (url == null || url.equals(lastLoadedUrl) || url.equals(pendingRoomUrl)) {
            return;
        }

        // Rumsdjuplänkar öppnas native när cache och session tillåter det.
        String roomId = RoomRoute.roomIdFromUrl(url, APP_HOST);
        if (roomId != null) {
            // Native rooms need a skeleton-enabled model and a session cookie, which are only
            // known after the cache read.
            if (canUseNativeRooms()) {
                openNativeRoom(roomId, url);
                return;
            }
            // If the cache has already settled and native is not allowed, the link falls through
            // to a normal web load below.
            if (!bootCacheSettled) {
                // Vänta på cachen innan det avgörs var rummet öppnas.
                Log.i(TAG, "Rumsdjuplänk väntar på cachen: " + roomId);
                pendingRoomId = roomId;
                pendingRoomUrl = url;
                return;
            }
        }

        // Samtal markeras i skelettet; andra länkar visar webvyn direkt.
        String conversationId = BootLaunchTarget.conversationIdFromUrl(url, APP_HOST);
        // The conversation id is also stored, so a skeleton rendered later highlights it too.
        if (conversationId != null) {
            pendingHighlightId = conversationId;
            if (skeleton != null) {
                skeleton.highlight(conversationId);
            }
        } else if (skeleton != null) {
            revealWebView();
        }
        // A failed load means no web view yet; onResume retries the stored link.
        if (!loadInWebView(url)) {
            pendingDeepLink = url;
        }
    }

    private boolean canUseNativeRooms() {
        // Reads the cookie without flushing, unlike the first poll attempt.
        return bootModel != null && bootModel.skeleton && readSessionCookie(false);
    }

    private void openNativeRoom(String roomId, String roomUrl) {
        // SAME and REJECT ignore the link, and SWITCH defers it; otherwise startNative returning
        // false also means the room is already owned.
        switch (roomHandoff.decide(roomId)) {
            case SAME:
                Log.i(TAG, "Native äger redan rummet " + roomId);
                return;
            case REJECT:
                Log.i(TAG, "Ogiltigt rums-id; ignorerar rumsdjuplänken");
                return;
            case SWITCH:
                // Stäng nuvarande rumsvy; det nya rummet öppnas i onActivityResult.
                Log.i(TAG, "Byter native rum " + roomHandoff.nativeRoomId() + " → " + roomId);
                pendingSwitchRoomId = roomId;
                pendingSwitchRoomUrl = roomUrl;
                // Closes the running room view; its result reaches onActivityResult, which opens
                // the held switch target.
                finishActivity(REQ_ROOM);
                return;
            default:
                if (!roomHandoff.startNative(roomId)) {
                    Log.i(TAG, "Native äger redan rummet " + roomId);
                    return;
                }
                break;
        }
        // Once the native view is about to start, every held room link is cleared so none opens
        // twice.
        pendingRoomId = null;
        pendingRoomUrl = null;
        pendingSwitchRoomId = null;
        pendingSwitchRoomUrl = null;
        // Revealing here also cancels the timeout and fades any skeleton behind the room view.
        revealWebView();

        String title = RoomEntry.title(bootModel, roomId,
                getString(R.string.room_title_fallback));
        Intent intent = new Intent(this, RoomActivity.class);
        intent.putExtra(RoomActivity.EXTRA_ROOM_ID, roomId);
        intent.putExtra(RoomActivity.EXTRA_ROOM_NAME, title);
        intent.putExtra(RoomActivity.EXTRA_DARK, BootTheme.isDark(
                bootModel != null ? bootModel.theme : null, isSystemDark()));

        Log.i(TAG, "Öppnar native rumsvy: " + roomUrl);
        startActivityForResult(intent, REQ_ROOM);
    }

    /**
     * Sends a held room link to the web when native rooms were ruled out during the cache read.
     */
    private void loadPendingRoomInWeb() {
        if (pendingRoomUrl == null) {
            return;
        }
        String url = pendingRoomUrl;
        pendingRoomId = null;
        pendingRoomUrl = null;
        loadInWebView(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the superclass unchanged.
        if (requestCode != REQ_ROOM) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Svaret bär rummet, med handoffens rum som reserv.
        String leftRoom = data != null && data.getStringExtra(RoomActivity.EXTRA_ROOM_ID) != null
                ? data.getStringExtra(RoomActivity.EXTRA_ROOM_ID)
                : roomHandoff.nativeRoomId();
        String reason = data == null ? null : data.getStringExtra(RoomActivity.EXTRA_REASON);
        Log.i(TAG, "Native rumsvy stängd: resultat " + resultCode
                + (reason == null ? "" : " (" + reason + ")"));
        // The handoff is released before the switch opens, so the old room no longer counts as
        // owned when decide runs.
        roomHandoff.finishNative();

        // Ett väntande rumsbyte öppnas nu när förra rumsvyn är stängd.
        String switchRoomId = pendingSwitchRoomId;
        String switchRoomUrl = pendingSwitchRoomUrl;
        // A switch returns early, so a web handoff result for the old room is not loaded.
        if (switchRoomId != null) {
            pendingSwitchRoomId = null;
            pendingSwitchRoomUrl = null;
            openNativeRoom(switchRoomId, switchRoomUrl == null
                    ? RoomRoute.webUrl(APP_URL, switchRoomId) : switchRoomUrl);
            return;
        }

        // Resultat 2: rummet öppnas i webben i stället.
        if (leftRoom != null && resultCode == RoomActivity.RESULT_HANDOFF_WEB) {
            loadInWebView(RoomRoute.webUrl(APP_URL, leftRoom));
        }
    }

    private void loadPendingDeepLink() {
        if (pendingDeepLink == null) {
            return;
        }
        // The link is cleared only after a successful load, so a missing web view keeps it for the
        // next resume.
        if (loadInWebView(pendingDeepLink)) {
            pendingDeepLink = null;
        }
    }

    private boolean loadInWebView(String url) {
        WebView webView = webView();
        if (webView == null) {
            return false;
        }
        // Recorded at once, before the load runs, so duplicate checks already see this URL.
        lastLoadedUrl = url;
        Log.i(TAG, "Laddar i WebView: " + url);
        // The load is posted to the web view's queue rather than run inline.
        webView.post(() -> webView.loadUrl(url));
        return true;
    }
}
