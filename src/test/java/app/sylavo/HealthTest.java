/*
 * Runs healthPermissions and healthRead through a Page. connected makes Health Connect available
 * by installing its provider package and granting the chosen read permissions.
 * healthReadGivesEachDayOldestFirst then inserts steps, heart-rate and sleep records around the
 * last three local days and checks the per-day totals, and the last test covers the two error
 * replies.
 */
package app.sylavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.StepsRecord;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Health Connect through the bridge: the permission request and the daily read. */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {
  /**
   * Health Connect permission strings for the steps, sleep and heart-rate reads.
   */
  static final String STEPS = "android.permission.health.READ_STEPS", SLEEP = "android.permission.health.READ_SLEEP",
      HEART = "android.permission.health.READ_HEART_RATE";

  @Test public void healthPermissionsAsksForTheThreeReads() throws Exception {
    Page page = new Page(null);
    page.call("healthPermissions", "{}");
    ShadowActivity.IntentForResult r = shadowOf(page.activity).getNextStartedActivityForResult();
    // 7071 is the request code for the permission screen.
    assertEquals(7071, r.requestCode);
    assertEquals(PermissionController.ACTION_REQUEST_PERMISSIONS, r.intent.getAction());
    List<String> asked = Arrays.asList(r.intent.getStringArrayExtra(PermissionController.EXTRA_PERMISSIONS));
    assertEquals(3, asked.size());
    assertEquals(true, asked.containsAll(Arrays.asList(STEPS, SLEEP, HEART)));
  }

  /**
   * Local wall-clock time on day d in the default zone, so records fall into the same local days
   * that the read groups by.
   */
  static Instant at(LocalDate d, int hour, int minute) {
    return d.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant();
  }

  Page connected(String... granted) {
    Page page = new Page(null);
    PackageInfo provider = new PackageInfo();
    provider.packageName = HealthConnectClient.DEFAULT_PROVIDER_PACKAGE_NAME;
    // Installing the default provider package lets HealthConnectClient report itself available.
    shadowOf(page.app.getPackageManager()).installPackage(provider);
    shadowOf(page.app).grantPermissions(granted);
    return page;
  }

  @Test public void healthReadGivesEachDayOldestFirst() throws Exception {
    Page page = connected(STEPS, SLEEP, HEART);
    LocalDate today = LocalDate.now(), d0 = today.minusDays(2), d1 = today.minusDays(1);
    // The 99-step record lies three days back, outside a 3-day read, and two sleep sessions cross
    // midnight to show which day claims them.
    HealthConnectClient.getOrCreate(page.app).insertRecords(Arrays.asList(
        new StepsRecord(at(d0, 10, 0), at(d0, 10, 30), 1200), new StepsRecord(at(d0, 15, 0), at(d0, 15, 20), 800),
        new StepsRecord(at(d1, 9, 0), at(d1, 9, 40), 3000), new StepsRecord(at(d0.minusDays(1), 9, 0), at(d0.minusDays(1), 9, 5), 99),
        new HeartRateRecord(at(d0, 12, 0), at(d0, 12, 10), Arrays.asList(
            new HeartRateRecord.Sample(at(d0, 12, 0), 60), new HeartRateRecord.Sample(at(d0, 12, 5), 80))),
        new HeartRateRecord(at(today, 0, 10), at(today, 0, 20), Arrays.asList(new HeartRateRecord.Sample(at(today, 0, 10), 90))),
        new SleepSessionRecord(at(d0.minusDays(1), 23, 0), at(d0, 6, 30)),
        new SleepSessionRecord(at(d1, 23, 30), at(today, 6, 30)),
        new SleepSessionRecord(at(today, 14, 0), at(today, 14, 45))));
    JSONArray days = PluginTest.data(page.call("healthRead", "{\"days\":3}")).getJSONArray("days");
    assertEquals(3, days.length());
    // Worked: d0 has 1200+800=2000 steps, heart rate (60+80)/2=70 and the 23:00 to 06:30 sleep
    // ending on it, 450 minutes; d1 has 3000 steps and no samples, so 0; today gets the 90 sample
    // and 420+45=465 sleep minutes, so sleep counts on the day it ends.
    long[][] want = {{2000, 70, 450}, {3000, 0, 0}, {0, 90, 465}};
    LocalDate[] dates = {d0, d1, today};
    for (int i = 0; i < 3; i++) {
      JSONObject d = days.getJSONObject(i);
      // date is the ISO local date, oldest first.
      assertEquals(dates[i].toString(), d.getString("date"));
      assertEquals(want[i][0], d.getLong("steps"));
      assertEquals(want[i][1], d.getLong("hr_avg"));
      assertEquals(want[i][2], d.getLong("sleep_min"));
    }
  }

  @Test public void healthReadRejectsWithoutHealthConnectOrAPermission() throws Exception {
    // Without the provider package installed, healthRead fails as unavailable.
    assertEquals("health_connect_unavailable", PluginTest.error(new Page(null).call("healthRead", "{\"days\":3}")));
    // Granting steps and heart rate but not sleep is rejected, so all three reads are required.
    assertEquals("health_permission_missing", PluginTest.error(connected(STEPS, HEART).call("healthRead", "{\"days\":3}")));
  }
}
