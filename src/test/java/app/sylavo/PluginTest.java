/*
 * Checks the bridge calls a page makes into the plug-in, each through a fresh Page built before
 * every test, with replies parsed by data and error. Access states come from the shadow
 * AppOpsManager, and installed apps and usage stats come from the shadow PackageManager and
 * UsageStatsManager. The back-button test answers the WebView's JavaScript callbacks by hand. data
 * and error are also used by the other test classes to read reply envelopes.
 */
package app.sylavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.usage.UsageStatsManager;
import android.os.Process;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/** The plug-in's own jobs and MainActivity, called through the bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  Page page;

  @Before public void start() { page = new Page(null); }

  /**
   * A successful reply carries its result under data.
   */
  static JSONObject data(String reply) throws Exception { return new JSONObject(reply).getJSONObject("data"); }
  /**
   * A failed reply carries its reason in error.message.
   */
  static String error(String reply) throws Exception { return new JSONObject(reply).getJSONObject("error").getString("message"); }

  /**
   * Sets the usage-stats app-op for this app, which is how usage access is granted or revoked.
   */
  void usageAccess(int mode) {
    shadowOf((AppOpsManager) page.app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), page.app.getPackageName(), mode);
  }

  @Test public void statusReportsAccessAndRules() throws Exception {
    // Entries need only a pkg; status counts the stored array.
    Rules.sp(page.app).edit().putString("rules", "[{\"pkg\":\"a\"},{\"pkg\":\"b\"}]").apply();
    usageAccess(AppOpsManager.MODE_ERRORED);
    JSONObject s = data(page.call("status", "{}"));
    assertFalse(s.getBoolean("usage"));
    assertEquals(2, s.getInt("rules"));
    assertEquals("usage", s.getString("lockMode"));
    assertFalse(s.getBoolean("health"));
    usageAccess(AppOpsManager.MODE_ALLOWED);
    assertTrue(data(page.call("status", "{}")).getBoolean("usage"));
  }

  @Test public void openSettingsOpensEachSystemScreen() throws Exception {
    String[][] screens = {
        {"openUsageSettings", Settings.ACTION_USAGE_ACCESS_SETTINGS},
        {"openOverlaySettings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
        {"openAccessibilitySettings", Settings.ACTION_ACCESSIBILITY_SETTINGS},
        {"openNotifListenerSettings", "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"}};
    for (String[] s : screens) {
      assertTrue(new JSONObject(page.call(s[0], "{}")).getBoolean("success"));
      Intent i = shadowOf(page.app).getNextStartedActivity();
      assertEquals(s[1], i.getAction());
      // Each screen is started through the application and carries NEW_TASK.
      assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
      // Only the overlay screen targets this app's package URI.
      if (s[0].equals("openOverlaySettings")) assertEquals("package:app.sylavo.glow", i.getDataString());
    }
  }

  @Test public void pendingEventsAreHandedOutOnce() throws Exception {
    // Events queue in prefs until pendingEvents hands them out in logged order.
    Rules.logEvent(page.app, "com.x", "X", "shown");
    Rules.logEvent(page.app, "com.x", "X", "held");
    JSONArray e = data(page.call("pendingEvents", "{}")).getJSONArray("events");
    assertEquals(2, e.length());
    assertEquals("held", e.getJSONObject(1).getString("outcome"));
    // A second call returns nothing, so handing the events out clears the queue.
    assertEquals(0, data(page.call("pendingEvents", "{}")).getJSONArray("events").length());
  }

  void launchable(String pkg) {
    // A MAIN/LAUNCHER filter on this activity makes the package count as launchable.
    ComponentName c = new ComponentName(pkg, pkg + ".Main");
    shadowOf(page.app.getPackageManager()).addActivityIfNotPresent(c);
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(page.app.getPackageManager()).addIntentFilterForActivity(c, f);
  }

  void used(String pkg, long from, long minutes) {
    // One hour-long stats bucket starting at from, with the given foreground minutes.
    shadowOf((UsageStatsManager) page.app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
        UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(from)
            .setLastTimeStamp(from + 3_600_000).setTotalTimeInForeground(minutes * 60_000).build());
  }

  @Test public void usageListsLaunchableAppsOverTheDaysMostUsedFirst() throws Exception {
    usageAccess(AppOpsManager.MODE_ERRORED);
    assertEquals("usage_permission_missing", error(page.call("usage", "{\"days\":3}")));
    usageAccess(AppOpsManager.MODE_ALLOWED);
    long day = Rules.dayStart();
    launchable("com.reader"); launchable("com.video"); launchable("com.old");
    // Worked with days 3: com.reader has 30 minutes yesterday and com.video 90 today; com.old is 5
    // days back and com.service has no launcher activity, so both drop out, leaving 2 apps ordered
    // video then reader.
    used("com.reader", day - 86_400_000L, 30);
    used("com.video", day, 90);
    used("com.old", day - 5 * 86_400_000L, 500);
    used("com.service", day, 200);            // not launchable
    JSONObject u = data(page.call("usage", "{\"days\":3}"));
    JSONArray apps = u.getJSONArray("apps");
    assertEquals(3, u.getInt("days"));
    assertEquals(2, apps.length());
    assertEquals("com.video", apps.getJSONObject(0).getString("pkg"));
    // minutes is reported as a decimal number, compared here with a tolerance.
    assertEquals(90.0, apps.getJSONObject(0).getDouble("minutes"), 0.001);
    assertEquals("com.reader", apps.getJSONObject(1).getString("pkg"));
  }

  @Test public void infoReportsFlagsAndAccess() throws Exception {
    shadowOf(page.app).grantPermissions(Manifest.permission.READ_CALENDAR);
    // Listing this app's MoneyListener component in enabled_notification_listeners is what
    // notifListener reports.
    Settings.Secure.putString(page.app.getContentResolver(), "enabled_notification_listeners",
        "app.sylavo.glow/app.sylavo.MoneyListener");
    JSONObject i = data(page.call("info", "{}"));
    assertEquals("3.0-standard", i.getString("version"));
    assertTrue(i.getBoolean("calendar"));
    assertTrue(i.getBoolean("notifListener"));
    assertFalse(i.getBoolean("vpn"));
    assertFalse(i.getBoolean("sms"));
    assertEquals("usage", i.getString("lockMode"));
  }

  @Test public void requestPermsAsksAndroid() throws Exception {
    page.call("requestPerms", "{\"perms\":[\"android.permission.READ_CALENDAR\",\"android.permission.POST_NOTIFICATIONS\"]}");
    ShadowActivity.PermissionsRequest r = shadowOf(page.activity).getLastRequestedPermission();
    // Permissions are requested in the order given, under request code 77.
    assertEquals(77, r.requestCode);
    assertEquals("android.permission.POST_NOTIFICATIONS", r.requestedPermissions[1]);
  }

  @Test public void smsReadRejects() throws Exception {
    assertEquals("sms_not_in_play_build", error(page.call("smsRead", "{}")));
  }

  @Test public void backGoesToThePageThenHistoryThenExitsOnASecondPress() {
    shadowOf(page.web).setCanGoBack(true);
    page.activity.getOnBackPressedDispatcher().onBackPressed();
    // Each back press first asks the page through loBack.
    assertEquals("(window.loBack?window.loBack():false)", shadowOf(page.web).getLastEvaluatedJavascript());
    // true means the page handled back itself, so the WebView does not go back.
    shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");   // the page closed a sheet
    assertEquals(0, shadowOf(page.web).getGoBackInvocations());
    page.activity.getOnBackPressedDispatcher().onBackPressed();
    // false falls through to the WebView history.
    shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(page.web).getGoBackInvocations());
    page.activity.getOnBackPressedDispatcher().onBackPressed();
    // evaluateJavascript hands strings back JSON-quoted; a first root reply only arms the exit.
    shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
    assertFalse(page.activity.isFinishing());
    page.activity.getOnBackPressedDispatcher().onBackPressed();
    // The next root reply finishes the activity.
    shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
    assertTrue(page.activity.isFinishing());
  }

  @Test public void hashExtraReachesThePage() {
    Page p = new Page("#/pause'x");
    // The hash is applied after a delay that fits within 1500 ms of looper time.
    shadowOf(p.activity.getMainLooper()).idleFor(Duration.ofMillis(1500));
    // The quote is dropped from the hash, so the value stays inside the single-quoted literal.
    assertEquals("location.hash='#/pausex'", shadowOf(p.web).getLastEvaluatedJavascript());
  }
}
