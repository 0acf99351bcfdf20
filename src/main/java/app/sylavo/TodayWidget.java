package app.sylavo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** Today widget: shows the step/habits snapshot stored in prefs and opens the app on tap. */
public class TodayWidget extends AppWidgetProvider {
  @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
    // Uses the same views as Extras.updateWidgets, so text and taps match either way.
    for (int id : ids) mgr.updateAppWidget(id, Extras.views(c));
  }
}
