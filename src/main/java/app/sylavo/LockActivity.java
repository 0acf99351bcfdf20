/*
 * Shows a full-screen interruption when an app is blocked. It reads the target package and a
 * reason string from the launching Intent, logs "shown", and offers three ways out. Opening Pause
 * or going home logs "held". The unlock button, enabled after a 10-second countdown, logs
 * "unlocked", stores an unlock_<pkg> expiry five minutes ahead and relaunches the blocked app.
 * Each label is picked through s, by whether the default locale's language is Arabic.
 */
package app.sylavo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class LockActivity extends Activity {
  /**
   * Kept as fields so the click handlers can log against the same package and name.
   */
  String pkg, name; boolean arabic;
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    arabic = Locale.getDefault().getLanguage().equals("ar");
    pkg = getIntent().getStringExtra("pkg");
    String why = getIntent().getStringExtra("why");
    // why has the form kind|name|detail as built by Rules.check; a missing extra gives three empty
    // parts, and every later index is guarded by a length check.
    String[] w = why == null ? new String[]{"", "", ""} : why.split("\\|");
    // With fewer than two parts the package name stands in; with a null why, name is an empty
    // string.
    name = w.length > 1 ? w[1] : pkg;
    Rules.logEvent(this, pkg, name, "shown");

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER);
    col.setPadding(70, 70, 70, 70);
    col.setBackgroundColor(Color.parseColor("#F4F5F7"));

    TextView ic = new TextView(this); ic.setText("⏸️"); ic.setTextSize(56); ic.setGravity(Gravity.CENTER);
    col.addView(ic);

    TextView title = new TextView(this);
    title.setText(s("Pause for a moment", "خذ لحظة هدوء"));
    title.setTextSize(26); title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(Color.parseColor("#0F172A")); title.setGravity(Gravity.CENTER);
    col.addView(title);

    String msg;
    // Any reason that is not a window, including a malformed one, gets the limit wording:
    // "limit|YouTube|30" reads "You reached your 30-minute limit for YouTube today."
    if (w.length > 2 && w[0].equals("window")) {
      msg = s(name + " is resting until your calm window ends (" + w[2] + ").",
              name + " في وقت راحة حتى نهاية وقت الهدوء (" + w[2] + ").");
    } else {
      String lim = w.length > 2 ? w[2] : "";
      msg = s("You reached your " + lim + "-minute limit for " + name + " today.",
              "وصلت لحدك اليومي (" + lim + " دقيقة) في " + name + ".");
    }
    TextView body = new TextView(this);
    body.setText(msg + "\n\n" +
        s("Urges peak and pass in 10–20 minutes. Breathe in 4, out 6.",
          "الرغبة تبلغ ذروتها وتهدأ خلال 10–20 دقيقة. شهيق 4، زفير 6."));
    body.setTextSize(17); body.setTextColor(Color.parseColor("#556070")); body.setGravity(Gravity.CENTER);
    body.setPadding(0, 24, 0, 24);
    col.addView(body);

    Button open = btn(s("Open Pause in SylaVo", "افتح «وقفة» في SylaVo"), Color.parseColor("#0B7A66"), Color.WHITE);
    open.setOnClickListener(v -> {
      Rules.logEvent(this, pkg, name, "held");
      Intent it = new Intent(this, MainActivity.class);
      it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      it.putExtra("hash", "#/pause");
      // finish() removes the lock screen so it does not stay behind the opened Pause route.
      startActivity(it); finish();
    });
    Button home = btn(s("Go to home screen", "العودة للشاشة الرئيسية"), Color.parseColor("#E3F3EF"), Color.parseColor("#0B7A66"));
    home.setOnClickListener(v -> { Rules.logEvent(this, pkg, name, "held"); goHome(); });

    // Unlock button stays disabled for a 10-second countdown.
    Button unl = btn("…", Color.WHITE, Color.parseColor("#556070"));
    unl.setEnabled(false);
    unl.setOnClickListener(v -> {
      // Rules.check allows pkg until this time: tapping at t ms stores t + 300000.
      Rules.sp(this).edit().putLong("unlock_" + pkg, System.currentTimeMillis() + 5 * 60 * 1000L).apply();
      Rules.logEvent(this, pkg, name, "unlocked");
      // This is null for a package with no launcher activity; then the screen just closes.
      Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
      if (launch != null) startActivity(launch);
      finish();
    });
    // Runs for 10 seconds in 1-second ticks, on the main thread, so it can touch the button
    // directly.
    new CountDownTimer(10000, 1000) {
      // ms / 1000 + 1 counts down from 10 to 1 rather than 9 to 0; ms = 9995 shows 10, ms = 950
      // shows 1.
      public void onTick(long ms) { unl.setText(s("Unlock 5 min in ", "فتح 5 دقائق بعد ") + (ms / 1000 + 1)); }
      public void onFinish() { unl.setText(s("Unlock for 5 minutes", "افتح لمدة 5 دقائق")); unl.setEnabled(true); }
    }.start();

    col.addView(open); col.addView(home); col.addView(unl);
    setContentView(col);
  }

  Button btn(String t, int bg, int fg) {
    Button x = new Button(this); x.setText(t); x.setAllCaps(false); x.setTextSize(17);
    x.setTextColor(fg);
    GradientDrawable gd = new GradientDrawable(); gd.setCornerRadius(40); gd.setColor(bg);
    x.setBackground(gd);
    // The height and margins are raw pixels, not density-scaled units.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
    lp.setMargins(0, 24, 0, 0); x.setLayoutParams(lp);
    return x;
  }

  /**
   * Opens the launcher, then finishes so the lock screen leaves the back stack.
   */
  void goHome() {
    Intent h = new Intent(Intent.ACTION_MAIN); h.addCategory(Intent.CATEGORY_HOME);
    h.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(h); finish();
  }

  @Override public void onBackPressed() { goHome(); }   // back always goes to the home screen
  /**
   * Returns the Arabic text when the locale check in onCreate chose Arabic, else the English.
   */
  String s(String en, String ar) { return arabic ? ar : en; }
}
