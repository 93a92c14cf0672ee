/*
 * Draws a home-screen picture widget and keeps it refreshing. updateWidget reads the widget's JSON
 * entry from the shared preferences. It picks a random entry from the Base64 catalog file when no
 * picture is stored or the interval has passed, and saves that pick. It then renders the picture,
 * or a placeholder drawable, with a tap target that opens the main activity. Every updateWidget
 * call ends by queuing a one-time WorkManager job under a per-widget unique name, and both public
 * methods pass any failure, checked or not, through sneakyThrow.
 */
package app.alarms;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lorritor.sairhythms.MainActivity;
import org.lorritor.sairhythms.R;
import org.lorritor.sairhythms.SaiRhythmsDivineVistasRefreshWorker;

/**
 * Per-widget settings live in "config.home.screen.dvwidgets", keyed by appWidgetId: the chosen
 * collection ("All" or a collection of vistasCatalog.json), the refresh interval, and the picture
 * last shown with its time. A new picture is picked once the interval has passed.
 */
public abstract class DivineVistaWidgets {

    public static final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            JSONObject root = new JSONObject(prefs.getString("config.home.screen.dvwidgets", "{}"));
            // A widget with no saved entry starts from an empty object, so it falls back to "All"
            // and the hourly interval.
            JSONObject widgetJson = root.has(String.valueOf(appWidgetId)) ?
                    root.getJSONObject(String.valueOf(appWidgetId)) : new JSONObject("{}");
            String collection = widgetJson.has("collection") ? widgetJson.getString("collection") : "All";
            long now = System.currentTimeMillis();

            // A new pick happens on first draw or once the interval has run out. With "10 Minutes"
            // saved and last_updated at 1,000, a call at 601,000 ms picks again and one at 600,999
            // keeps the old picture. A missing last_updated reads as 0.
            if (!widgetJson.has("last_image") ||
                    now - widgetJson.optLong("last_updated") >= intervalMillis(widgetJson)) {
                List<String> entries = catalogEntries(context, collection);
                // A missing catalog or an empty collection changes nothing, so the widget keeps
                // any earlier picture and the next update tries again.
                if (!entries.isEmpty()) {
                    widgetJson.put("last_image", entries.get(new Random().nextInt(entries.size())));
                    widgetJson.put("last_updated", now);
                    root.put(String.valueOf(appWidgetId), widgetJson);
                    // commit() writes synchronously, so the new pick is stored before the widget
                    // is drawn.
                    prefs.edit().putString("config.home.screen.dvwidgets", root.toString()).commit();
                }
            }

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.divine_vista_widget);
            Bitmap picture = null;
            if (widgetJson.has("last_image")) {
                String path = widgetJson.getString("last_image");
                // Stored paths may be absolute or relative to the app's files folder;
                // "vistas/darshan.png" resolves under getFilesDir().
                File file = path.startsWith("/") ? new File(path) : new File(context.getFilesDir(), path);
                if (file.canRead())
                    picture = BitmapFactory.decodeFile(file.getPath());
            }
            // An unreadable or undecodable file leaves picture null, so the placeholder drawable
            // is shown instead.
            if (picture != null)
                views.setImageViewBitmap(R.id.background_image2, picture);
            else
                views.setImageViewResource(R.id.background_image2, R.drawable.widget_background1);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sairhythms://sairhythms.org/divine-vista"));
            // Using appWidgetId as the request code gives each widget its own tap target.
            PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.shortcut_widget_main, pending);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            // The delay is the full interval from now, not the time left since last_updated.
            scheduleRefresh(context, appWidgetId, intervalMillis(widgetJson));
        } catch (Throwable thrown) {
            // Any failure, including a JSONException or an IOException from the catalog read,
            // reaches the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /** Queues the widget's next redraw, one interval from now, replacing any pending one. */
    public static final void scheduleRefresh(Context context, int appWidgetId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            JSONObject root = new JSONObject(prefs.getString("config.home.screen.dvwidgets", "{}"));
            JSONObject widgetJson = root.optJSONObject(String.valueOf(appWidgetId));
            scheduleRefresh(context, appWidgetId, intervalMillis(widgetJson != null ? widgetJson : new JSONObject("{}")));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void scheduleRefresh(Context context, int appWidgetId, long delayMillis) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SaiRhythmsDivineVistasRefreshWorker.class)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder().putInt("wid", appWidgetId).build())
                .build();
        // REPLACE under a name built from the widget id cancels any job still pending for that
        // widget, so repeated calls leave one job, timed from the latest call.
        WorkManager.getInstance(context).enqueueUniqueWork("divine-vista-" + appWidgetId,
                ExistingWorkPolicy.REPLACE, request);
    }

    // The settings screen offers these five intervals; "Hourly" when none is set.
    private static long intervalMillis(JSONObject widgetJson) {
        // Matching is on the exact label; any other label also gives one hour (3,600,000 ms).
        switch (widgetJson.optString("refresh_interval", "Hourly")) {
            case "10 Minutes": return TimeUnit.MINUTES.toMillis(10);
            case "30 Minutes": return TimeUnit.MINUTES.toMillis(30);
            case "12 Hours": return TimeUnit.HOURS.toMillis(12);
            case "Daily": return TimeUnit.DAYS.toMillis(1);
            default: return TimeUnit.HOURS.toMillis(1);
        }
    }

    // The catalog is Base64 of a JSON object whose "images" maps each collection to its entries.
    private static List<String> catalogEntries(Context context, String collection) throws Exception {
        List<String> entries = new ArrayList<>();
        File catalog = new File(context.getFilesDir(), "vistasCatalog.json");
        if (!catalog.exists())
            return entries;
        // The file text is trimmed before decoding, so a trailing newline does not break the
        // Base64 decoder.
        String data = new String(Base64.getDecoder().decode(new String(Files.readAllBytes(catalog.toPath()),
                StandardCharsets.UTF_8).trim()), StandardCharsets.UTF_8);
        JSONObject images = new JSONObject(data).getJSONObject("images");
        for (Iterator<String> names = images.keys(); names.hasNext(); ) {
            String name = names.next();
            // "All" merges every collection's entries in the order the JSON keys iterate;
            // otherwise only the named collection contributes, and a name not in the catalog gives
            // an empty list.
            if (collection.equals("All") || collection.equals(name)) {
                JSONArray list = images.getJSONArray(name);
                for (int i = 0; i < list.length(); i++)
                    entries.add(list.getString(i));
            }
        }
        return entries;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
