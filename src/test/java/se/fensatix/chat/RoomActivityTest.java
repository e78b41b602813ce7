/*
 * Each room test starts a local ChatApiServer with a CSRF lifetime and its known room ids, then
 * launches MainActivity with a /rooms/ link. It waits for MainActivity to request an activity for
 * result, builds RoomActivity from that intent, and waits for LiveKit's last room to connect.
 * Tests then press panel controls found by their label strings, or end or interrupt the session,
 * and check the result code and reason, the audio mode, and what MainActivity loads once the
 * result is handed back. The fields carry state from open through startRequestedRoom and connect
 * to handBack, so these helpers must run in that order.
 */
package se.fensatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.fensatix.chat.Shell.*;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import chatapi.ChatApiServer;

import io.livekit.android.LiveKit;
import io.livekit.android.events.DisconnectReason;
import io.livekit.android.room.Room;
import io.livekit.android.room.track.LocalVideoTrack;
import io.livekit.android.room.track.Track;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Native rooms, opened from links through MainActivity, against the chat API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class RoomActivityTest {
  private static final String SESSION = "fensatix_sid=s1";
  /**
   * One hour in milliseconds, passed as the CSRF lifetime when a test needs a token that stays
   * valid.
   */
  private static final long HOUR = 3_600_000L;

  private ChatApiServer api;
  private ActivityController<MainActivity> mainController;
  private MainActivity main;
  private ShadowActivity.IntentForResult started;
  private Room previousRoom;

  @Before
  public void signedInWithSkeletonCache() throws Exception {
    BootCacheSignal.resetForTests();
    online();
    writeCache(snapshot("light", true));
    signIn(SESSION);
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
  }

  @After
  public void stopApi() {
    // api is null in tests that never start a server.
    if (api != null) api.stop();
  }

  private void api(long csrfTtlMillis, String... rooms) throws Exception {
    // The old server is stopped first, because the failure test starts several in a row.
    if (api != null) api.stop();
    api = ChatApiServer.start(csrfTtlMillis, Arrays.asList(rooms));
  }

  /** MainActivity gets the link; the room view it asks for is started as Android would. */
  private RoomActivity open(String url) {
    mainController = launch(url);
    main = mainController.get();
    return startRequestedRoom();
  }

  private RoomActivity startRequestedRoom() {
    // peek waits without consuming the request, then get takes it. previousRoom is read before
    // RoomActivity is built, so connect can tell the new LiveKit room from an earlier one.
    await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
    started = shadowOf(main).getNextStartedActivityForResult();
    previousRoom = LiveKit.INSTANCE.lastRoom();
    return Robolectric.buildActivity(RoomActivity.class, started.intent).setup().get();
  }

  private void handBack(RoomActivity room) {
    // Delivers the room's result code and intent to MainActivity as the answer to its recorded
    // request.
    shadowOf(main).receiveResult(started.intent, shadowOf(room).getResultCode(), shadowOf(room).getResultIntent());
    idleFor(10);
  }

  private Room connect(RoomActivity room) {
    // Connected means a new room that reports a connection and an enabled microphone, and whose
    // panel no longer shows the connecting text.
    await(() -> LiveKit.INSTANCE.lastRoom() != previousRoom && LiveKit.INSTANCE.lastRoom().isConnected()
        && LiveKit.INSTANCE.lastRoom().getLocalParticipant().isMicrophoneEnabled()
        && !texts(panel(room)).contains(room.getString(R.string.room_connecting)));
    return LiveKit.INSTANCE.lastRoom();
  }

  private static View panel(Activity room) {
    return room.getWindow().getDecorView();
  }

  private static String handedOff(RoomActivity room) {
    await(room::isFinishing);
    // The room id is fixed to r1, so this helper serves only r1 rooms. It returns the reason extra
    // for the caller to check.
    assertEquals(RoomActivity.RESULT_HANDOFF_WEB, shadowOf(room).getResultCode());
    assertEquals("r1", shadowOf(room).getResultIntent().getStringExtra(RoomActivity.EXTRA_ROOM_ID));
    return shadowOf(room).getResultIntent().getStringExtra(RoomActivity.EXTRA_REASON);
  }

  private static AudioManager audio() {
    return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
  }

  @Test
  public void roomLinkOpensNativeRoomWithApiTokenAndShowsConnectedPanel() throws Exception {
    api(HOUR, "r1");
    RoomActivity room = open(APP + "/rooms/r1");
    assertEquals("r1", started.intent.getStringExtra(RoomActivity.EXTRA_ROOM_ID));
    assertEquals("Styrelsen", started.intent.getStringExtra(RoomActivity.EXTRA_ROOM_NAME));

    Room lk = connect(room);
    // The token is 64 lowercase hex characters and the URL is a loopback WebSocket, both coming
    // from the local server.
    assertTrue(lk.getToken().matches("[0-9a-f]{64}"));
    assertTrue(lk.getUrl().startsWith("ws://127.0.0.1:"));
    lk.addRemoteParticipant("p1", "Bo Ek", true);
    lk.setSpeaking("p1", true, 0.8f);
    await(() -> texts(panel(room)).contains("Bo"));

    assertTrue(texts(panel(room)).containsAll(Arrays.asList("Styrelsen", "2", "Du", "BE", "Bo")));
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
    assertTrue(audio().isSpeakerphoneOn());
    // While the native room is open, MainActivity loads nothing into its web view.
    assertNull(loaded(main));
  }

  @Test
  public void panelControlsReachTheSession() throws Exception {
    api(HOUR, "r1");
    RoomActivity room = open(APP + "/rooms/r1");
    Room lk = connect(room);

    byLabel(panel(room), room.getString(R.string.room_mic)).performClick();
    await(() -> !lk.getLocalParticipant().isMicrophoneEnabled());

    View camera = byLabel(panel(room), room.getString(R.string.room_camera));
    camera.performClick();
    await(() -> lk.getLocalParticipant().isCameraEnabled());
    LocalVideoTrack track = (LocalVideoTrack)
        lk.getLocalParticipant().getTrackPublication(Track.Source.CAMERA).getTrack();
    // The long press switches only once the session's camera report has reached the panel; the
    // local tile is drawn with that report.
    await(() -> findByLabel(panel(room), room.getString(R.string.room_switch_camera)) != null);
    camera.performLongClick();
    await(() -> track.getOptions().position == LocalVideoTrack.CameraPosition.BACK);

    byLabel(panel(room), room.getString(R.string.room_more)).performClick();
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    // Item 1 of the More menu is the blur effect; item 3, used below, hands the room to the web
    // with reason "devices".
    MenuItem blur = menu.getMenu().findItem(1);
    assertEquals(room.getString(R.string.room_effect_blur), blur.getTitle().toString());
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(blur);
    await(() -> track.getVideoProcessor() != null && track.getVideoProcessor().getEnabled());

    byLabel(panel(room), room.getString(R.string.room_fullscreen)).performClick();
    // Fullscreen hides the room name, and leaving fullscreen brings it back.
    assertFalse(texts(panel(room)).contains("Styrelsen"));
    byLabel(panel(room), room.getString(R.string.room_exit_fullscreen)).performClick();
    assertTrue(texts(panel(room)).contains("Styrelsen"));

    byLabel(panel(room), room.getString(R.string.room_more)).performClick();
    menu = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
    assertEquals("devices", handedOff(room));
  }

  @Test
  public void leaveReturnsOkAndRestoresAudio() throws Exception {
    api(HOUR, "r1");
    RoomActivity room = open(APP + "/rooms/r1");
    connect(room);

    byLabel(panel(room), room.getString(R.string.room_leave)).performClick();

    // Leaving finishes at once with RESULT_OK and restores normal audio. After handBack,
    // MainActivity still loads nothing.
    assertTrue(room.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
    assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
    assertFalse(audio().isSpeakerphoneOn());
    handBack(room);
    assertNull(loaded(main));
  }

  @Test
  public void chatHandsTheRoomToTheWebViewWhichMainActivityLoads() throws Exception {
    api(HOUR, "r1");
    RoomActivity room = open(APP + "/rooms/r1");
    connect(room);

    ((View) byLabel(panel(room), room.getString(R.string.room_chat_preview)).getParent()).performClick();

    assertEquals("chat", handedOff(room));
    handBack(room);
    assertEquals(APP + "/rooms/r1", loaded(main));
  }

  @Test
  public void failuresHandTheRoomToTheWebWithTheirReason() throws Exception {
    // With no server at all the reason is no_csrf. A server without r1 gives room_not_found, and a
    // CSRF lifetime of 0 gives csrf_invalid.
    assertEquals("no_csrf", handedOff(open(APP + "/rooms/r1")));

    api(HOUR, "other");
    assertEquals("room_not_found", handedOff(open(APP + "/rooms/r1")));

    api(0, "r1");
    assertEquals("csrf_invalid", handedOff(open(APP + "/rooms/r1")));

    api(HOUR, "r1");
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    RoomActivity denied = open(APP + "/rooms/r1");
    // The camera is refused, so RoomActivity asks with code 4102. A result of -1
    // (PERMISSION_DENIED) hands off with permission_denied.
    assertEquals(4102, shadowOf(denied).getLastRequestedPermission().requestCode);
    denied.onRequestPermissionsResult(4102, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
    assertEquals("permission_denied", handedOff(denied));

    // All cookies are cleared and only the session pair is set back before this last open, whose
    // reason is no_session_cookie.
    android.webkit.CookieManager.getInstance().removeAllCookies(null);
    android.webkit.CookieManager.getInstance().setCookie(APP, SESSION);
    assertEquals("no_session_cookie", handedOff(open(APP + "/rooms/r1")));
  }

  @Test
  public void staleCsrfCookieIsRetriedOnceWithAFreshToken() throws Exception {
    api(HOUR, "r1");
    // A stale CSRF cookie is present before opening, yet the room still connects.
    signIn("fensatix_csrf=stale");
    connect(open(APP + "/rooms/r1"));
  }

  @Test
  public void linkToAnotherRoomWhileOneIsOpenSwitchesToIt() throws Exception {
    api(HOUR, "r1", "r2");
    RoomActivity first = open(APP + "/rooms/r1");
    connect(first);

    // While r1 is open, the r2 link starts nothing. r2 is requested only after the first room
    // finishes and its result is handed back.
    mainController.newIntent(link(APP + "/rooms/r2"));
    assertNull(shadowOf(main).peekNextStartedActivityForResult());
    first.finish();
    handBack(first);

    RoomActivity second = startRequestedRoom();
    assertEquals("r2", started.intent.getStringExtra(RoomActivity.EXTRA_ROOM_ID));
    connect(second);
  }

  @Test
  public void losingAudioFocusMutesTheMic() throws Exception {
    api(HOUR, "r1");
    RoomActivity room = open(APP + "/rooms/r1");
    Room lk = connect(room);

    // Focus is requested as a transient gain, and a simulated transient loss turns the microphone
    // off.
    ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio()).getLastAudioFocusRequest();
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.audioFocusRequest.getFocusGain());
    focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);

    await(() -> !lk.getLocalParticipant().isMicrophoneEnabled());
  }

  @Test
  public void focusTakenBelowApi26IsAbandonedOnLeaving() {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is forced to 25 so RoomAudio takes its pre-26 focus path. The finally block restores
    // it, because the static field is shared by every test in the JVM.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
    try {
      RoomAudio roomAudio = new RoomAudio(RuntimeEnvironment.getApplication(), null);
      roomAudio.enter();
      AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
      roomAudio.exit();
      // Leaving abandons focus with the same listener that requested it.
      assertEquals(focus, shadowOf(audio()).getLastAbandonedAudioFocusListener());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void roomEndReasonDecidesBetweenLeavingAndHandingOff() throws Exception {
    api(HOUR, "r1");
    RoomActivity deleted = open(APP + "/rooms/r1");
    // ROOM_DELETED ends with RESULT_OK like leaving. Reconnecting shows its text until
    // reconnected, and SERVER_SHUTDOWN hands off with the reason's enum name.
    connect(deleted).end(DisconnectReason.ROOM_DELETED);
    await(deleted::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(deleted).getResultCode());

    RoomActivity shutdown = open(APP + "/rooms/r1");
    Room lk = connect(shutdown);
    lk.reconnecting();
    await(() -> texts(panel(shutdown)).contains(shutdown.getString(R.string.room_reconnecting)));
    lk.reconnected();
    await(() -> !texts(panel(shutdown)).contains(shutdown.getString(R.string.room_reconnecting)));
    lk.end(DisconnectReason.SERVER_SHUTDOWN);
    assertEquals("SERVER_SHUTDOWN", handedOff(shutdown));
  }
}
