/*
 * Covers the usage-event lock. setRules stores rules and starts UsageLockService, a boot broadcast
 * starts it too, and Rules.check is exercised directly for time windows, daily limits and
 * temporary unlocks. Foreground changes are simulated by adding a resumed event to the shadow
 * UsageStatsManager and then advancing the main looper so that the service's one-second poll picks
 * it up. Windows are built relative to the current minute, so the tests hold at any time of day.
 */
package app.sylavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock of this build: setRules, UsageLockService, the start after boot, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
  final Context app = RuntimeEnvironment.getApplication();

  @Test public void setRulesStoresThemAndTheServiceLocksBlockedAppsComingToTheForeground() throws Exception {
    Page page = new Page(null);
    // Seeds 5 minutes of today's usage for com.feed; setRules then replaces the stored rules, but
    // the usage stays.
    ComponentsTest.blockAlways(app, "com.feed");
    JSONObject r = PluginTest.data(page.call("setRules",
        "{\"rules\":[{\"pkg\":\"com.feed\",\"name\":\"Feed\",\"limit\":1},{\"pkg\":\"com.news\",\"name\":\"News\",\"limit\":30}]}"));
    assertTrue(r.getBoolean("ok"));
    // n is the number of rules stored.
    assertEquals(2, r.getInt("n"));
    assertEquals("com.news", Rules.get(app).getJSONObject(1).getString("pkg"));
    // setRules has started the service, which now holds a foreground notification.
    Service s = page.services.get(UsageLockService.class.getName()).get();
    assertNotNull(shadowOf(s).getLastForegroundNotification());

    comesToTheForeground("com.news");
    // com.news has a 30-minute limit and no usage, so no lock screen opens.
    assertNull(shadowOf(page.app).getNextStartedActivity());
    comesToTheForeground("com.feed");
    Intent lock = shadowOf(page.app).getNextStartedActivity();
    assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
    assertEquals("com.feed", lock.getStringExtra("pkg"));
    // 5 minutes used against a 1-minute limit gives the limit reason.
    assertEquals("limit|Feed|1", lock.getStringExtra("why"));
  }

  /** The app's usage event, then the service's next look, which the real clock stamps later. */
  void comesToTheForeground(String pkg) throws InterruptedException {
    UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
    shadowOf(usm).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
    // The 5 ms pause makes the service's next query end after the event's timestamp, so the event
    // falls inside its window.
    Thread.sleep(5);
    // One second of looper time runs the service's delayed poll once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test public void bootStartsTheService() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Idling delivers the broadcast, and the receiver starts the service.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(UsageLockService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
  }

  static String hm(int minutes) {
    // floorMod wraps out-of-range minutes, e.g. hm(-30) is 23:30 and hm(1470) is 00:30.
    int m = Math.floorMod(minutes, 1440);
    return String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60);
  }

  void rule(String from, String to, int limit) {
    Rules.sp(app).edit().putString("rules", "[{\"pkg\":\"com.feed\",\"name\":\"Feed\",\"from\":\"" + from + "\",\"to\":\"" + to
        + "\",\"limit\":" + limit + "}]").apply();
  }

  @Test public void rulesBlockInsideWindowsAndOverTheLimitUnlessUnlocked() throws Exception {
    Calendar cal = Calendar.getInstance();
    int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    // Worked at 10:00: the window runs from 09:00 through midnight to 08:00, which contains 10:00,
    // so the reason names the window.
    rule(hm(now - 60), hm(now - 120), 0);            // spans midnight, now inside
    assertEquals("window|Feed|" + hm(now - 60) + "-" + hm(now - 120), Rules.check(app, "com.feed"));
    // At 10:00 this is 11:00 to 09:00 across midnight, which leaves out 10:00.
    rule(hm(now + 60), hm(now - 60), 0);             // spans midnight, now outside
    assertNull(Rules.check(app, "com.feed"));
    // A window with an empty start never blocks.
    rule("", hm(now + 60), 0);
    assertNull(Rules.check(app, "com.feed"));
    // Equal start and end make an empty window.
    rule(hm(now), hm(now), 0);
    assertNull(Rules.check(app, "com.feed"));
    assertNull(Rules.check(app, "com.other"));

    // No usage is recorded yet, so a 10-minute limit is not reached.
    rule("", "", 10);
    assertNull(Rules.check(app, "com.feed"));
    ComponentsTest.blockAlways(app, "com.feed");     // 5 minutes used today
    rule("", "", 5);
    // 5 minutes used against a 5-minute limit blocks, so reaching the limit is enough.
    assertEquals("limit|Feed|5", Rules.check(app, "com.feed"));

    Rules.sp(app).edit().putLong("unlock_com.feed", System.currentTimeMillis() + 60_000).apply();
    // An unlock expiry in the future lifts the block.
    assertNull(Rules.check(app, "com.feed"));
    Rules.sp(app).edit().putLong("unlock_com.feed", System.currentTimeMillis() - 1).apply();
    // An expiry already past no longer lifts it.
    assertEquals("limit|Feed|5", Rules.check(app, "com.feed"));
  }
}
