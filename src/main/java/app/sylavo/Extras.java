/*
 * Builds the home-screen widget and a silent ongoing notification from a step/habits snapshot in
 * the shared prefs, and reads or writes the device calendar and SMS inbox as JSON. saveToday
 * writes the w_step and w_habits keys, and views and ongoing read them, so saveToday should run
 * before updateWidgets or ongoing(c, true) for fresh text to show. Until then, views falls back to
 * its default strings. Every tap target is a PendingIntent from open that carries a hash route for
 * MainActivity to load. readCalendar, addEvent and readSms query content providers and check no
 * permission themselves; has is there for callers to check one first.
 */
package app.sylavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Today widget and its quiet notification, calendar access and SMS reading. */
public class Extras {

  // ---------- Today widget (snapshot kept in prefs; taps open the app) ----------
  static PendingIntent open(Context c, String hash, int rc) {
    // The request code rc keeps each PendingIntent distinct. Intents that differ only in extras
    // count as equal, so sharing one code under FLAG_UPDATE_CURRENT would overwrite the earlier
    // hash, and every button would open the last route. Callers use 11 to 13 for the widget and 21
    // to 24 for the notification.
    Intent i = new Intent(c, MainActivity.class);
    i.putExtra("hash", hash);
    // SINGLE_TOP hands the route to an already-running MainActivity through onNewIntent instead of
    // stacking a second copy.
    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(c, rc, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  static void saveToday(Context c, String step, String habits) {
    // apply() writes to disk in the background, but later reads in the same process see the new
    // values at once.
    Rules.sp(c).edit().putString("w_step", step).putString("w_habits", habits).apply();
  }
  static void updateWidgets(Context c) {
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    // Only TodayWidget instances are refreshed; with none placed, ids is empty and nothing
    // happens.
    int[] ids = m.getAppWidgetIds(new ComponentName(c, TodayWidget.class));
    // views is rebuilt for each id, so each instance gets its own RemoteViews with the same
    // content.
    for (int id : ids) m.updateAppWidget(id, views(c));
  }
  static RemoteViews views(Context c) {
    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_today);
    // The default text shows until saveToday has stored a step.
    v.setTextViewText(R.id.w_step, Rules.sp(c).getString("w_step", "🌱 Open SylaVo for today's step"));
    v.setTextViewText(R.id.w_habits, Rules.sp(c).getString("w_habits", ""));
    v.setOnClickPendingIntent(R.id.w_check, open(c, "#/checkin", 11));
    v.setOnClickPendingIntent(R.id.w_pause, open(c, "#/pause", 12));
    // Tapping the step text opens the home route; the other two buttons open check-in and pause.
    v.setOnClickPendingIntent(R.id.w_step, open(c, "#/home", 13));
    return v;
  }

  // Quiet PERSISTENT notification. IMPORTANCE_MIN = no sound/vibration; when off it's removed entirely.
  static void ongoing(Context c, boolean on) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    // Turning the notification off only cancels id 4242; the channel stays registered.
    if (!on) { nm.cancel(4242); return; }
    // Re-creating an existing channel does not change its importance, so a different importance
    // here would not reach users who already have the channel.
    nm.createNotificationChannel(new NotificationChannel("today", "Today (quiet, persistent)",
        NotificationManager.IMPORTANCE_MIN));
    Notification n = new NotificationCompat.Builder(c, "today")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(Rules.sp(c).getString("w_step", "SylaVo"))
        .setContentText(Rules.sp(c).getString("w_habits", ""))
        .setOngoing(true).setSilent(true).setShowWhen(false).setPriority(NotificationCompat.PRIORITY_MIN)
        .setContentIntent(open(c, "#/home", 21))
        .addAction(0, "✅ Check-in", open(c, "#/checkin", 22))
        .addAction(0, "🔁 Habits", open(c, "#/habits", 23))
        .addAction(0, "⏸️ Pause", open(c, "#/pause", 24))
        .build();
    // The fixed id makes each call replace the single notification, so calling ongoing(c, true)
    // again after saveToday refreshes its text.
    nm.notify(4242, n);
  }

  // ---------- Calendar ----------
  static boolean has(Context c, String perm) {
    // Used to test a runtime permission, such as calendar or SMS read access, before calling the
    // readers below.
    return ContextCompat.checkSelfPermission(c, perm) == PackageManager.PERMISSION_GRANTED;
  }
  static JSONArray readCalendar(Context c, int days) throws Exception {
    JSONArray out = new JSONArray();
    // The L suffix makes the multiplication a long, so large day counts cannot overflow an int;
    // days = 7 gives end = now + 604800000.
    long now = System.currentTimeMillis(), end = now + days * 86400000L;
    Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
    // The Instances URI takes the range start and end as two appended path segments, and the
    // provider returns the occurrences in that range.
    ContentUris.appendId(b, now); ContentUris.appendId(b, end);
    try (Cursor cur = c.getContentResolver().query(b.build(),
        new String[]{"title", "begin", "end", "calendar_displayName"}, null, null, "begin")) {
      // A null cursor yields an empty array; the loop stops once 200 entries are collected.
      while (cur != null && cur.moveToNext() && out.length() < 200) {
        out.put(new JSONObject()
            .put("title", cur.getString(0)).put("begin", cur.getLong(1))
            .put("end", cur.getLong(2)).put("calendar", cur.getString(3)));
      }
    }
    return out;
  }
  // Adds an event to the local "SylaVo" calendar, creating that calendar first if needed.
  static long addEvent(Context c, String title, long begin, long end) {
    ContentResolver cr = c.getContentResolver();
    // -1 marks that no calendar named SylaVo exists yet.
    long calId = -1;
    try (Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI,
        new String[]{"_id"}, "name=?", new String[]{"SylaVo"}, null)) {
      // Reuses the first calendar named "SylaVo", so later events land in the same calendar.
      if (cur != null && cur.moveToFirst()) calId = cur.getLong(0);
    }
    if (calId < 0) {
      // Calendars can only be inserted by a sync adapter, hence CALLER_IS_SYNCADAPTER plus
      // matching ACCOUNT_NAME and ACCOUNT_TYPE; the LOCAL type keeps the calendar on the device
      // only.
      Uri u = CalendarContract.Calendars.CONTENT_URI.buildUpon()
          .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
          .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "SylaVo")
          .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL").build();
      ContentValues cv = new ContentValues();
      cv.put(CalendarContract.Calendars.ACCOUNT_NAME, "SylaVo");
      cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
      cv.put(CalendarContract.Calendars.NAME, "SylaVo");
      cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "SylaVo");
      cv.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF0B7A66);
      cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
          CalendarContract.Calendars.CAL_ACCESS_OWNER);
      cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, "SylaVo");
      cv.put(CalendarContract.Calendars.VISIBLE, 1);
      cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
      // The insert returns the new row's URI, whose last path segment is the calendar id.
      calId = Long.parseLong(cr.insert(u, cv).getLastPathSegment());
    }
    ContentValues ev = new ContentValues();
    ev.put(CalendarContract.Events.CALENDAR_ID, calId);
    ev.put(CalendarContract.Events.TITLE, title);
    ev.put(CalendarContract.Events.DTSTART, begin);
    ev.put(CalendarContract.Events.DTEND, end);
    // begin and end are epoch milliseconds; the device's current zone is stored as the event's
    // time zone.
    ev.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
    // Returns the new event's id, taken from the last segment of the inserted row's URI.
    return Long.parseLong(cr.insert(CalendarContract.Events.CONTENT_URI, ev).getLastPathSegment());
  }

  // ---------- SMS (inbox messages that look money-related) ----------
  static JSONArray readSms(Context c, int days) throws Exception {
    JSONArray out = new JSONArray();
    // With days = 30 this reaches back 2592000000 ms from now.
    long since = System.currentTimeMillis() - days * 86400000L;
    // (?is) makes matching case-insensitive and lets . cross line breaks. matches() must cover the
    // whole body, hence the outer .*. A keyword must appear with no Latin letter touching it, and a
    // digit must follow it somewhere.
    String money = "(?is).*(?<![a-z])(EGP|LE|USD|SAR|AED|جنيه|ج\\.م|رصيد|خصم|إيداع|ايداع)(?![a-z]).*\\d.*";
    try (Cursor cur = c.getContentResolver().query(Uri.parse("content://sms/inbox"),
        new String[]{"address", "body", "date"}, "date>?", new String[]{String.valueOf(since)}, "date DESC")) {
      // Only matching messages count toward the cap; other rows are read and skipped.
      while (cur != null && cur.moveToNext() && out.length() < 300) {
        String body = cur.getString(1);
        // Messages with a null body are skipped rather than matched.
        if (body != null && body.matches(money)) {
          out.put(new JSONObject().put("from", cur.getString(0)).put("body", body)
              .put("date", cur.getLong(2)));
        }
      }
    }
    return out;
  }
}
