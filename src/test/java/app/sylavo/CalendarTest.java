/*
 * Checks calendarAdd and calendarRead end to end through a Page, with calendar permissions granted
 * through Robolectric. Events are added out of order and beyond the read window, so the read's
 * filtering and its begin-time ordering both show. A second test checks the permission error on
 * each call.
 */
package app.sylavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.provider.CalendarContract;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** calendarAdd and calendarRead through the bridge, against the calendar stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
  static final long HOUR = 3_600_000L;

  String add(Page page, String title, long begin) throws Exception {
    // Every event lasts one hour; the title is spliced into JSON unescaped, so it must not contain
    // quotes.
    return page.call("calendarAdd", "{\"title\":\"" + title + "\",\"begin\":" + begin + ",\"end\":" + (begin + HOUR) + "}");
  }

  @Test public void addedEventsGoToOneSylaVoCalendarAndAreReadInBeginOrder() throws Exception {
    Page page = new Page(null);
    shadowOf(page.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    long now = System.currentTimeMillis();
    // Walk is added first but begins later, so a begin-ordered read must put Read before it.
    long late = PluginTest.data(add(page, "Walk", now + 5 * HOUR)).getLong("id");
    long early = PluginTest.data(add(page, "Read", now + 2 * HOUR)).getLong("id");
    // Trip begins 72 hours out, past the 2-day window read below, so it must be left out.
    add(page, "Trip", now + 72 * HOUR);
    assertNotEquals(late, early);
    try (Cursor c = page.app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
      // Three adds leave one calendar row, so calendarAdd reuses the calendar it created.
      assertEquals(1, c.getCount());
    }
    JSONArray events = PluginTest.data(page.call("calendarRead", "{\"days\":2}")).getJSONArray("events");
    assertEquals(2, events.length());
    assertEquals("Read", events.getJSONObject(0).getString("title"));
    assertEquals(now + 2 * HOUR, events.getJSONObject(0).getLong("begin"));
    assertEquals("Walk", events.getJSONObject(1).getString("title"));
    // calendar holds the owning calendar's name.
    assertEquals("SylaVo", events.getJSONObject(1).getString("calendar"));
  }

  @Test public void calendarCallsRejectWithoutThePermission() throws Exception {
    Page page = new Page(null);
    assertEquals("calendar_permission_missing", PluginTest.error(page.call("calendarRead", "{\"days\":2}")));
    assertEquals("calendar_permission_missing", PluginTest.error(add(page, "Walk", 0)));
  }
}
