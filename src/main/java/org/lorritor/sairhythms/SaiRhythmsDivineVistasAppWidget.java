package org.lorritor.sairhythms;

import app.alarms.DivineVistaWidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import org.json.JSONObject;

public final class SaiRhythmsDivineVistasAppWidget extends AppWidgetProvider {

    /**
     * Drops deleted ids from the JSON map under "config.home.screen.dvwidgets", which is keyed by
     * widget id as a string, and cancels their queued refreshes. Ids with no entry are ignored.
     * apply() writes asynchronously. Malformed stored JSON throws JSONException, rethrown undeclared.
     */
    public void onDeleted(Context context, int[] appWidgetIds) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            String jsonString = prefs.getString("config.home.screen.dvwidgets", "{}");
            JSONObject widgets = new JSONObject(jsonString);
            for (int widgetId : appWidgetIds) {
                widgets.remove(String.valueOf(widgetId));
                WorkManager.getInstance(context).cancelUniqueWork("divine-vista-" + widgetId);
            }
            prefs.edit().putString("config.home.screen.dvwidgets", widgets.toString()).apply();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    /**
     * Each id is redrawn on its own. An empty array does nothing.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int i = 0;
        for (int length = appWidgetIds.length; i < length; i++) {
            int appWidgetId = appWidgetIds[i];
            DivineVistaWidgets.updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
