package app.sylavo;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;

/** Queues money-looking notification text in prefs ("money_q") for later review. */
public class MoneyListener extends NotificationListenerService {
  @Override public void onNotificationPosted(StatusBarNotification sbn) {
    try {
      // Defaults to false, so nothing is queued until the user turns this on.
      if (!Rules.sp(this).getBoolean("notif_money", false)) return;   // opt-in only
      Notification n = sbn.getNotification(); if (n == null || n.extras == null) return;
      CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
      CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
      String body = (title == null ? "" : title + " ") + (text == null ? "" : text);
      // Accepts a currency marker followed by a digit, or a digit followed by one of the Egyptian
      // markers. A marker counts only where no Latin letter touches it, so "please" is no "LE".
      if (!body.matches("(?is).*(?<![a-z])(EGP|LE|USD|SAR|AED|جنيه|ج\\.م)(?![a-z]).*\\d.*|.*\\d.*(?<![a-z])(EGP|LE|جنيه|ج\\.م)(?![a-z]).*")) return;
      // Read-modify-write of the whole queue. Any failure drops this notification silently.
      JSONArray q = new JSONArray(Rules.sp(this).getString("money_q", "[]"));
      q.put(new JSONObject().put("pkg", sbn.getPackageName()).put("text", body)
          .put("ts", sbn.getPostTime()));
      // Keeps at most 200 entries, dropping the oldest first.
      if (q.length() > 200) q.remove(0);
      Rules.sp(this).edit().putString("money_q", q.toString()).apply();
    } catch (Exception ignored) {}
  }
}
