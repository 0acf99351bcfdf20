// Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric lacks:
// only what Extras uses. Calendars are queried by a "column=?" selection and inserted; Events are
// inserted; Instances/when/<begin>/<end> gives the events that overlap that range, ordered by begin.
// It keeps what is inserted in memory.
package app.sylavo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CalendarStub extends ContentProvider {
  private final List<ContentValues> calendars = new ArrayList<>(), events = new ArrayList<>();

  @Override public boolean onCreate() { return true; }

  @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor out = new MatrixCursor(projection);
    List<String> path = uri.getPathSegments();
    if (path.get(0).equals("calendars")) {
      for (ContentValues cal : calendars) {
        // Only one column=? selection works, not general SQL.
        if (selection == null || args[0].equals(cal.getAsString(selection.substring(0, selection.indexOf('=')).trim()))) row(out, projection, cal, cal);
      }
    } else if (path.get(0).equals("instances")) {
      long begin = Long.parseLong(path.get(2)), end = Long.parseLong(path.get(3));
      List<ContentValues> found = new ArrayList<>();
      // Recurring events are not expanded, unlike the provider.
      for (ContentValues ev : events) if (ev.getAsLong("dtstart") < end && ev.getAsLong("dtend") > begin) found.add(ev);
      // The caller's sort order is ignored.
      found.sort(Comparator.comparingLong(ev -> ev.getAsLong("dtstart")));
      for (ContentValues ev : found) row(out, projection, ev, calendars.get(ev.getAsInteger("calendar_id") - 1));
    }
    return out;
  }

  private static void row(MatrixCursor out, String[] projection, ContentValues ev, ContentValues cal) {
    Object[] r = new Object[projection.length];
    for (int i = 0; i < r.length; i++) {
      String col = projection[i].equals("begin") ? "dtstart" : projection[i].equals("end") ? "dtend" : projection[i];
      r[i] = ev.containsKey(col) ? ev.get(col) : cal.get(col);
    }
    out.addRow(r);
  }

  /**
   * Inserts unchecked; the provider requires fields like dtstart and eventTimezone on events.
   */
  @Override public synchronized Uri insert(Uri uri, ContentValues values) {
    List<ContentValues> table = uri.getPathSegments().get(0).equals("calendars") ? calendars : events;
    ContentValues row = new ContentValues(values);
    row.put("_id", table.size() + 1);
    table.add(row);
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), table.size());
  }

  @Override public String getType(Uri uri) { return null; }
  /**
   * Delete and update change nothing, returning zero rows.
   */
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
