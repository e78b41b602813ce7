/*
 * Puts the device into call-style audio for the length of a meeting. enter sets communication
 * mode, turns the speakerphone on and requests transient voice focus. exit undoes those steps. The
 * active flag pairs the two calls, so only the first enter and the first exit after it do
 * anything. When focus is lost, the FocusListener is called so the caller can mute the microphone.
 */
package se.fensatix.chat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Ljudrouting och ljudfokus för ett möte.
 *
 * Under mötet sätts AudioManager i MODE_IN_COMMUNICATION, högtalartelefonen slås
 * på och tillfälligt ljudfokus begärs. Vid avgång återställs allt. Förloras
 * fokus meddelas lyssnaren så att mikrofonen kan stängas av.
 */
final class RoomAudio {

  private static final String TAG = "RoomAudio";

  /** Anropas när ljudfokus förloras. */
  interface FocusListener {
    void onFocusLost();
  }

  private final AudioManager audio;
  private final FocusListener listener;
  /** One listener object, so the focus requested with it below API 26 can be abandoned with it. */
  private final AudioManager.OnAudioFocusChangeListener focusChangeListener = this::onFocusChange;
  /**
   * Non-null only between requestFocus and abandonFocus on API 26 and above.
   */
  private AudioFocusRequest focusRequest;
  private boolean active;

  RoomAudio(Context context, FocusListener listener) {
    this.audio = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    this.listener = listener;
  }

  void enter() {
    // A null AudioManager turns enter and exit into no-ops.
    if (audio == null || active) return;
    active = true;
    // active is already true if routing fails, so exit still tries to reset.
    try {
      audio.setMode(RoomAudioRoute.modeFor(true) == RoomAudioRoute.Mode.IN_COMMUNICATION
          ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
      setSpeakerphone(RoomAudioRoute.speakerphoneFor(true));
      requestFocus();
    } catch (RuntimeException e) {
      Log.w(TAG, "Kunde inte sätta ljudrouting", e);
    }
  }

  void exit() {
    if (audio == null || !active) return;
    active = false;
    try {
      // Teardown runs in reverse: speakerphone off, focus released, and normal mode last.
      setSpeakerphone(RoomAudioRoute.speakerphoneFor(false));
      abandonFocus();
      audio.setMode(AudioManager.MODE_NORMAL);
    } catch (RuntimeException e) {
      Log.w(TAG, "Kunde inte återställa ljudrouting", e);
    }
  }

  private void setSpeakerphone(boolean on) {
      audio.setSpeakerphoneOn(on);
  }

  private void requestFocus() {
    // API 26+ needs the request object itself to abandon focus later, so it is kept in
    // focusRequest.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioAttributes attrs = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build();
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(attrs)
          .setAcceptsDelayedFocusGain(false)
          .setOnAudioFocusChangeListener(this::onFocusChange)
          .build();
      audio.requestAudioFocus(focusRequest);
    } else {
      audio.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }
  }

  private void abandonFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
      focusRequest = null;
    } else {
      audio.abandonAudioFocus(focusChangeListener);
    }
  }

  private void onFocusChange(int focusChange) {
    // The focus-loss codes are negative (LOSS −1, LOSS_TRANSIENT −2, LOSS_TRANSIENT_CAN_DUCK −3)
    // and gains are positive, so every kind of loss triggers the callback.
    if (focusChange <= AudioManager.AUDIOFOCUS_LOSS && RoomAudioRoute.muteMicOnFocusLoss()) {
      if (listener != null) listener.onFocusLost();
    }
  }
}
