package app.sylavo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private long lastBack = 0;

  @Override public void onCreate(Bundle savedInstanceState) {
    // The plugin must be registered before super.onCreate builds the bridge.
    registerPlugin(AppLockPlugin.class);
    super.onCreate(savedInstanceState);

    // Keep content inside the system bars; only theme the status/nav bars.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
    getWindow().setStatusBarColor(Color.parseColor("#0F766E"));
    getWindow().setNavigationBarColor(Color.WHITE);

    // Kill the edge “glow”.
    try { getBridge().getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER); } catch (Exception ignored) {}

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        try {
          // 1) sheet/modal? → let the web close it and consume the back.
          getBridge().getWebView().evaluateJavascript("(window.loBack?window.loBack():false)", v -> {
            if ("true".equals(v)) return;
            // 2) not at app root → navigate the in-app history back.
            boolean atRoot = "\"root\"".equals(v);
            if (!atRoot && getBridge().getWebView().canGoBack()) {
              getBridge().getWebView().goBack();
              return;
            }
            // 3) root: double-back to exit so an accidental swipe never kills the app.
            long now = System.currentTimeMillis();
            // A second back press within 2 s exits.
            if (now - lastBack < 2000) { finish(); return; }
            lastBack = now;
            Toast.makeText(MainActivity.this, "اضغط رجوع مرة تانية للخروج", Toast.LENGTH_SHORT).show();
          });
        } catch (Exception e) { finish(); }
      }
    });

    handle(getIntent());
  }
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent); handle(intent);
  }
  private void handle(Intent i) {
    if (i == null) return;
    String hash = i.getStringExtra("hash"); if (hash == null) return;
    // Only this character whitelist survives, so quotes and backslashes can't end the JS string
    // literal below.
    String h = hash.replaceAll("[^A-Za-z0-9#/?=&._-]", "");   // sanitize before JS injection
    // The 1.5 s delay gives the web app time to load before its hash is set. It applies to new
    // intents as well.
    getWindow().getDecorView().postDelayed(() -> {
      try { getBridge().getWebView().evaluateJavascript("location.hash='" + h + "'", null); }
      catch (Exception ignored) {}
    }, 1500);
  }
}
