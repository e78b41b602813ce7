/*
 * Launches the app under Robolectric with native graphics and seeds its state from system
 * properties: a boot cache file, a cookie, and room ids for a local ChatApiServer. After launch it
 * advances time on the main looper. If MainActivity asked for an activity for result, it builds
 * RoomActivity from that recorded intent, can add remote participants to the LiveKit room, and
 * returns a finished room's result to MainActivity. Finally it prints INFO-and-above log lines,
 * whether the web view is shown, what URL it loaded, and where the PNG screenshots of both screens
 * were written.
 */
package se.fensatix.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import chatapi.ChatApiServer;

import io.livekit.android.LiveKit;
import io.livekit.android.room.Room;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its host would, outside the default test run:
 * mvn -q test -Dtest=AppLaunch [-Dlink=URL] [-Dcache=FILE] [-Dcookie=VALUE] [-Drooms=ID,..]
 * [-Dparticipants=NAME,..] [-Ddeny=true]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

  @Test
  public void launch() throws Exception {
    Shell.online();
    String cache = System.getProperty("cache");
    // The file is read as raw bytes and decoded as UTF-8, then written as the boot cache before
    // launch, so MainActivity finds it on its first start.
    if (cache != null) Shell.writeCache(new String(Files.readAllBytes(Paths.get(cache)), "UTF-8"));
    String cookie = System.getProperty("cookie");
    if (cookie != null) Shell.signIn(cookie);
    String rooms = System.getProperty("rooms");
    // The server starts only when rooms are given. The first argument, 3_600_000 ms (one hour), is
    // the value RoomActivityTest passes as the CSRF lifetime.
    ChatApiServer api = rooms == null ? null
        : ChatApiServer.start(3_600_000L, Arrays.asList(rooms.split(",")));

    ActivityController<MainActivity> controller = Shell.launch(System.getProperty("link"));
    MainActivity main = controller.get();
    run(3_000);

    // This call consumes the recorded request, and it returns null when MainActivity asked for no
    // activity, so the room step is skipped.
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    if (started != null) runRoom(main, started);
    if (api != null) api.stop();

    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      // Log.INFO is 4, so only INFO, WARN, ERROR and ASSERT entries are printed; VERBOSE and DEBUG
      // are dropped.
      if (item.type >= Log.INFO) System.out.println("log " + item.tag + ": " + item.msg);
    }
    System.out.println("web view visible: " + Shell.webShown(main));
    System.out.println("web view loaded: " + Shell.loaded(main));
    System.out.println("screenshot: " + screenshot(main, "app-launch.png"));
  }

  /** Starts the activity as Android would and hands its result back when it finishes. */
  private static void runRoom(MainActivity main, ShadowActivity.IntentForResult started) throws Exception {
    // Boolean.getBoolean is true only when the property is the text "true" (case ignored), so any
    // other -Ddeny value still grants both permissions.
    if (!Boolean.getBoolean("deny")) {
      shadowOf(main.getApplication()).grantPermissions(
          Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }
    RoomActivity room = Robolectric.buildActivity(RoomActivity.class, started.intent).setup().get();
    if (Boolean.getBoolean("deny")) {
      // With permissions withheld, the result is delivered by hand using request code 4102, the
      // code RoomActivityTest sees requested, with empty arrays.
      room.onRequestPermissionsResult(4102, new String[0], new int[0]);
    }
    run(1_000);
    Room liveKitRoom = LiveKit.INSTANCE.lastRoom();
    String participants = System.getProperty("participants");
    // lastRoom can be null or not yet connected when no session started, and participants are
    // added only to a connected room.
    if (liveKitRoom != null && liveKitRoom.isConnected() && participants != null) {
      int i = 0;
      for (String name : participants.split(",")) {
        // Ids run guest0, guest1, and so on. The third argument alternates true, false, true. Only
        // guest0 is marked speaking, at level 0.6.
        liveKitRoom.addRemoteParticipant("guest" + i, name, i % 2 == 0);
        liveKitRoom.setSpeaking("guest" + i, i == 0, 0.6f);
        i++;
      }
    }
    run(1_000);
    System.out.println("room screenshot: " + screenshot(room, "app-launch-room.png"));
    // Only a finishing room has a result to return. receiveResult feeds its code and intent into
    // MainActivity as the answer to the recorded request.
    if (room.isFinishing()) {
      shadowOf(main).receiveResult(started.intent, shadowOf(room).getResultCode(),
          shadowOf(room).getResultIntent());
      run(500);
    }
  }

  /**
   * Each pass sleeps 10 ms of real time and advances the looper by 50 ms. For example, run(3_000)
   * makes 60 passes, which is 600 ms of real sleep.
   */
  private static void run(long millis) throws InterruptedException {
    for (long t = 0; t < millis; t += 50) {
      Thread.sleep(10);
      Shell.idleFor(50);
    }
  }

  private static String screenshot(Activity activity, String name) throws Exception {
    View decor = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size. Bitmap.createBitmap throws if either side
    // is 0, so the activity must have been laid out first.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // The path is relative to the working directory. FileOutputStream throws if target does not
    // exist. The quality value 100 has no effect on lossless PNG output.
    File file = new File("target", name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getAbsolutePath();
  }
}
