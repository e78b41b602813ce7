/*
 * Runs MainActivity under Robolectric and decides, from the boot cache and session cookie seeded
 * through Shell before launch, whether the native skeleton list or the web view is shown and which
 * URL the web view loads. Each test then waits on the main looper with await or idleFor. It checks
 * how later events change the screen: BootCache plugin calls, new intents, configuration changes
 * and timeouts. @Before resets BootCacheSignal's shared state, so a ready or clear signal from one
 * test cannot affect the next.
 */
package se.fensatix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.fensatix.chat.Shell.*;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainActivityTest {
  /**
   * A pair that BootSessionCookie.isPresent accepts, as LinksTest shows.
   */
  private static final String SESSION = "fensatix_sid=s1";

  @Before
  public void online() {
    BootCacheSignal.resetForTests();
    Shell.online();
  }

  private static MainActivity skeletonShown(String link) {
    MainActivity activity = launch(link).get();
    // Waits until the skeleton view exists instead of assuming it is there when launch returns.
    await(() -> skeleton(activity) != null);
    return activity;
  }

  private static View row(MainActivity activity, String title) {
    // Only the RecyclerView's attached children are searched, so a row scrolled out of view is not
    // found and the lookup throws.
    RecyclerView list = skeleton(activity).findViewById(R.id.boot_list);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
    }
    throw new AssertionError("no row " + title);
  }

  @Test
  @Config(qualifiers = "+night", fontScale = 1.3f)
  public void startRegistersPluginsColoursWindowZoomsTextAndHidesWebView() throws Exception {
    // The cache theme is light while the qualifier makes the system night, yet the window
    // background is dark, so the window colour follows the system rather than the cache. fontScale
    // 1.3 shows up as text zoom 130.
    writeCache(snapshot("light", true));
    signIn(SESSION);
    MainActivity activity = launch(null).get();

    Bridge bridge = activity.getBridge();
    assertNotNull(bridge.getPlugin("Passkey"));
    assertNotNull(bridge.getPlugin("Speaker"));
    assertNotNull(bridge.getPlugin("BootCache"));
    assertEquals(activity.getColor(R.color.boot_dark_bg), background(activity.getWindow().getDecorView()));
    assertEquals(130, webView(activity).getSettings().getTextZoom());
    await(() -> skeleton(activity) != null);
    // The web view is INVISIBLE rather than GONE while the skeleton covers it.
    assertEquals(View.INVISIBLE, webView(activity).getVisibility());
  }

  @Test
  public void validCacheWithSessionPaintsInboxAndLoadsActiveConversation() throws Exception {
    writeCache(snapshot("light", true));
    signIn(SESSION);
    MainActivity activity = skeletonShown(null);
    // The extra 50 ms lets the active conversation load behind the skeleton, and the web view
    // stays hidden while it does.
    idleFor(50);

    BootSkeletonView view = skeleton(activity);
    assertEquals(activity.getColor(R.color.boot_light_bg), background(view));
    assertTrue(texts(view).containsAll(java.util.Arrays.asList(
        "Favoriter", "4", "Allmänt", "3", "1", "AB", "Anna Berg", "Hej!", "Rum", "Styrelsen",
        "Arkiv", activity.getString(R.string.boot_empty_archived))));
    assertEquals(View.GONE, view.findViewById(R.id.boot_offline).getVisibility());
    assertEquals(View.VISIBLE, row(activity, "Styrelsen").findViewById(R.id.boot_row_live).getVisibility());
    assertEquals(APP + "/c/c1", loaded(activity));
    assertFalse(webShown(activity));
  }

  @Test
  public void offlineSkeletonShowsBannerAndLoadsStoredReadyRoute() throws Exception {
    writeCache(snapshot("dark", true));
    signIn(SESSION);
    // A stored ready route combined with no active network makes the offline launch load /c/d1
    // instead of the cached active conversation, with the offline banner shown.
    new BootCacheStore(RuntimeEnvironment.getApplication()).saveReady("/c/d1", "2026-12-01T10:00:00.000Z");
    ConnectivityManager cm = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(null);
    MainActivity activity = skeletonShown(null);

    BootSkeletonView view = skeleton(activity);
    assertEquals(activity.getColor(R.color.boot_dark_bg), background(view));
    assertEquals(View.VISIBLE, view.findViewById(R.id.boot_offline).getVisibility());
    assertEquals(APP + "/c/d1", loaded(activity));
  }

  @Test
  public void systemThemeSkeletonRepaintsWhenDarkModeChanges() throws Exception {
    writeCache(snapshot("system", true));
    signIn(SESSION);
    ActivityController<MainActivity> controller = launch(null);
    MainActivity activity = controller.get();
    await(() -> skeleton(activity) != null);
    assertEquals(activity.getColor(R.color.boot_light_bg), background(skeleton(activity)));

    Configuration night = new Configuration(activity.getResources().getConfiguration());
    night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
    // The cache theme is "system", so switching the configuration to night repaints the existing
    // skeleton in the dark colour.
    controller.configurationChange(night);

    assertEquals(activity.getColor(R.color.boot_dark_bg), background(skeleton(activity)));
  }

  @Test
  public void webViewShownAtOnceWithoutUsableCache() throws Exception {
    MainActivity noCache = launch(null).get();
    await(() -> webShown(noCache));
    assertNull(skeleton(noCache));

    // Every occurrence of the current year in the snapshot becomes 2020, which puts savedAt far
    // past the TTL. The expired file is then deleted, while a snapshot whose skeleton flag is off
    // is kept but not drawn.
    writeCache(snapshot("light", true).replace(
        BootCacheSnapshot.formatIso(System.currentTimeMillis()).substring(0, 4), "2020"));
    signIn(SESSION);
    MainActivity expired = launch(null).get();
    await(() -> webShown(expired));
    assertFalse(cacheFile().exists());

    writeCache(snapshot("light", false));
    MainActivity flagOff = launch(null).get();
    await(() -> webShown(flagOff));
    assertNull(skeleton(flagOff));
    assertTrue(cacheFile().exists());
  }

  @Test
  public void noSessionCookieAfterRetriesClearsCacheAndShowsWebView() throws Exception {
    writeCache(snapshot("light", true));
    MainActivity activity = launch(null).get();
    // After 600 ms without a session cookie the web view is still hidden, so the cookie check
    // keeps retrying for a while before giving up and deleting the cache.
    idleFor(600);
    assertFalse(webShown(activity));

    await(() -> webShown(activity));
    assertNull(skeleton(activity));
    await(() -> !cacheFile().exists());
  }

  @Test
  public void authDeepLinkAtLaunchShowsWebViewInsteadOfSkeleton() throws Exception {
    writeCache(snapshot("light", true));
    signIn(SESSION);
    // An auth callback link skips the skeleton even with a valid cache and session, and it is
    // loaded exactly as given.
    MainActivity activity = launch(APP + "/auth/callback?code=x").get();
    await(() -> webShown(activity));
    assertNull(skeleton(activity));
    assertEquals(APP + "/auth/callback?code=x", loaded(activity));
  }

  @Test
  public void readySignalStoresRouteRevealsWebViewAndFadesSkeleton() throws Exception {
    writeCache(snapshot("light", true));
    signIn(SESSION);
    MainActivity activity = skeletonShown(null);

    // The ready call answers with its route and stores it. The web view is revealed at once, and
    // the skeleton is removed only after a further 200 ms.
    PluginCall call = activity.getBridge().callPluginMethod(
        "BootCache", "ready", new JSObject().put("route", "/c/d1"));

    assertEquals("/c/d1", call.getResult().getString("route"));
    assertEquals("/c/d1", new BootCacheStore(activity).readyRoute());
    await(() -> webShown(activity));
    idleFor(200);
    assertNull(skeleton(activity));
  }

  @Test
  public void webViewShownAfterTenSecondsWithoutReadySignal() throws Exception {
    writeCache(snapshot("light", true));
    signIn(SESSION);
    MainActivity activity = skeletonShown(null);
    // At 9.5 s the web view is still hidden; after a further 600 ms, which passes ten seconds, it
    // is revealed without any ready signal.
    idleFor(9_500);
    assertFalse(webShown(activity));
    idleFor(600);
    assertTrue(webShown(activity));
  }

  @Test
  public void clearEmptiesShownSkeletonAndRevealsWebView() throws Exception {
    writeCache(snapshot("light", true));
    signIn(SESSION);
    MainActivity activity = skeletonShown(null);
    BootSkeletonView view = skeleton(activity);

    // clear empties the view already on screen, showing the all-empty title instead of the rows,
    // deletes the cache file and reveals the web view.
    activity.getBridge().callPluginMethod("BootCache", "clear", new JSObject());

    await(() -> webShown(activity));
    assertTrue(texts(view).contains(activity.getString(R.string.boot_empty_all_title)));
    assertFalse(texts(view).contains("Allmänt"));
    assertFalse(cacheFile().exists());
  }

  @Test
  public void conversationLinkAtLaunchHighlightsItsRowAndLoads() throws Exception {
    writeCache(snapshot("light", true));
    signIn(SESSION);
    // A launch link to conversation d1 highlights that row with the soft accent colour, leaves
    // other rows without a background colour (0), and loads the link behind the skeleton.
    MainActivity activity = skeletonShown(APP + "/c/d1");
    idleFor(50);

    assertEquals(activity.getColor(R.color.boot_light_accent_soft), background(row(activity, "Anna Berg")));
    assertEquals(0, background(row(activity, "Allmänt")));
    assertEquals(APP + "/c/d1", loaded(activity));
    assertFalse(webShown(activity));
  }

  @Test
  public void appLinksWhileRunningRevealAndLoadWhileForeignLinksAreIgnored() throws Exception {
    writeCache(snapshot("light", true));
    signIn(SESSION);
    ActivityController<MainActivity> controller = launch(null);
    MainActivity activity = controller.get();
    await(() -> skeleton(activity) != null);

    // Links on a foreign host, over http, or on a subdomain are ignored, and the web view keeps
    // its loaded /c/c1.
    controller.newIntent(link("https://evil.example/settings"));
    controller.newIntent(link("http://app.example/settings"));
    controller.newIntent(link("https://chat.app.example/settings"));
    idleFor(10);
    assertEquals(APP + "/c/c1", loaded(activity));

    // A link on the own host loads and also reveals the web view.
    controller.newIntent(link(APP + "/settings"));
    idleFor(10);
    assertEquals(APP + "/settings", loaded(activity));
    assertTrue(webShown(activity));
  }

  @Test
  public void roomLinkWaitsForCacheThenLoadsInWebWithoutNativeRooms() throws Exception {
    // With the skeleton flag off, the room link is loaded in the web view and no activity is
    // started.
    writeCache(snapshot("light", false));
    signIn(SESSION);
    MainActivity activity = launch(APP + "/rooms/r1").get();
    await(() -> webShown(activity));
    idleFor(10);

    assertEquals(APP + "/rooms/r1", loaded(activity));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
