package app.alarms;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.lorritor.sairhythms.MainActivity;
import org.lorritor.sairhythms.R;

 public  abstract class ShortcutWidget  {

    public static final void updateShortcutWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.shortcut_widget);
            // Pick one of the two background drawables at random
            List<Integer> backgrounds = CollectionsKt.listOf(R.drawable.widget_background1, R.drawable.widget_background2);
            views.setImageViewResource(R.id.background_image,
                    backgrounds.get(new Random().nextInt(backgrounds.size())));


            SharedPreferences sharedPreferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            String shortcutDetailsString = sharedPreferences.getString( "config.home.screen.shortcuts","{}");
            JSONObject shortcutDetailsJson = new JSONObject(shortcutDetailsString);
            // An ID absent from the stored object falls back to an empty object, which leads to
            // the defaults below.
            JSONObject widgetJson = shortcutDetailsJson.has(String.valueOf(appWidgetId))?
                    shortcutDetailsJson.getJSONObject(String.valueOf(appWidgetId) ):new JSONObject("{}");

            String screen = widgetJson.has("screen")? widgetJson.getString("screen") : "Sai Rhythms";
            views.setTextViewText(R.id.shortcut_label, screen);

            String ktSubPath = "home";
            if ((screen != null)) {
                // Each known screen label maps to a deep-link path. For example, "Sai Streams"
                // becomes "saistreams-all::", and an unknown label falls to "home".
                switch (screen) {
                    case "Discourse Stream": ktSubPath = "discourse"; break;
                    case "Discourse Search": ktSubPath = "discourse_search"; break;
                    case "Sai Inspires": ktSubPath = "sai-inspires"; break;
                    case "Discourses Index": ktSubPath = "series"; break;
                    case "Sai Gayathri Stream": ktSubPath = "saistreams-" + "Sri Sathya Sai Gayathri Mantra"; break;
                    case "Vedam Stream": ktSubPath = "saistreams-" + "Vedam Stream"; break;
                    case "Sai Streams": ktSubPath = "saistreams-" + "all::"; break;
                    case "Bhajans Stream": ktSubPath = "bhajans"; break;
                    case "Songs Search": ktSubPath = "search"; break;

                    case "Songlist": ktSubPath = "songlist"; break;
                    case "Divine Vista": ktSubPath = "divine-vista"; break;
                    case "Prayers": ktSubPath= "prayers"; break;

                        default:
                    ktSubPath = "home"; break;

                }
            }
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sairhythms://sairhythms.org/" + ktSubPath));
            // Using the widget ID as the request code keeps each widget's click intent apart from
            // the others. FLAG_UPDATE_CURRENT swaps in the latest link data.
            PendingIntent quickstartPending = PendingIntent.getActivity(context, appWidgetId, intent,
                    PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.shortcut_widget_main, quickstartPending);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Throwable thrown) {
            // Any failure, including malformed stored JSON, reaches the caller as the original
            // exception.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
