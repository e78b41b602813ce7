/*
 * Capacitor plugin method that switches call audio between the speakerphone and the normal route
 * through AudioManager and resolves with the requested state.
 */
package se.fensatix.chat;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Växlar ljudet till eller från högtalaren. */
@CapacitorPlugin(name = "Speaker")
public class SpeakerPlugin extends Plugin {
    private static final String TAG = "SpeakerPlugin";

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // A missing 'on' rejects the call before any audio setting changes.
        Boolean on = call.getBoolean("on");
        if (on == null) {
            call.reject("Parameter 'on' saknas");
            return;
        }
        try {
            // The application context is used, so the AudioManager is not tied to the activity.
            AudioManager manager = (AudioManager) bridge.getContext()
                .getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
            if (manager == null) {
                call.reject("AudioManager saknas");
                return;
            }
            // Turning on sets the communication mode before the speakerphone; turning off reverses
            // the order and restores MODE_NORMAL.
            if (on) {
                // MODE_IN_COMMUNICATION tells the system we are in a voice call.
                manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                setSpeakerphoneOn(manager, true);
            } else {
                setSpeakerphoneOn(manager, false);
                manager.setMode(AudioManager.MODE_NORMAL);
            }
            JSObject ret = new JSObject();
            ret.put("on", on);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "setSpeaker misslyckades", e);
            // Any exception rejects the call, with a fixed text when the exception has no message.
            call.reject(e.getMessage() != null ? e.getMessage() : "setSpeaker misslyckades");
        }
    }

    /**
     * Wraps the deprecated setSpeakerphoneOn so the warning is suppressed in one place.
     */
    @SuppressWarnings("deprecation")
    private void setSpeakerphoneOn(AudioManager manager, boolean on) {
        manager.setSpeakerphoneOn(on);
    }
}
