/*
 * Connects the web layer to Android. Each plugin method reads or writes device state and answers
 * the call with a JSObject. Shared preferences from Rules.sp are the common store: setRules and
 * blocker write the rule and block lists there, and pendingEvents and moneyQueue read their queues
 * and then reset them to an empty array. Screen time is summed from UsageStatsManager, calendar
 * work goes through Extras, and the DNS filter is started or stopped by sending intents to DnsVpn,
 * which is looked up by class name. Methods that open settings or request permissions resolve at
 * once, so callers read the outcome later through status or info.
 */
package app.sylavo;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "AppLock")
public class AppLockPlugin extends Plugin {

  // ───────── состояние ─────────
  boolean usageGranted() {
    // Usage access is an app-op, not a runtime permission, so it is read from AppOpsManager for
    // this uid and package; any mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as
    // not granted.
    AppOpsManager ao = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
    int mode = ao.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getContext().getPackageName());
    return mode == AppOpsManager.MODE_ALLOWED;
  }

  boolean accGranted() {
    // The setting lists enabled services as package/class component names, so matching the package
    // followed by a slash tests whether any service of this app is on; a null setting means none
    // is enabled.
    String enabled = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    return enabled != null && enabled.contains(getContext().getPackageName() + "/");
  }

  @PluginMethod
  public void status(PluginCall call) {
    // Usage access and overlay permission are read live on each call, so a caller can poll again
    // after coming back from a settings screen; the rule count is the length of the array that
    // Rules.get returns.
    JSObject r = new JSObject();
    r.put("usage", usageGranted());
    r.put("accessibility", true);           // лок работает через UsageStats, спец-доступ не нужен
    r.put("lockMode", "usage");
    r.put("overlay", Settings.canDrawOverlays(getContext()));
    r.put("rules", Rules.get(getContext()).length());
    r.put("health", HealthBridge.available(getContext()));
    call.resolve(r);
  }

  // ───────── разрешения (открываем экран настроек) ─────────
  @PluginMethod
  public void openUsageSettings(PluginCall call) {
    // The call resolves as soon as the screen is launched, without waiting for the user's choice;
    // status reports the result afterwards.
    Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(i);
    call.resolve();
  }

  @PluginMethod
  public void openOverlaySettings(PluginCall call) {
    // The package: URI opens the overlay toggle for this app directly instead of the full list of
    // apps.
    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        android.net.Uri.parse("package:" + getContext().getPackageName()));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(i);
    call.resolve();
  }

  @PluginMethod
  public void openAccessibilitySettings(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(i);
    call.resolve();
  }

  // ───────── правила блокировки (пишет JS) ─────────
  @PluginMethod
  public void setRules(PluginCall call) {
    // A call without a rules array stores "[]", which clears every rule; the array is saved as its
    // JSON text under "rules".
    JSArray arr = call.getArray("rules", new JSArray());
    Rules.sp(getContext()).edit().putString("rules", arr.toString()).apply();
    // запускаем сервис наблюдения
    try { UsageLockService.start(getContext()); } catch (Exception ignored) {}
    // A failure to start the service is swallowed, so the call still answers ok, with n set to the
    // number of rules stored.
    JSObject r = new JSObject(); r.put("ok", true); r.put("n", arr.length());
    call.resolve(r);
  }

  // ───────── события разблокировки (забрать JS) ─────────
  @PluginMethod
  public void pendingEvents(PluginCall call) {
    // Reads the queue and then overwrites it with "[]", so each call hands over what has gathered
    // since the last call; stored text that does not parse as a JSON array is answered as an empty
    // list.
    String s = Rules.sp(getContext()).getString("events", "[]");
    Rules.sp(getContext()).edit().putString("events", "[]").apply();
    JSObject r = new JSObject();
    try { r.put("events", new JSArray(s)); } catch (Exception e) { r.put("events", new JSArray()); }
    call.resolve(r);
  }

  // ───────── сводка экранного времени ─────────
  @PluginMethod
  public void usage(PluginCall call) {
    if (!usageGranted()) { call.reject("usage_permission_missing"); return; }
    int days = call.getInt("days", 1);
    UsageStatsManager um = (UsageStatsManager) getContext().getSystemService(Context.USAGE_STATS_SERVICE);
    // days counts whole days ending today: the default of 1 covers Rules.dayStart() up to now, and
    // days = 3 moves the start two days (172,800,000 ms) earlier.
    long start = Rules.dayStart() - (days - 1) * 86_400_000L, end = System.currentTimeMillis();
    Map<String, UsageStats> stats = um.queryAndAggregateUsageStats(start, end);
    PackageManager pm = getContext().getPackageManager();
    List<JSObject> list = new ArrayList<>();
    for (UsageStats st : stats.values()) {
      long fg = st.getTotalTimeInForeground();
      if (fg < 60_000) continue;                       // < 1 мин — не показываем
      // только запускаемые приложения
      if (pm.getLaunchIntentForPackage(st.getPackageName()) == null) continue;
      JSObject o = new JSObject();
      o.put("pkg", st.getPackageName());
      // Minutes are fractional; 90,000 ms in the foreground becomes 1.5.
      o.put("minutes", fg / 60000.0);
      try {
        // If the package can't be resolved, the package name is used as the label.
        o.put("label", pm.getApplicationLabel(pm.getApplicationInfo(st.getPackageName(), 0)).toString());
      } catch (Exception e) { o.put("label", st.getPackageName()); }
      list.add(o);
    }
    // Sorted by minutes in descending order because b is compared to a, so an app with 30.0 comes
    // before one with 12.5.
    list.sort((a, b) -> Double.compare(b.optDouble("minutes"), a.optDouble("minutes")));
    JSArray arr = new JSArray();
    for (JSObject o : list) arr.put(o);
    JSObject r = new JSObject(); r.put("apps", arr); r.put("days", days);
    call.resolve(r);
  }

  // ═══════════════════════════════════════════════════════════════════
  //  ВОЗМОЖНОСТИ / РАЗРЕШЕНИЯ
  // ═══════════════════════════════════════════════════════════════════

  @PluginMethod
  public void info(PluginCall call) {
    JSObject r = new JSObject();
    // The build flags are compile-time constants, while calendar permission, notification-listener
    // access, VPN and overlay state are checked live on each call.
    r.put("full", BuildConfig.FULL);
    r.put("adblock", BuildConfig.ADBLOCK);
    r.put("version", BuildConfig.VERSION_NAME);
    r.put("calendar", Extras.has(getContext(), Manifest.permission.READ_CALENDAR));
    r.put("sms", false);
    // слушатель уведомлений — «особый» доступ через настройки
    String nl = Settings.Secure.getString(getContext().getContentResolver(), "enabled_notification_listeners");
    r.put("notifListener", nl != null && nl.contains(getContext().getPackageName()));
    // Reports whether DnsVpn.running is set.
    r.put("vpn", vpnRunning());
    r.put("blocker", true);   // DNS-блокировка доступна
    r.put("lockMode", BuildConfig.LOCK_USAGE ? "usage" : "accessibility");
    r.put("overlay", Settings.canDrawOverlays(getContext()));
    call.resolve(r);
  }

  @PluginMethod
  public void requestPerms(PluginCall call) {
    JSArray a = call.getArray("perms", new JSArray());
    String[] perms = new String[a.length()];
    for (int i = 0; i < perms.length; i++) perms[i] = a.optString(i);
    // Each element is read with optString, so the array is expected to hold permission name
    // strings.
    androidx.core.app.ActivityCompat.requestPermissions(getActivity(), perms, 77);
    call.resolve();   // реальный результат придёт системным диалогом
  }

  // ── данные дня ───────────────────────────────────────────────────────
  @PluginMethod
  public void today(PluginCall call) {
    // A missing step or habits value is saved as an empty string; widgets are refreshed after
    // saving so they show the new values.
    Extras.saveToday(getContext(), call.getString("step", ""), call.getString("habits", ""));
    Extras.updateWidgets(getContext());
    // ongoing takes precedence: if both flags are true, ongoingOff is ignored, and if neither is
    // set the ongoing state is left as it is.
    if (call.getBoolean("ongoing", false)) Extras.ongoing(getContext(), true);
    else if (call.getBoolean("ongoingOff", false)) Extras.ongoing(getContext(), false);
    call.resolve();
  }

  // ── календарь ────────────────────────────────────────────────────────
  @PluginMethod
  public void calendarRead(PluginCall call) {
    if (!Extras.has(getContext(), Manifest.permission.READ_CALENDAR)) { call.reject("calendar_permission_missing"); return; }
    try {
      int days = call.getInt("days", 1);
      JSObject r = new JSObject();
      // The result of readCalendar is turned into text and parsed into a JSArray for the bridge;
      // any failure rejects with the exception message, and a null message becomes "null".
      r.put("events", new JSArray(Extras.readCalendar(getContext(), days).toString()));
      call.resolve(r);
    } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }

  @PluginMethod
  public void calendarAdd(PluginCall call) {
    if (!Extras.has(getContext(), Manifest.permission.WRITE_CALENDAR)) { call.reject("calendar_permission_missing"); return; }
    try {
      JSObject r = new JSObject();
      // title defaults to "SylaVo", and begin and end default to 0; the id returned by
      // Extras.addEvent is passed back.
      r.put("id", Extras.addEvent(getContext(), call.getString("title", "SylaVo"), call.getLong("begin", 0L), call.getLong("end", 0L)));
      call.resolve(r);
    } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }

  // ── СМС: в этой сборке недоступно. Заглушка.
  @PluginMethod
  public void smsRead(PluginCall call) { call.reject("sms_not_in_play_build"); }

  // ── флаг перехвата денежных уведомлений и их очередь ──
  @PluginMethod
  public void moneyCapture(PluginCall call) {
    // Only the flag is stored here; a call without on turns capture off.
    Rules.sp(getContext()).edit().putBoolean("notif_money", call.getBoolean("on", false)).apply();
    call.resolve();
  }
  @PluginMethod
  public void openNotifListenerSettings(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(i);
    call.resolve();
  }
  @PluginMethod
  public void moneyQueue(PluginCall call) {
    // Drained the same way as pendingEvents: read, reset to "[]", and unparsable text is answered
    // as an empty list.
    String s = Rules.sp(getContext()).getString("money_q", "[]");
    Rules.sp(getContext()).edit().putString("money_q", "[]").apply();
    JSObject r = new JSObject();
    try { r.put("items", new JSArray(s)); } catch (Exception e) { r.put("items", new JSArray()); }
    call.resolve(r);
  }

  // ── DNS-блокировщик (VpnService) ─────────────────────────────────────
  boolean vpnRunning() { try { Class<?> c = Class.forName("app.sylavo.DnsVpn"); return c.getDeclaredField("running").get(null) != null; } catch (Exception e) { return false; } }

  @PluginMethod
  public void blocker(PluginCall call) {
    // The lists are saved before the service is contacted, because DnsVpn.load reads block_domains
    // and block_cats on each start command; they are saved even when turning the filter off.
    Rules.sp(getContext()).edit()
        .putString("block_domains", call.getArray("domains", new JSArray()).toString())
        .putString("block_cats", call.getString("cats", ""))
        .apply();
    try {
      // A failed class lookup or service start rejects with the exception message.
      Class<?> c = Class.forName("app.sylavo.DnsVpn");
      Intent i = new Intent(getContext(), c);
      // Turning the filter off sends the "stop" action, which onStartCommand handles by tearing
      // the tunnel down.
      if (!call.getBoolean("on", false)) { i.setAction("stop"); getContext().startService(i); call.resolve(); return; }
      // VpnService.prepare returns an intent while the user has not yet consented; in that case
      // the consent screen is shown, the call resolves with needsConsent, and the service is not
      // started in this call.
      Intent consent = android.net.VpnService.prepare(getContext());
      if (consent != null) { getActivity().startActivityForResult(consent, 78); JSObject r = new JSObject(); r.put("needsConsent", true); call.resolve(r); return; }
      getContext().startService(i);
      JSObject r = new JSObject(); r.put("on", true); call.resolve(r);
    } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }

  // ── Health Connect ───────────────────────────────────────────────────
  @PluginMethod
  public void healthPermissions(PluginCall call) {
    try { HealthBridge.requestPermissions(getActivity()); call.resolve(); } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }
  @PluginMethod
  public void healthRead(PluginCall call) {
    int days = call.getInt("days", 7);
    // days defaults to 7. The callback either rejects with err or resolves with json parsed as a
    // JSObject, and a parse failure rejects with "parse".
    HealthBridge.read(getContext(), days, (json, err) -> {
      if (err != null) { call.reject(err); return; }
      try { call.resolve(new JSObject(json)); } catch (Exception e) { call.reject("parse"); }
    });
  }
}
