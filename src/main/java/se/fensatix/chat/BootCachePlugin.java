/*
 * Exposes the boot cache to the web layer as a Capacitor plugin named BootCache. write validates a
 * snapshot and stores it atomically, and read returns the stored JSON only if it still validates.
 * clear notifies listeners, then removes the file and the ready keys; ready records the route the
 * web app reports as shown, and getBootInfo summarises all of this. Every method resolves or
 * rejects its call exactly once, with codes taken from the snapshot Error names or fixed strings.
 */
package se.fensatix.chat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Native-bryggan för boot-cachen: skriva, läsa och radera snapshoten, ta emot ready-signalen och
 * rapportera boot-info.
 */
@CapacitorPlugin(name = "BootCache")
public class BootCachePlugin extends Plugin {

    /**
     * Created on first use by store() rather than up front; every method reaches it only through
     * store().
     */
    private BootCacheStore store;

    private BootCacheStore store() {
        if (store == null) store = new BootCacheStore(getContext());
        return store;
    }

    @PluginMethod
    public void write(PluginCall call) {
        String json = call.getString("json");
        if (json == null) {
            call.reject("json saknas", BootCacheSnapshot.Error.INVALID_JSON.name());
            return;
        }
        // Validation runs before any disk work, so a snapshot that fails never replaces the stored
        // one. Its header supplies the savedAt and UTF-8 sizeBytes returned below.
        BootCacheSnapshot.Header header;
        try {
            header = BootCacheSnapshot.validate(json); // native-sidan validerar ALLTID
        } catch (BootCacheSnapshot.InvalidSnapshot bad) {
            call.reject(bad.getMessage(), bad.code.name());
            return;
        }
        try {
            store().writeAtomically(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            call.reject("Kunde inte skriva cachen", "WRITE_FAILED", e);
            return;
        }
        JSObject out = new JSObject();
        out.put("savedAt", header.savedAt);
        out.put("sizeBytes", header.sizeBytes);
        call.resolve(out);
    }

    @PluginMethod
    public void read(PluginCall call) {
        String json;
        try {
            json = store().readValidJson();
        } catch (IOException | RuntimeException e) {
            call.reject("Kunde inte läsa cachen", "READ_FAILED", e);
            return;
        }
        JSObject out = new JSObject();
        // A missing or discarded cache comes back as JSON null rather than an absent key, and
        // readValidJson has already deleted an invalid file.
        out.put("json", json == null ? JSONObject.NULL : json);
        call.resolve(out);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Lyssnarna meddelas innan disken rensas.
        BootCacheSignal.dispatchCleared();
        try {
            // False means the file still exists after delete(); the store removes the ready keys
            // either way.
            if (!store().clear()) {
                call.reject("Kunde inte radera cachen", "CLEAR_FAILED");
                return;
            }
            call.resolve(new JSObject());
        } catch (RuntimeException e) {
            call.reject("Kunde inte radera cachen", "CLEAR_FAILED", e);
        }
    }

    @PluginMethod
    public void ready(PluginCall call) {
        String route = call.getString("route");
        if (!BootCacheSnapshot.isValidRoute(route)) {
            call.reject("route saknas eller är inte en säker app-relativ rutt", "INVALID_ROUTE");
            return;
        }
        // The route is saved before listeners are told, so a listener that reads the store sees
        // the new route and time.
        String signaledAt = BootCacheSnapshot.formatIso(System.currentTimeMillis());
        store().saveReady(route, signaledAt);
        BootCacheSignal.dispatchReady(route);
        JSObject out = new JSObject();
        out.put("route", route);
        out.put("signaledAt", signaledAt);
        call.resolve(out);
    }

    @PluginMethod
    public void getBootInfo(PluginCall call) {
        // These defaults describe an absent cache and remain if the header read returns null or
        // throws. Reading the header may itself delete an invalid file.
        boolean hasCache = false;
        String savedAt = null;
        int sizeBytes = 0;
        boolean skeleton = false;
        try {
            BootCacheSnapshot.Header header = store().readHeader(); // ogiltigt → false, inte kast
            if (header != null) {
                hasCache = true;
                savedAt = header.savedAt;
                sizeBytes = header.sizeBytes;
                skeleton = header.skeleton;
            }
        } catch (IOException | RuntimeException e) {
            // Any read error reports no cache, but the ready fields below are still read, since
            // they live in preferences and not in the file.
            hasCache = false;
        }
        JSObject out = new JSObject();
        out.put("platform", "android");
        out.put("version", 1);
        out.put("hasCache", hasCache);
        out.put("savedAt", savedAt == null ? JSONObject.NULL : savedAt);
        out.put("sizeBytes", sizeBytes);
        out.put("skeleton", skeleton);
        out.put("readyRoute", nullable(store().readyRoute()));
        out.put("readyAt", nullable(store().readyAt()));
        call.resolve(out);
    }

    /**
     * Maps a missing preference to JSON null so the key is always present in the result.
     */
    private static Object nullable(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}
