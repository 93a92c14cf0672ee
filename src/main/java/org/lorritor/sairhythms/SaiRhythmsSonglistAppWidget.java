/*
 * Home-screen provider for song-list widgets. An update redraws each given id through
 * SongListWidget. A deletion removes the deleted ids' entries from the JSON map stored under
 * "config.home.screen.songlists". Enabling and disabling do nothing.
 */
package org.lorritor.sairhythms;

import app.alarms.SongListWidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class SaiRhythmsSonglistAppWidget extends AppWidgetProvider {
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int i = 0;
        // Each id is redrawn on its own; an empty array does nothing.
        for (int length = appWidgetIds.length; i < length; i++) {
            int appWidgetId = appWidgetIds[i];
            SongListWidget.updateSongListWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public void onDeleted(Context context, int[] appWidgetIds) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            String jsonString = prefs.getString("config.home.screen.songlists", "{}");
            // The stored map is keyed by widget id as a decimal string, for example 42 as "42".
            JSONObject shortcuts = new JSONObject(jsonString);
            for (int widgetId : appWidgetIds) {
                // Ids with no entry are ignored.
                shortcuts.remove(String.valueOf(widgetId));
            }
            // commit writes synchronously before onDeleted returns.
            prefs.edit().putString("config.home.screen.songlists", shortcuts.toString()).commit();
        } catch (Throwable thrown) {
            // Malformed stored JSON raises JSONException, which is rethrown undeclared.
            throw sneakyThrow(thrown);
        }
    }

    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
