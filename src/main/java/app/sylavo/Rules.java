/*
 * Stores block rules, an event log and per-package unlock times in one private prefs file shared
 * by the lock screen, widget and listeners. check decides for a package by first honouring an
 * unlock_<pkg> expiry, then scanning the rules in order. A rule whose time window covers now
 * blocks first. Otherwise a positive daily minute limit is compared with today's foreground time
 * from UsageStatsManager.
 */
package app.sylavo;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared rule storage + decision logic for the blocker. */
public class Rules {
  static SharedPreferences sp(Context c) {
    return c.getSharedPreferences("sylavo_lock", Context.MODE_PRIVATE);
  }
  // rules: [{pkg,name,from:"HH:MM",to:"HH:MM",limit:int(minutes,0=none)}]
  static JSONArray get(Context c) {
    // Malformed JSON yields an empty rule list, so nothing is blocked.
    try { return new JSONArray(sp(c).getString("rules", "[]")); } catch (Exception e) { return new JSONArray(); }
  }
  /**
   * Local midnight of the current day, in the device time zone.
   */
  static long dayStart() {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }
  static long minutesToday(Context c, String pkg) {
    try {
      UsageStatsManager usm = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
      Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(dayStart(), System.currentTimeMillis());
      UsageStats s = stats.get(pkg);
      // Integer division truncates: 119999 ms counts as 1 minute. Any exception returns 0, so a
      // limit then never triggers.
      return s == null ? 0 : s.getTotalTimeInForeground() / 60000;
    } catch (Exception e) { return 0; }
  }
  /**
   * "07:30" gives 450; text that does not parse, or has no colon, gives -1.
   */
  static int hm(String s) { try { String[] p = s.split(":"); return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); } catch (Exception e) { return -1; } }
  static boolean inWindow(String from, String to) {
    // Equal from and to times are treated as an empty window.
    int f = hm(from), t = hm(to); if (f < 0 || t < 0 || f == t) return false;
    Calendar cal = Calendar.getInstance();
    int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    // For 22:00 to 06:00 (f = 1320, t = 360), 23:00 (1380) and 05:59 (359) block, while 06:00
    // (360) does not.
    return f < t ? (now >= f && now < t) : (now >= f || now < t);   // supports overnight windows
  }
  // Returns a block reason ("window|name|from-to" or "limit|name|minutes") or null to allow.
  static String check(Context c, String pkg) {
    long unlockUntil = sp(c).getLong("unlock_" + pkg, 0);
    if (System.currentTimeMillis() < unlockUntil) return null;          // user granted 5-min escape
    JSONArray a = get(c);
    for (int i = 0; i < a.length(); i++) {
      JSONObject r = a.optJSONObject(i); if (r == null) continue;
      // Several rules may name the same package; the first one that blocks decides.
      if (!pkg.equals(r.optString("pkg"))) continue;
      if (inWindow(r.optString("from"), r.optString("to"))) return "window|" + r.optString("name") + "|" + r.optString("from") + "-" + r.optString("to");
      int limit = r.optInt("limit", 0);
      // Usage stats are queried only for rules with a positive limit.
      if (limit > 0 && minutesToday(c, pkg) >= limit) return "limit|" + r.optString("name") + "|" + limit;
    }
    return null;
  }
  static void logEvent(Context c, String pkg, String name, String outcome) {
    try {
      SharedPreferences p = sp(c); JSONArray e = new JSONArray(p.getString("events", "[]"));
      e.put(new JSONObject().put("pkg", pkg).put("name", name).put("outcome", outcome).put("ts", System.currentTimeMillis()));
      // Keeps at most 200 entries by dropping the oldest.
      if (e.length() > 200) e.remove(0);
      p.edit().putString("events", e.toString()).apply();
    } catch (Exception ignored) {}
  }
}
