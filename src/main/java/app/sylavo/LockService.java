/*
 * On each window-state change to another app, asks Rules.check whether that package is blocked
 * and, if so, starts LockActivity with the package and the reason. The last and lastAt fields
 * debounce repeat events for the same package within 1.5 seconds.
 */
package app.sylavo;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/** Watches foreground app changes and intercepts blocked apps. */
public class LockService extends AccessibilityService {
  private String last = ""; private long lastAt = 0;

  @Override public void onAccessibilityEvent(AccessibilityEvent e) {
    if (e == null || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
    if (e.getPackageName() == null) return;
    String pkg = e.getPackageName().toString();
    if (pkg.equals(getPackageName())) return;             // never lock ourselves
    String why = Rules.check(this, pkg);
    if (why == null) return;
    // Rules.check runs before this test, so repeat events still do the rule lookup; a different
    // package is never debounced.
    if (pkg.equals(last) && System.currentTimeMillis() - lastAt < 1500) return; // debounce
    last = pkg; lastAt = System.currentTimeMillis();
    Intent i = new Intent(this, LockActivity.class);
    // NEW_TASK is required to start an activity from a service context.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    i.putExtra("pkg", pkg); i.putExtra("why", why);
    startActivity(i);
  }

  @Override public void onInterrupt() {}
}
