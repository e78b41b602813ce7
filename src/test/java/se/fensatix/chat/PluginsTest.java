/*
 * Launches MainActivity without a cache and calls the BootCache and Speaker plugins through the
 * Capacitor bridge with JSObject options. It checks PluginCall results and error codes, the cache
 * file on disk, the stored ready route and the AudioManager state. BootCacheSignal is reset before
 * each launch so state from earlier tests cannot carry over.
 */
package se.fensatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.fensatix.chat.Shell.*;

import android.content.Context;
import android.media.AudioManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BootCache and Speaker plugins, called through the bridge as the web app calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  private Bridge bridge;

  @Before
  public void start() {
    BootCacheSignal.resetForTests();
    bridge = launch(null).get().getBridge();
  }

  private PluginCall call(String plugin, String method, JSObject options) {
    return bridge.callPluginMethod(plugin, method, options);
  }

  /**
   * write expects the snapshot text under the "json" key.
   */
  private static JSObject json(String snapshot) {
    return new JSObject().put("json", snapshot);
  }

  @Test
  public void bootCacheWritesReadsReportsAndClears() throws Exception {
    String snapshot = snapshot("dark", true);
    PluginCall write = call("BootCache", "write", json(snapshot));
    // sizeBytes counts UTF-8 bytes, not chars. The stored file and the read result both match the
    // written text exactly.
    assertEquals(snapshot.getBytes("UTF-8").length, write.getResult().getInt("sizeBytes"));
    assertEquals(snapshot, new String(Files.readAllBytes(cacheFile().toPath()), "UTF-8"));
    assertEquals(snapshot, call("BootCache", "read", null).getResult().getString("json"));

    call("BootCache", "ready", new JSObject().put("route", "/c/d1"));
    // Called after ready, getBootInfo reports the platform, whether a cache exists, its skeleton
    // flag and savedAt (the same value write returned), and the ready route and its time.
    JSONObject info = call("BootCache", "getBootInfo", null).getResult();
    assertEquals("android", info.getString("platform"));
    assertTrue(info.getBoolean("hasCache"));
    assertTrue(info.getBoolean("skeleton"));
    assertEquals(write.getResult().getString("savedAt"), info.getString("savedAt"));
    assertEquals("/c/d1", info.getString("readyRoute"));
    assertFalse(info.isNull("readyAt"));

    // clear removes both the snapshot and the ready route, so read returns a null json and
    // getBootInfo returns a null readyRoute.
    assertTrue(call("BootCache", "clear", null).getResult() != null);
    assertTrue(call("BootCache", "read", null).getResult().isNull("json"));
    info = call("BootCache", "getBootInfo", null).getResult();
    assertFalse(info.getBoolean("hasCache"));
    assertTrue(info.isNull("readyRoute"));
  }

  @Test
  public void bootCacheRejectionsCarryErrorCodesAndKeepTheStoredSnapshot() throws Exception {
    String stored = snapshot("light", true);
    call("BootCache", "write", json(stored));

    // A write with no json option is INVALID_JSON. A bad theme gets the same code
    // BootCacheSnapshot gives it. A foreign or missing ready route is INVALID_ROUTE.
    assertEquals("INVALID_JSON", call("BootCache", "write", new JSObject()).getErrorCode());
    assertEquals("INVALID_THEME",
        call("BootCache", "write", json(stored.replace("\"light\"", "\"blue\""))).getErrorCode());
    assertEquals("INVALID_ROUTE",
        call("BootCache", "ready", new JSObject().put("route", "//evil.example/x")).getErrorCode());
    assertEquals("INVALID_ROUTE", call("BootCache", "ready", null).getErrorCode());
    // The rejected calls leave the earlier snapshot in place and store no ready route.
    assertEquals(stored, call("BootCache", "read", null).getResult().getString("json"));
    assertNull(new BootCacheStore(bridge.getContext()).readyRoute());
  }

  @Test
  public void speakerSwitchesSpeakerphoneAndCallModeBothWaysAndNeedsOn() {
    AudioManager audio = (AudioManager) bridge.getContext().getSystemService(Context.AUDIO_SERVICE);

    // Turning the speaker on also sets MODE_IN_COMMUNICATION, and turning it off returns the mode
    // to MODE_NORMAL.
    PluginCall on = call("Speaker", "setSpeaker", new JSObject().put("on", true));
    assertTrue(on.getResult().optBoolean("on"));
    assertTrue(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

    PluginCall off = call("Speaker", "setSpeaker", new JSObject().put("on", false));
    // The default passed to optBoolean is true, so the assertion passes only if the result
    // explicitly carries false.
    assertFalse(off.getResult().optBoolean("on", true));
    assertFalse(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

    // A string "yes" is not read as a boolean. The call is rejected with no result, giving the
    // same message as a missing parameter.
    PluginCall missing = call("Speaker", "setSpeaker", new JSObject().put("on", "yes"));
    assertNull(missing.getResult());
    assertEquals("Parameter 'on' saknas", missing.getErrorMessage());
  }
}
