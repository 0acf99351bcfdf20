/*
 * Runs as a foreground service that polls usage events once a second to learn which app came to
 * the front, and opens LockActivity when Rules.check gives a reason to block it. onStartCommand
 * posts the ongoing notification and starts the loop. run reads the events since its last look and
 * hands the newest resumed package to onForeground, which filters and debounces before launching
 * the lock screen. The field since is both the loop's started flag and the start of the next query
 * window.
 */
package app.sylavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** The lock of this build: watches the foreground app through usage events and intercepts blocked apps. */
public class UsageLockService extends Service implements Runnable {
  private final Handler h = new Handler(Looper.getMainLooper());
  /**
   * last and lastAt remember the package the lock screen was most recently opened for; since stays
   * 0 until the first start.
   */
  private String last = ""; private long lastAt = 0, since = 0;

  static void start(Context c) {
    ContextCompat.startForegroundService(c, new Intent(c, UsageLockService.class));
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    nm.createNotificationChannel(new NotificationChannel("lock", "Focus lock", NotificationManager.IMPORTANCE_MIN));
    Notification n = new NotificationCompat.Builder(this, "lock").setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("SylaVo").setOngoing(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_MIN).build();
    startForeground(4243, n);
    // A repeated start keeps one watch loop.
    if (since == 0) { since = System.currentTimeMillis(); h.post(this); }
    return START_STICKY;
  }

  @Override public void run() {
    UsageStatsManager um = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
    long now = System.currentTimeMillis();
    // Querying from since and then moving since to now means each event is seen once; the first
    // window begins at service start, so earlier resumes are ignored.
    UsageEvents ev = um.queryEvents(since, now);
    since = now;
    String pkg = null;
    // Only the last ACTIVITY_RESUMED in the window counts, e.g. com.a then com.b within one poll
    // yields com.b alone.
    UsageEvents.Event e = new UsageEvents.Event();
    while (ev != null && ev.getNextEvent(e)) if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) pkg = e.getPackageName();
    if (pkg != null) onForeground(pkg);
    // Rescheduling on every pass keeps the one-second loop going until onDestroy removes the
    // callback.
    h.postDelayed(this, 1000);
  }

  void onForeground(String pkg) {
    if (pkg.equals(getPackageName())) return;             // never lock ourselves
    String why = Rules.check(this, pkg);
    if (why == null) return;
    if (pkg.equals(last) && System.currentTimeMillis() - lastAt < 1500) return; // debounce
    // Only blocked packages update last, so the 1.5-second window applies to repeat lock screens
    // for the same app.
    last = pkg; lastAt = System.currentTimeMillis();
    Intent i = new Intent(this, LockActivity.class);
    // NEW_TASK is required to start an activity from a service context.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    i.putExtra("pkg", pkg); i.putExtra("why", why);
    startActivity(i);
  }

  @Override public void onDestroy() { h.removeCallbacks(this); super.onDestroy(); }
  @Override public IBinder onBind(Intent i) { return null; }
}
