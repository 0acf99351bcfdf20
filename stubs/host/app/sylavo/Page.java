// Host side of the start and the tests: plays SylaVo's web page and the parts of Android that
// Robolectric leaves to the caller. It starts MainActivity from its launcher intent, registers the
// calendar stand-in, calls AppLock through Capacitor's bridge as the page does, and starts the
// services that a call asked Android to start.
package app.sylavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

public class Page {
  public final Application app = RuntimeEnvironment.getApplication();
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final WebView web;
  public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int callbackId, startId;

  public Page(String hash) {
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webview);
    Robolectric.setupContentProvider(CalendarStub.class, "com.android.calendar");
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (hash != null) launch.putExtra("hash", hash);
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    web = activity.getBridge().getWebView();
  }

  /** Sends one plug-in call as the page does and returns the JSON that the bridge hands back to it. */
  public String call(String method, String options) throws InterruptedException {
    String id = String.valueOf(++callbackId);
    MessageHandler bridge = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"AppLock\",\"methodName\":\"" + method
        + "\",\"options\":" + options + "}");
    String prefix = "window.Capacitor.fromNative(";
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (js != null && js.startsWith(prefix) && js.contains("\"callbackId\":\"" + id + "\"")) {
        startServices();
        return js.substring(prefix.length(), js.length() - 1);
      }
      Thread.sleep(10);
    }
    throw new IllegalStateException("no reply to " + method);
  }

  /** Starts each service that was asked for, as Android would: one instance a service. */
  @SuppressWarnings("unchecked")
  public void startServices() {
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      ServiceController<? extends Service> s = services.get(i.getComponent().getClassName());
      if (s == null) {
        try {
          s = Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i).create();
        } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        services.put(i.getComponent().getClassName(), s);
      }
      // startId counts across all services here, while Android numbers starts per service.
      s.withIntent(i).startCommand(0, ++startId);
    }
  }
}
