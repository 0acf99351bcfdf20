// The start: MainActivity as the launcher starts it, under Robolectric (the Android host here). It reads
// plug-in calls from standard input, one a line as `method {json options}`, sends each through
// Capacitor's bridge to AppLock as the page does, and prints each reply.
package app.sylavo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    Result r = new JUnitCore().run(Start.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception {
    Page page = new Page(null);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty()) continue;
      int sp = line.indexOf(' ');
      String method = sp < 0 ? line : line.substring(0, sp), options = sp < 0 ? "{}" : line.substring(sp + 1);
      System.out.println(method + " -> " + page.call(method, options));
    }
  }
}
