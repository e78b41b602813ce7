/*
 * Runs a meeting room natively and hands it back to the web view when it cannot or should not
 * continue here. onCreate checks the room id, builds the screen and reads the session cookie. It
 * asks for microphone and camera permission when needed, then fetches a room token on a background
 * thread. On success it starts a RoomSession, which reports back through the Listener callbacks
 * that update the panel and video grid. Panel actions either drive that session or end the
 * activity. The shared finished flag makes sure the activity ends with exactly one result:
 * RESULT_OK from leave, or RESULT_HANDOFF_WEB with room_id and reason from finishHandoff.
 */
package se.fensatix.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native mötesrum.
 *
 * Byter rums-id mot ett rumstoken och ansluter kamera/mikrofon native. Vid fel,
 * saknad behörighet eller funktioner som bara finns i webben lämnas mötet över
 * till webvyn med samma room_id.
 */
public final class RoomActivity extends Activity
        implements RoomSession.Listener, RoomPanelView.Listener, RoomVideoGrid.Listener {

  private static final String TAG = "RoomActivity";

  /** Resultatkod: mötet lämnas över till webvyn med samma room_id. */
  static final int RESULT_HANDOFF_WEB = 2;

  static final String EXTRA_ROOM_ID = "room_id";
  static final String EXTRA_ROOM_NAME = "room_name";
  static final String EXTRA_DARK = "dark";
  static final String EXTRA_REASON = "reason";

  /**
   * Request code that onRequestPermissionsResult matches before acting, so results for other
   * requests are ignored.
   */
  private static final int REQ_PERMISSIONS = 4102;

  private String roomId;
  private String roomName;
  private RoomPalette palette;

  private RoomVideoGrid grid;
  private RoomPanelView panel;
  private ImageView exitFullscreen;
  private boolean fullscreen;

  /**
   * Null until a token has been fetched, and set back to null by stopSession, so every session
   * call checks it first.
   */
  private RoomSession session;
  private RoomAudio audio;
  /**
   * Besides running the fetch, a non-null executor marks that a token fetch has already started,
   * which blocks a second one.
   */
  private ExecutorService tokenExecutor;

  /**
   * Holds the cookie while the permission dialog is open; it is cleared once the result arrives.
   */
  private String pendingCookie;
  /**
   * Set by leave, finishHandoff and onDestroy; once true, the callbacks and late token results do
   * nothing.
   */
  private boolean finished;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    roomId = getIntent().getStringExtra(EXTRA_ROOM_ID);
    // Bara ett giltigt rums-id får efterfrågas.
    if (!BootLaunchTarget.isSafeId(roomId)) {
      Log.w(TAG, "Ogiltigt rums-id; stänger");
      finish();
      return;
    }
    roomName = getIntent().getStringExtra(EXTRA_ROOM_NAME);
    if (roomName == null || roomName.trim().isEmpty()) {
      roomName = getString(R.string.room_title_fallback);
    }
    // Intentens dark-värde gäller; saknas det följs systemets mörka läge.
    boolean dark = getIntent().getBooleanExtra(EXTRA_DARK, isSystemDark());
    palette = RoomPalette.of(this, dark);

    // The window colours come from the palette chosen above and are set before the UI is built.
    getWindow().getDecorView().setBackgroundColor(palette.base.bg);
    getWindow().setStatusBarColor(palette.base.bg);
    getWindow().setNavigationBarColor(palette.base.bg);

    buildUi();
    // Vid förlorat ljudfokus stängs mikrofonen av i sessionen och i panelen.
    audio = new RoomAudio(this, () -> {
        if (session != null) session.setMic(false);
        if (panel != null) panel.setMic(false);
    });

    String cookie = readSessionCookie();
    // Utan sessionscookie kan inget rumstoken hämtas; lämna över till webvyn.
    if (!BootSessionCookie.isPresent(cookie)) {
      Log.i(TAG, "Ingen sessionscookie; lämnar till webvyn");
      finishHandoff("no_session_cookie");
      return;
    }

    if (!hasAudioAndCamera()) {
      pendingCookie = cookie;
      // The session starts in onRequestPermissionsResult, and only if both permissions are granted
      // by then.
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, REQ_PERMISSIONS);
    } else {
      beginSession(cookie);
    }
  }

  private boolean hasAudioAndCamera() {
    return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  private void beginSession(String cookie) {
    // Returns early after finishing, or if a fetch already started, so repeated permission results
    // cannot start two sessions.
    if (tokenExecutor != null || finished) return;
    tokenExecutor = Executors.newSingleThreadExecutor();
    tokenExecutor.execute(() -> {
      // RoomTokenClient.fetch blocks on this worker thread; the result is posted back so that all
      // UI and session work stays on the main thread.
      RoomTokenResult result = new RoomTokenClient().fetch(roomId, cookie);
      runOnUiThread(() -> onTokenResult(result));
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQ_PERMISSIONS) return;
    String cookie = pendingCookie;
    pendingCookie = null;
    // Permission is checked again instead of reading grantResults, so a partial grant also ends in
    // a handoff.
    if (!hasAudioAndCamera()) {
      Log.i(TAG, "Kamera/mikrofon nekades; lämnar till webvyn");
      finishHandoff("permission_denied");
      return;
    }
    // If the cookie was not stashed in onCreate, no session is started here.
    if (cookie != null) beginSession(cookie);
  }

  private void buildUi() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(palette.base.bg);
    setContentView(root);

    grid = new RoomVideoGrid(this, this);
    FrameLayout.LayoutParams gridLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Reservera plats i botten åt panelen.
    gridLp.bottomMargin = dp(200);
    gridLp.gravity = Gravity.TOP;
    grid.setLayoutParams(gridLp);
    grid.setVisibility(View.GONE);
    root.addView(grid);

    panel = new RoomPanelView(this, this);
    panel.render(palette, roomName);
    // Den lokala deltagaren visas redan innan token-svaret.
    List<RoomParticipantState.Participant> initial = new ArrayList<>();
    initial.add(new RoomParticipantState.Participant("local", "", true, false, false, false, false, 0f));
    panel.setParticipants(initial);
    panel.setStatus(RoomPanelView.Status.CONNECTING);
    // Mic and camera start off; onTokenResult turns the mic indicator on and onConnected sets it
    // to the session's actual state.
    panel.setMic(false);
    panel.setCamera(false, false);

    // The panel is anchored bottom-right, 16 dp from both edges.
    FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(panelWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    panelLp.gravity = Gravity.END | Gravity.BOTTOM;
    panelLp.rightMargin = dp(16);
    panelLp.bottomMargin = dp(16);
    panel.setLayoutParams(panelLp);
    root.addView(panel);

    exitFullscreen = new ImageView(this);
    exitFullscreen.setImageResource(R.drawable.ic_room_fullscreen);
    exitFullscreen.setContentDescription(getString(R.string.room_exit_fullscreen));
    // ARGB value: alpha 0x66 (about 40 %) over black behind the icon.
    exitFullscreen.setBackgroundColor(0x66000000);
    exitFullscreen.setPadding(dp(10), dp(10), dp(10), dp(10));
    exitFullscreen.setOnClickListener(v -> setFullscreen(false));
    FrameLayout.LayoutParams exitLp = new FrameLayout.LayoutParams(dp(40), dp(40));
    exitLp.gravity = Gravity.END | Gravity.TOP;
    exitLp.topMargin = dp(16);
    exitLp.rightMargin = dp(16);
    exitFullscreen.setLayoutParams(exitLp);
    // Shown only while fullscreen hides the panel; tapping it calls setFullscreen(false).
    exitFullscreen.setVisibility(View.GONE);
    root.addView(exitFullscreen);
  }

  private int panelWidth() {
    // Width minus 16 dp of margin on each side. Example: 600 px at density 2.0 gives 600 − 64 =
    // 536, smaller than dp(320) = 640, so the panel is 536 px wide.
    int screenW = getResources().getDisplayMetrics().widthPixels - dp(32);
    return Math.min(dp(320), screenW);
  }

  /** Läser sessionscookien ur webvyns cookielager. */
  private String readSessionCookie() {
    try {
      CookieManager cm = CookieManager.getInstance();
      cm.flush();
      return cm.getCookie("https://chat.app.example");
    } catch (RuntimeException e) {
      Log.w(TAG, "Kunde inte läsa sessionscookien", e);
      return null;
    }
  }

  private void onTokenResult(RoomTokenResult result) {
    // A result can arrive after leave, handoff or destruction; in that case it is dropped and no
    // session is created.
    if (finished || isFinishing() || isDestroyed()) return;
    if (result == null || !result.isSuccess()) {
      // A null result is reported as "network_error", with status 0 in the log.
      String reason = result == null ? "network_error" : result.reason();
      Log.i(TAG, "Rumstoken nekades: " + reason + " (status " + (result == null ? 0 : result.status) + ")");
      finishHandoff(reason);
      return;
    }
    Log.i(TAG, "Rumstoken hämtad; ansluter native");
    session = new RoomSession(this, this);
    // The session reports its progress asynchronously through the Listener methods below.
    session.start(result.token, result.url);
    panel.setStatus(RoomPanelView.Status.CONNECTING);
    // The mic indicator is turned on here ahead of connection; onConnected later sets it from
    // session.isMicEnabled().
    panel.setMic(true);
  }

  // --- RoomSession.Listener ---

  @Override
  public void onConnecting() {
    if (finished) return;
    panel.setStatus(RoomPanelView.Status.CONNECTING);
  }

  @Override
  public void onConnected() {
    if (finished) return;
    // Audio routing and focus start only once connected; RoomAudio ignores repeated enter calls
    // until exit.
    audio.enter();
    panel.setStatus(RoomPanelView.Status.CONNECTED);
    // Panelen speglar sessionens faktiska mikrofonläge.
    panel.setMic(session != null && session.isMicEnabled());
    // Forces one grid and panel refresh on connect, using an empty list if the session has already
    // been cleared.
    onParticipants(session == null ? new ArrayList<>() : session.participants());
  }

  @Override
  public void onReconnecting() {
    // Endast statusvisning, ingen överlämning till webvyn.
    if (finished) return;
    panel.setStatus(RoomPanelView.Status.RECONNECTING);
  }

  @Override
  public void onReconnected() {
    if (finished) return;
    panel.setStatus(RoomPanelView.Status.CONNECTED);
  }

  @Override
  public void onParticipants(List<RoomParticipantState.Participant> participants) {
    if (finished || panel == null) return;
    panel.setParticipants(participants);
    List<RoomParticipantState.Tile> tiles = RoomParticipantState.tiles(participants);
    // The grid is hidden when there are no tiles, except in fullscreen. It is drawn only while a
    // session exists.
    grid.setVisibility(fullscreen || !tiles.isEmpty() ? View.VISIBLE : View.GONE);
    // The grid needs the session to render, so with no session only the visibility changes.
    if (session != null) grid.render(tiles, palette, session);
  }

  @Override
  public void onMicChanged(boolean enabled) {
    if (finished) return;
    panel.setMic(enabled);
  }

  @Override
  public void onCameraChanged(boolean enabled, boolean canSwitchCamera) {
    if (finished) return;
    panel.setCamera(enabled, canSwitchCamera);
    // Rutnätet följer det nya kameraläget.
    if (session != null) onParticipants(session.participants());
  }

  @Override
  public void onEffectChanged(RoomEffectCapability.Decision decision) {
    if (finished) return;
    panel.setEffectActive(decision.enabled);
    // By RoomEffectCapability.evaluate, available is false only for a missing processor, segmenter
    // or EGL, so only those cases show the toast.
    if (!decision.available && !RoomEffectCapability.REASON_OFF.equals(decision.reason)) {
      // Effekten saknas på enheten: visa en toast, ingen överlämning.
      Toast.makeText(this, R.string.room_effect_unavailable, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onEnded(String reason) {
    if (finished) return;
    Log.i(TAG, "Rummet avslutades: " + reason);
    // Okända avslutsorsaker lämnas över till webvyn.
    if (RoomHandoff.shouldHandOffToWeb(reason)) finishHandoff(reason);
    else leave();
  }

  // --- Panelens åtgärder ---

  @Override
  public void onMic() {
    if (session == null) return;
    // The next state is read from the session, not from the panel, and the panel is updated first;
    // onMicChanged later confirms it.
    boolean next = !session.isMicEnabled();
    panel.setMic(next);
    session.setMic(next);
  }

  @Override
  public void onCamera() {
    if (session == null) return;
    boolean next = !session.isCameraEnabled();
    // Switching is assumed unavailable here; onCameraChanged later reports the real value.
    panel.setCamera(next, false);
    session.setCamera(next);
  }

  @Override
  public void onSwitchCamera() {
    if (session != null) session.switchCamera();
  }

  @Override
  public void onChat() { finishHandoff("chat"); }

  @Override
  public void onShare() { finishHandoff("screen_share"); }

  @Override
  public void onMore(View anchor) {
    // Copied into a local variable so the menu listener keeps using the session that existed when
    // the menu opened.
    RoomSession session = this.session;
    if (session == null) return;
    PopupMenu menu = new PopupMenu(this, anchor);
    if (session.isBlurAvailable()) {
      menu.getMenu().add(0, 1, 0, getString(R.string.room_effect_blur)).setCheckable(true);
      // Item ids: 1 is blur, added only if the device supports it; 2 switches camera; 3 opens the
      // web view. Any item other than 1 and 2 falls through to the "devices" handoff.
      menu.getMenu().findItem(1).setChecked(session.isBlurRequested());
    }
    menu.getMenu().add(0, 2, 1, getString(R.string.room_switch_camera));
    menu.getMenu().add(0, 3, 2, getString(R.string.room_more_in_web));
    menu.setOnMenuItemClickListener(item -> {
      if (item.getItemId() == 1) {
        session.setBlur(!session.isBlurRequested());
        return true;
      }
      if (item.getItemId() == 2) {
        session.switchCamera();
        return true;
      }
      finishHandoff("devices");
      return true;
    });
    menu.show();
  }

  @Override
  public void onQuiz() { finishHandoff("quiz"); }

  @Override
  public void onDock() { finishHandoff("dock"); }

  @Override
  public void onFullscreen() { setFullscreen(!fullscreen); }

  private void setFullscreen(boolean value) {
    fullscreen = value;
    panel.setVisibility(value ? View.GONE : View.VISIBLE);
    exitFullscreen.setVisibility(value ? View.VISIBLE : View.GONE);
    // Rutnätet fyller hela ytan i helskärm, reserverar botten för panelen annars.
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) grid.getLayoutParams();
    // Example: leaving fullscreen at density 3.0 restores a 600 px bottom margin.
    lp.bottomMargin = value ? 0 : dp(200);
    grid.setLayoutParams(lp);
    // Same visibility rule as onParticipants: always shown in fullscreen, otherwise only when
    // there are tiles.
    grid.setVisibility(value || !RoomParticipantState.tiles(currentParticipants()).isEmpty()
        ? View.VISIBLE : View.GONE);
  }

  private List<RoomParticipantState.Participant> currentParticipants() {
    if (session == null) return new ArrayList<>();
    return session.participants();
  }

  @Override
  public void onLeave() { leave(); }

  /** Vanligt avslut av mötet: RESULT_OK. */
  private void leave() {
    if (finished) return;
    finished = true;
    stopSession();
    setResult(RESULT_OK);
    finish();
  }

  /**
   * Överlämning till webvyn med samma room_id. Första anledningen vinner; avslut
   * och överlämning kan inte båda ske.
   */
  private void finishHandoff(String reason) {
    // Whichever of leave and finishHandoff runs first sets finished, so the other returns without
    // changing the result.
    if (finished) return;
    finished = true;
    stopSession();
    Intent data = new Intent();
    data.putExtra(EXTRA_ROOM_ID, roomId);
    data.putExtra(EXTRA_REASON, reason);
    setResult(RESULT_HANDOFF_WEB, data);
    finish();
  }

  private void stopSession() {
    // The field is cleared before teardown, so callbacks that run during stop find no session.
    RoomSession s = session;
    session = null;
    // The grid lets go of the session before the session is stopped.
    if (grid != null && s != null) grid.release(s);
    if (s != null) s.stop();
    // Safe to call repeatedly: the session field is already null, RoomAudio.exit only acts after
    // an enter, and the executor field is cleared.
    if (audio != null) audio.exit();
    if (tokenExecutor != null) {
      // Interrupts any token fetch in progress; a result that still arrives is dropped by the
      // finished check in onTokenResult.
      tokenExecutor.shutdownNow();
      tokenExecutor = null;
    }
  }

  /** Helskärm: tillbakagången lämnar helskärmen först, annars avslutas mötet. */
  @Override
  public void onBackPressed() {
    if (fullscreen) setFullscreen(false);
    else leave();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Panel is null only when onCreate returned before buildUi, because the room id was invalid.
    if (panel == null) return;
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
    // Width is recomputed for the new screen width, for example after rotation.
    lp.width = panelWidth();
    panel.setLayoutParams(lp);
  }

  @Override
  protected void onDestroy() {
    // Set before stopSession so that callbacks still queued on the main thread return early.
    finished = true;
    stopSession();
    super.onDestroy();
  }

  private boolean isSystemDark() {
    // Only the night bits of uiMode are compared, so other mode bits do not affect the result.
    return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }

  private int dp(float value) {
    // Rounds to the nearest pixel: dp(16) at density 2.625 is 42.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
