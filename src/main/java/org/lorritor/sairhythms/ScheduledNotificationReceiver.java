/*
 * Handles reminder broadcasts and turns them into notifications. On boot completion it only
 * rebuilds reminders through ReminderScheduler. Otherwise it reads a "details" map from the
 * intent. If that map holds an "isolate" callback handle, it starts a background Flutter engine,
 * runs that Dart callback and answers its calls over a method channel instead of notifying. If it
 * names a weekday, the body is prefixed with the date of the next such day. showNotification
 * creates the channel, builds a tap intent into MainActivity and posts only when notification
 * permission is granted.
 */
package org.lorritor.sairhythms;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.alarms.SaiRhythmsPlugin;
import app.alarms.ReminderScheduler;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/** @noinspection NewApi, ConstantConditions */
public class ScheduledNotificationReceiver extends BroadcastReceiver {
    
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so index 0 is
     * never looked up.
     */
    public static final String[] weekDays = {
        "", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"
    };

    public static final String[] monthNames = {
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December" 
    };

    /**
     * Called before every notification; creating a channel whose id already exists does not add a
     * second one.
     */
    public static void createNotificationChannel(Context context) {
        CharSequence name = "org.lorritor.sairhythms";
        String description = "Sai Rhythms";
        // Must equal the channel id passed to the builder in showNotification.
        String CHANNEL_ID = "org.lorritor.sairhythms.ScheduledNotifications";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        SaiRhythmsPlugin.logMessage("HERE*****************");
        SaiRhythmsPlugin.logMessage(intent.getAction() != null ? intent.getAction() : "NO ACTION");
        // The boot broadcast carries no details, so it returns before they are read.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ReminderScheduler.recreateNotifications(context);
            return;
        }
        @SuppressWarnings("unchecked")
        HashMap<String, Object> details = (HashMap<String, Object>) intent.getSerializableExtra("details", HashMap.class);
        String title = (String) details.get("title");
        String body = (String) details.get("body");
        String eventWeekDay = (String) details.get("eventWeekDay");
        String payload = (String) details.get("payload");

        // reminderID must be stored as an Integer for this unboxing cast to succeed.
        int id = (int) details.get("reminderID");
        if (details.containsKey("isolate")) {
            String appBundlePath = new FlutterLoader().findAppBundlePath();
            AssetManager assets = context.getAssets();
            // The engine is created before the lookup, so it is destroyed again when the lookup
            // fails.
            FlutterEngine engine = new FlutterEngine(context);
            // The isolate value must be a Long callback handle registered earlier from Dart.
            FlutterCallbackInformation info = FlutterCallbackInformation.lookupCallbackInformation((long) details.get("isolate"));
            if (info == null) {
                SaiRhythmsPlugin.logMessage("Fatal: failed to find callback");
                engine.destroy();
                return;
            }
            DartExecutor dartExecutor = engine.getDartExecutor();
            // The channel name must match the one the Dart callback uses.
            MethodChannel backgroundChannel = new MethodChannel(dartExecutor, "org.lorritor.sairhythms/utils");
            backgroundChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
                    // The same preferences file that holds the widget maps.
                    final SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
                    switch (call.method) {
                        case "getAppConfig": {
                            // Handle the getAppConfig method
                            String value = prefs.getString(call.argument("name"), null);
                            result.success(value);
                            break;
                        }
                        case "setAppConfig": {
                            String name = call.argument("name");
                            String value = call.argument("value");
                            // commit finishes the write before true is sent back.
                            prefs.edit().putString(name, value).commit();
                            result.success(true);
                            break;
                        }
                        case "scheduleSignupNotification":
                            // Handle the scheduleSignupNotification method
                            ReminderScheduler.handleAction(context, call, result);
                            break;
                        default:
                            // Handle other method calls
                            SaiRhythmsPlugin.logMessage("METHOD NOT IMPLEMENTED: " + call.method);
                            result.notImplemented();
                    }
                }
            });
            // The engine keeps running after onReceive returns, and this branch posts no
            // notification.
            dartExecutor.executeDartCallback(new DartExecutor.DartCallback(assets, appBundlePath, info));
            return;
        } else if (eventWeekDay != null && !(eventWeekDay.equals("-1"))) {
            eventWeekDay = eventWeekDay.toLowerCase();
            Calendar cal = Calendar.getInstance();
            // Adds a day at a time starting from today, so a matching today needs no step: on a
            // Tuesday, "Friday" is lowercased and takes three steps. eventWeekDay must therefore
            // be an English weekday name.
            while (!weekDays[cal.get(Calendar.DAY_OF_WEEK)].equals(eventWeekDay)) {
                cal.add(Calendar.DATE, 1);
            }
            // Uses the default locale, giving the full weekday name, a two-digit day, the full
            // month name and the year.
            SimpleDateFormat df = new SimpleDateFormat("EEEE, dd MMMM yyyy");
            body = df.format(cal.getTime()) + ": " + body;
        }
        showNotification(context, id, title, body, payload);
    }

    /**
     * Posts a notification on the reminders' channel; a tap opens MainActivity with the payload
     * link when there is one. Also used for push messages.
     */
    public static void showNotification(Context context, int id, String title, String body, String payload) {
        createNotificationChannel(context);
        Intent activityIntent = new Intent(context, MainActivity.class);
        // Without a payload, tapping just opens the activity.
        if (payload != null)
            activityIntent.setData(Uri.parse(payload));
        // CLEAR_TASK clears the app's existing task, so a tap starts MainActivity in a fresh task.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Intents with different payload links are different PendingIntents, even under request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "org.lorritor.sairhythms.ScheduledNotifications")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(Html.fromHtml(body))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(body)))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                        context.getResources().getIdentifier("screen", "drawable", context.getPackageName())))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Without the permission it returns silently, after the channel has already been created.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Posting with an id that is already showing replaces that notification.
        notificationManager.notify(id, builder.build());
    }
}
