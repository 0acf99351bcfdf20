package app.sylavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Автозапуск сервиса наблюдения после перезагрузки — лок работает сразу. */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i) {
    // Errors are swallowed so a failed start cannot crash the boot broadcast.
    try { UsageLockService.start(c); } catch (Exception ignored) {}
  }
}
