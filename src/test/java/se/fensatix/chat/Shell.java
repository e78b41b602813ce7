package se.fensatix.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Drives the app as its host does: cache file, session cookie, launch intent and main looper. */
final class Shell {
  static final String APP = "https://app.example";

  private Shell() {}

  /** A snapshot saved now: favorites with a channel and a direct message, rooms, empty archive. */
  static String snapshot(String theme, boolean skeleton) {
    return "{\"schema\":1,\"savedAt\":\"" + BootCacheSnapshot.formatIso(System.currentTimeMillis())
        + "\",\"userId\":\"u1\",\"theme\":\"" + theme + "\",\"flags\":{\"skeleton\":" + skeleton
        + "},\"activeConversationId\":\"c1\",\"sections\":["
        + "{\"id\":\"favorites\",\"label\":\"Favoriter\",\"unreadCount\":4,\"rows\":["
        + "{\"id\":\"c1\",\"kind\":\"channel\",\"title\":\"Allmänt\",\"unreadCount\":3,\"mentionCount\":1},"
        + "{\"id\":\"d1\",\"kind\":\"direct\",\"title\":\"Anna Berg\",\"subtitle\":\"Hej!\"}]},"
        + "{\"id\":\"rooms\",\"label\":\"Rum\",\"rows\":[{\"id\":\"r1\",\"kind\":\"room\",\"title\":\"Styrelsen\"}]},"
        + "{\"id\":\"archived\",\"label\":\"Arkiv\",\"rows\":[]}]}";
  }

  /** The machine's network as Android reports it when the internet is reachable. */
  static void online() {
    ConnectivityManager cm = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
  }

  static File cacheFile() {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), BootCacheSnapshot.FILE_NAME);
  }

  static void writeCache(String json) throws Exception {
    cacheFile().getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(cacheFile())) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The session cookie that the web app's login leaves, for the app and its API host. */
  static void signIn(String cookie) {
    CookieManager.getInstance().setCookie(APP, cookie);
    CookieManager.getInstance().setCookie("https://chat.app.example", cookie);
  }

  static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  /** Starts MainActivity, with the link as its launch intent when one is given. */
  static ActivityController<MainActivity> launch(String url) {
    Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : link(url);
    intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Runs the main looper, a few milliseconds of its clock at a time, until the condition holds. */
  static void await(BooleanSupplier condition) {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }
    assertTrue("condition not reached", condition.getAsBoolean());
  }

  static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  static String loaded(MainActivity activity) {
    return shadowOf(webView(activity)).getLastLoadedUrl();
  }

  static boolean webShown(MainActivity activity) {
    return webView(activity).getVisibility() == View.VISIBLE;
  }

  static BootSkeletonView skeleton(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i) instanceof BootSkeletonView) return (BootSkeletonView) content.getChildAt(i);
    }
    return null;
  }

  static int background(View view) {
    return ((ColorDrawable) view.getBackground()).getColor();
  }

  /** The texts of every shown TextView under the root, in layout order. */
  static List<String> texts(View root) {
    List<String> out = new ArrayList<>();
    collect(root, out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
  }

  /** The shown view whose content description or text is the given label. */
  static View byLabel(View root, String label) {
    View view = findByLabel(root, label);
    if (view == null) throw new AssertionError("no view labelled " + label);
    return view;
  }

  /** The shown view whose content description or text is the given label, or null. */
  static View findByLabel(View root, String label) {
    ArrayList<View> found = new ArrayList<>();
    root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
    for (View view : found) {
      CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
      if (view.isShown() && label.equals(String.valueOf(text))) return view;
    }
    return null;
  }
}
