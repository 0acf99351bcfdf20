/*
 * Exercises the home-screen widget, the ongoing today notification, the accessibility-driven lock,
 * the lock screen's buttons and the money notification capture, all through Robolectric shadows.
 * blockAlways seeds stored rules and usage stats so that Rules.check blocks a package, and
 * outcomes reads back the event log that the lock screen writes. The widget tests create a
 * TodayWidget instance with ShadowAppWidgetManager and inspect the rendered view.
 */
package app.sylavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/** The widget, the quiet notification, the lock screen, the accessibility lock and the money listener. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
  final Context app = RuntimeEnvironment.getApplication();

  ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app)); }
  /**
   * Reads the text of a TextView inside the rendered widget by view id.
   */
  static String text(View widget, int id) { return ((TextView) widget.findViewById(id)).getText().toString(); }

  /** Rules that block each package: a 1-minute daily limit, with 5 minutes used today. */
  static void blockAlways(Context c, String... pkgs) throws Exception {
    JSONArray rules = new JSONArray();
    for (String pkg : pkgs) {
      // A 1-minute limit against 5 minutes of recorded foreground time puts each package over its
      // limit, so Rules.check reports limit|Feed|1.
      rules.put(new JSONObject().put("pkg", pkg).put("name", "Feed").put("limit", 1));
      // The stats start at Rules.dayStart so they count as today's usage.
      shadowOf((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
          UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(Rules.dayStart())
              .setLastTimeStamp(System.currentTimeMillis()).setTotalTimeInForeground(5 * 60_000).build());
    }
    // Replaces any stored rules with the ones built here.
    Rules.sp(c).edit().putString("rules", rules.toString()).apply();
  }

  @Test public void todaySavesTheSnapshotRefreshesTheWidgetAndTogglesTheNotification() throws Exception {
    Page page = new Page(null);
    int id = widgets().createWidget(TodayWidget.class, R.layout.widget_today);
    // today stores the step text in prefs, redraws placed widgets and, with ongoing true, posts
    // notification 4242 on the today channel.
    page.call("today", "{\"step\":\"Walk 10 min\",\"habits\":\"2/3 habits\",\"ongoing\":true}");
    assertEquals("Walk 10 min", Rules.sp(app).getString("w_step", null));
    assertEquals("Walk 10 min", text(widgets().getViewFor(id), R.id.w_step));
    assertEquals("2/3 habits", text(widgets().getViewFor(id), R.id.w_habits));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getNotification(4242);
    assertNotNull(n);
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("today").getImportance());
    // ongoingOff cancels the notification while the snapshot is still updated.
    page.call("today", "{\"step\":\"Walk 10 min\",\"habits\":\"3/3 habits\",\"ongoingOff\":true}");
    assertNull(shadowOf(nm).getNotification(4242));
  }

  @Test public void placedWidgetShowsTheSnapshotAndItsTapsOpenTheApp() {
    // The snapshot is saved before the widget exists, so the widget must read the stored values
    // when first drawn.
    Extras.saveToday(app, "Read 5 pages", "1/2 habits");
    View w = widgets().getViewFor(widgets().createWidget(TodayWidget.class, R.layout.widget_today));
    assertEquals("Read 5 pages", text(w, R.id.w_step));
    assertEquals("1/2 habits", text(w, R.id.w_habits));
    // taps and hashes pair by index: each button opens MainActivity with its own hash extra.
    int[][] taps = {{R.id.w_check}, {R.id.w_pause}, {R.id.w_step}};
    String[] hashes = {"#/checkin", "#/pause", "#/home"};
    for (int i = 0; i < taps.length; i++) {
      w.findViewById(taps[i][0]).performClick();
      Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
      assertEquals(hashes[i], open.getStringExtra("hash"));
    }
  }

  @Test public void accessibilityLockOpensTheLockScreenForBlockedAppsOnly() throws Exception {
    // app.sylavo.glow is this app's own package, so its rule must still never trigger the lock.
    blockAlways(app, "com.feed", "app.sylavo.glow");
    LockService s = Robolectric.setupService(LockService.class);
    // com.calm has no rule and the own package is skipped, so neither opens an activity.
    for (String pkg : new String[]{"com.calm", "app.sylavo.glow"}) {
      AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
      e.setPackageName(pkg);
      s.onAccessibilityEvent(e);
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
    AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    e.setPackageName("com.feed");
    s.onAccessibilityEvent(e);
    Intent lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
    assertEquals("com.feed", lock.getStringExtra("pkg"));
    assertTrue("limit|Feed|1".equals(lock.getStringExtra("why")));
  }

  String outcomes() throws Exception {
    JSONArray e = new JSONArray(Rules.sp(app).getString("events", "[]"));
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < e.length(); i++) s.append(e.getJSONObject(i).getString("outcome")).append(' ');
    return s.toString().trim();
  }

  LockActivity lockScreen() {
    // The message is built from the why extra, so it says 30 minutes even though blockAlways
    // stores a 1-minute limit.
    Intent i = new Intent(app, LockActivity.class).putExtra("pkg", "com.feed").putExtra("why", "limit|Feed|30");
    return Robolectric.buildActivity(LockActivity.class, i).setup().get();
  }

  @Test public void lockScreenHoldsOrUnlocksAfterTheCountdown() throws Exception {
    blockAlways(app, "com.feed");
    LockActivity a = lockScreen();
    LinearLayout col = (LinearLayout) shadowOf(a).getContentView();
    // Child 2 of the column carries the message; the buttons follow at children 3, 4 and 5.
    assertTrue(((TextView) col.getChildAt(2)).getText().toString().contains("You reached your 30-minute limit for Feed today."));
    col.getChildAt(3).performClick();                                   // Open Pause
    Intent pause = shadowOf(a).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), pause.getComponent().getClassName());
    assertEquals("#/pause", pause.getStringExtra("hash"));
    // Showing the screen logs shown, and leaving through Pause logs held.
    assertEquals("shown held", outcomes());

    a = lockScreen();
    ((LinearLayout) shadowOf(a).getContentView()).getChildAt(4).performClick();   // Go home
    assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    // The log keeps earlier entries, so only its tail is checked.
    assertTrue(outcomes().endsWith("shown held shown held"));
    a = lockScreen();
    // Back leaves the same way as the home button, to the launcher.
    a.onBackPressed();
    assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

    a = lockScreen();
    Button unlock = (Button) ((LinearLayout) shadowOf(a).getContentView()).getChildAt(5);
    // Unlock starts disabled while the app is still blocked.
    assertFalse(unlock.isEnabled());
    assertNotNull(Rules.check(app, "com.feed"));
    // Ten seconds of main-looper time let the countdown finish and enable the button.
    shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertTrue(unlock.isEnabled());
    unlock.performClick();
    assertTrue(outcomes().endsWith("unlocked"));
    // Unlocking stores an expiry about 5 minutes ahead, so between 290000 and 300000 ms remain
    // when it is read back.
    long left = Rules.sp(app).getLong("unlock_com.feed", 0) - System.currentTimeMillis();
    assertTrue(left > 290_000 && left <= 300_000);
    // Rules.check skips a package whose unlock expiry is still in the future.
    assertNull(Rules.check(app, "com.feed"));
    assertTrue(a.isFinishing());
  }

  StatusBarNotification posted(String title, String text) {
    Notification n = new Notification();
    n.extras = new Bundle();
    n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
    n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
    // A notification posted by com.bank, carrying the given title and text extras.
    return new StatusBarNotification("com.bank", "com.bank", 1, null, 0, 0, n, Process.myUserHandle(), null, 1234L);
  }

  @Test public void moneyNotificationsAreQueuedOnlyWhileCaptureIsOn() throws Exception {
    Page page = new Page(null);
    MoneyListener l = Robolectric.setupService(MoneyListener.class);
    // Posted before capture is turned on, so it must not be queued.
    l.onNotificationPosted(posted("Bank", "Paid 250 EGP"));
    page.call("moneyCapture", "{\"on\":true}");
    l.onNotificationPosted(posted("Bank", "Paid 250 EGP"));
    // Neither chat message may be queued; only the bank notification is expected.
    l.onNotificationPosted(posted("Chat", "See you at 5"));
    l.onNotificationPosted(posted("Chat", "Please call at 5"));
    JSONArray q = PluginTest.data(page.call("moneyQueue", "{}")).getJSONArray("items");
    assertEquals(1, q.length());
    // The queued text joins the title and the body with one space.
    assertEquals("Bank Paid 250 EGP", q.getJSONObject(0).getString("text"));
    // Reading the queue empties it.
    assertEquals(0, PluginTest.data(page.call("moneyQueue", "{}")).getJSONArray("items").length());
  }
}
