/*
 * Redraws one song-list widget. It sets a random background, then reads that widget's settings by
 * widget ID from the "config.home.screen.songlists" preference. A tap opens MainActivity on a
 * songlist-play deep link built from those settings.
 */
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

public  abstract class SongListWidget  {

    public static final void updateSongListWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.song_list_widget);
            // Pick one of the two background drawables at random
            List<Integer> backgrounds = CollectionsKt.listOf(R.drawable.widget_background1, R.drawable.widget_background2);
            views.setImageViewResource(R.id.background_image3,
                    backgrounds.get(new Random().nextInt(backgrounds.size())));


            SharedPreferences sharedPreferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            String songlistDetailsString = sharedPreferences.getString( "config.home.screen.songlists","{}");
            JSONObject songlistDetailsJson = new JSONObject(songlistDetailsString);
            // With no stored settings for this ID, every field below takes its default.
            JSONObject widgetJson = songlistDetailsJson.has(String.valueOf(appWidgetId))?
                    songlistDetailsJson.getJSONObject(String.valueOf(appWidgetId) ):new JSONObject("{}");

            String songlist = widgetJson.has("songlist")? widgetJson.getString("songlist") : "Sai Rhythms";
            String num = widgetJson.has("num")? widgetJson.getString("num") : "0";
            String smart = widgetJson.has("smart")? widgetJson.getString("smart") : "false";

            views.setTextViewText(R.id.shortcut_label3, songlist);

            // The three values are joined with "::". A list "Morning" with num "3" and smart
            // "true" gives "Morning::3::true", and the defaults give "Sai Rhythms::0::false".
            String ktSubPath = songlist + "::" + num + "::" + smart;
            Intent intent = new Intent(context, MainActivity.class);

            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sairhythms://sairhythms.org/songlist-play/" + ktSubPath));
            // The widget ID is the request code, so each widget keeps its own click intent, and
            // FLAG_UPDATE_CURRENT applies the newest link.
            PendingIntent quickstartPending = PendingIntent.getActivity(context, appWidgetId, intent,
                    PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.shortcut_widget_main, quickstartPending);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Throwable thrown) {
            // Failures, such as unparsable stored JSON, propagate to the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
