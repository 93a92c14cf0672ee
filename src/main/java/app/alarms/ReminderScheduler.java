/*
 * Arms, cancels, lists and restores reminder alarms that deliver broadcasts to
 * ScheduledNotificationReceiver. It keeps a text copy of each armed reminder in the
 * "signup.notifications" preference, a JSON object keyed by reminder ID, so the alarms can be
 * rebuilt later. handleAction takes a platform-channel call and routes it by its "action"
 * argument. scheduleNotification arms one alarm and writes its entry, and cancelReminder clears
 * the alarm and removes that entry. recreateNotifications parses each stored entry back into a map
 * and sends it through scheduleNotification again. Each method re-reads that preference string,
 * which is the only state they share.
 */
package app.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.lorritor.sairhythms.ScheduledNotificationReceiver;

public abstract class ReminderScheduler {
    /**
     * Cancels every reminder that has a stored entry, one at a time through cancelReminder.
     */
    public static void cancelAllReminders(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String notifications = prefs.getString("signup.notifications", "{}");
        try {
            JSONObject notificationsJson = new JSONObject(notifications);
            Iterator<String> keys = notificationsJson.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                HashMap<String,Object> notif = new HashMap<String,Object>();
                // Keys are reminder IDs as decimal strings. A key that does not parse as an
                // integer throws, and the catch below ends the loop for all remaining keys.
                notif.put("reminderID",Integer.parseInt(key));
                // Each call re-reads and rewrites the preference. The loop walks this separately
                // parsed copy, so those removals do not disturb the iteration.
                cancelReminder(context, notif);
            }
        } catch (Exception e) {
            SaiRhythmsPlugin.logMessage("!!!!!!!!!"+e.getMessage());
        }
    }       

    public static void cancelReminder(Context context, HashMap<String,Object> notif) {

        // The map must hold "reminderID" as an Integer; unboxing a missing value throws before
        // anything is cancelled.
        int reminderID = (int)notif.get("reminderID");
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String notifications = prefs.getString("signup.notifications", "{}");
        Integer requestID = reminderID;
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Intent matching
        // ignores extras, so this bare receiver Intent with the same request code finds the one
        // scheduleNotification built.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestID,
                                      new Intent(context,ScheduledNotificationReceiver.class),
                                      PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_IMMUTABLE);
        
        AlarmManager service = (AlarmManager)
        context.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent!=null) {
          service.cancel(pendingIntent);
          // The PendingIntent is also cancelled, so later FLAG_NO_CREATE lookups, such as those in
          // listReminders, return null for this ID.
          pendingIntent.cancel();
        } 
        // Drop the stored reminder details
        try {
          JSONObject notificationsJson = new JSONObject(notifications);

          // The preference is rewritten only when the ID was stored; otherwise it is left
          // untouched.
          if (notificationsJson.has(String.valueOf(reminderID))) {
                notificationsJson.remove(String.valueOf(reminderID));
                prefs.edit().putString("signup.notifications",
                                            notificationsJson.toString()).commit();
          }

        } catch (Exception e) {
            SaiRhythmsPlugin.logMessage("!!!!!!!!!"+e.getMessage());
        }

    }
    /**
     * Fields missing from the map take these defaults: no day keeps today's date, and no hour or
     * minute uses the current time. No seconds means now plus 5, and no interval makes the alarm a
     * one-shot.
     */
    public static void scheduleNotification(Context context, HashMap<String, Object> notif ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int dayOfWeek = notif.containsKey("day")? (int)notif.get("day"):-1;
        int repeatIntervalDays = notif.containsKey("repeatIntervalDays")? (int)notif.get("repeatIntervalDays"):0;
        int hourOfDay = notif.containsKey("hour")? (int)notif.get("hour"):calendar.get(Calendar.HOUR_OF_DAY);
        int minute = notif.containsKey("minute")? (int)notif.get("minute"):calendar.get(Calendar.MINUTE);
        // Calendar is lenient by default, so overflow rolls forward: at second 58 the default of
        // 63 becomes second 3 of the next minute.
        int second = notif.containsKey("seconds")? (int)notif.get("seconds"):calendar.get(Calendar.SECOND)+5;
        String title = (String)notif.get("title");
        String body = (String)notif.get("body");
        String eventWeekDay = notif.containsKey("eventWeekDay")? (String)notif.get("eventWeekDay"):"-1";

        String payload = (String)notif.get("payload");
        int reminderID = (int)notif.get("reminderID");

        String notifications="";
        Intent intent = new Intent(context, ScheduledNotificationReceiver.class);
        // The whole map travels to the receiver as the "details" extra.
        intent.putExtra("details", notif);
        // FLAG_CANCEL_CURRENT cancels any existing broadcast PendingIntent with this request code
        // before creating the new one. Rescheduling an ID therefore replaces its earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                reminderID, intent,
                PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        try {
            SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
            notifications = prefs.getString("signup.notifications", "{}");
            JSONObject notificationsJson = new JSONObject(notifications);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so a day of 8 is mapped to 1.
            dayOfWeek = dayOfWeek > 7?1:dayOfWeek;
            // Without a day (-1) the reminder stays on today's date.
            if (dayOfWeek != -1)
                calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);

            // A past time is moved forward by whole repeat intervals until it is in the future. A
            // 7-day reminder for Monday 09:00, evaluated on Tuesday, moves to the next Monday; a
            // daily one stored on Monday and re-armed on Thursday moves to Thursday or Friday.
            // With an interval of 0 it stays in the past.
            while(repeatIntervalDays > 0 && calendar.getTimeInMillis() < System.currentTimeMillis()){
                calendar.setTimeInMillis(calendar.getTimeInMillis() + repeatIntervalDays * DateUtils.DAY_IN_MILLIS);
            }

            // Only a one-shot reminder can still be in the past here. In that case no alarm is set
            // and its stored entry is removed.
            if(calendar.getTimeInMillis() < System.currentTimeMillis()){
                notificationsJson.remove(""+reminderID);
            } else {

              // A positive interval arms a repeating alarm, with the period set to that many whole
              // days.
              if(repeatIntervalDays > 0) {
                manager.setRepeating(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(),
                        repeatIntervalDays * DateUtils.DAY_IN_MILLIS,
                        pendingIntent);
              } else {
                // When exact alarms are not permitted, the inexact set call is used instead, and
                // the system may deliver it late.
                if (manager.canScheduleExactAlarms()) {
                  manager.setExactAndAllowWhileIdle(
                          AlarmManager.RTC_WAKEUP,
                          calendar.getTimeInMillis(),
                          pendingIntent);
                } else {
                  manager.set(
                          AlarmManager.RTC_WAKEUP,
                          calendar.getTimeInMillis(),
                          pendingIntent);
                }
              }
              // Stored as day===repeat===hour===minute===second===weekDay===title===body===payload===id===date
              notificationsJson.put(""+reminderID,""+dayOfWeek+"==="+repeatIntervalDays+"==="+
                    calendar.get(Calendar.HOUR_OF_DAY)+"==="+calendar.get(Calendar.MINUTE)+"==="+
                    calendar.get(Calendar.SECOND)+"==="+eventWeekDay+
                    "==="+title+"==="+body+"==="+payload+"==="+reminderID+"==="+
                    new SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS Z").format(calendar.getTimeInMillis()));
            }
            // This write runs on both branches, so it records either the new entry or the removal.
            prefs.edit().putString("signup.notifications",
                                            notificationsJson.toString()).commit();
        } catch(Exception e) {
            SaiRhythmsPlugin.logMessage("!!!!!!!!! In createNotification"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reports, as text through the channel result, the reminders that still have a live
     * PendingIntent. Only the fixed IDs listed below are probed.
     */
    public static void listReminders(Context context, MethodChannel.Result result) {
        int [] reminders= { 108,
                      109,
                      111,
                      112,
                      113,
                      114,
                      1000,
                      1001,
                      1002,
                      1003,
                      1004,
                      1005,
                      1006,
                      1007,
                      1008};
        Intent intent = new Intent(context, ScheduledNotificationReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String notifications = prefs.getString("signup.notifications", "{}");

        String alarms="";
        try {
            JSONObject notificationsJson = new JSONObject(notifications);
            for(int i=0;i<reminders.length;i++) {
                int reminderID = reminders[i];
                String key = ""+reminderID;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminderID, intent, PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent!=null) {
                    if (notificationsJson.has(key)) {
                        String str = notificationsJson.get(key).toString();
                        String[] details = str.split("===");
                        // Fields 10, 7 and 6 are the formatted date, body and title. The first 17
                        // characters of the date cover day, month, year, hour and minute when the
                        // month name has three letters.
                        alarms+=reminderID+" :: "+details[10].substring(0,17)+"\n"+details[7]+", "+details[6]+"\n\n";
                    }
                    else {
                        // A live alarm with no stored entry is marked with "!!", and its
                        // PendingIntent is cancelled.
                        alarms+=reminderID+"!!\n\n";
                        pendingIntent.cancel();
                    }
                }
            }
        } catch (Exception e) {
            SaiRhythmsPlugin.logMessage("!!!!!!!!!"+e.getMessage());
        }
        // The reply is sent even after a parse error and carries whatever lines were gathered
        // before it.
        result.success(alarms);
    }

    /**
     * Re-arms every stored reminder. Through scheduleNotification, past repeating times are
     * advanced and past one-shots are dropped.
     */
    public static void recreateNotifications(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

            String notifications = prefs.getString("signup.notifications", "{}");
            JSONObject notificationsJson = new JSONObject(notifications);


            Iterator<String> keys = notificationsJson.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                SaiRhythmsPlugin.logMessage("Recreating Notifications for **************: " +key);
                Object value = notificationsJson.get(key);
                SaiRhythmsPlugin.logError(value);

                String details = notificationsJson.getString(key);
                // Field order matches the format scheduleNotification writes; field 10, the date,
                // is not read back. A malformed entry throws and stops the remaining entries.
                String [] fields = details.split("===");
                HashMap<String, Object> notif = new HashMap<>();
                
                notif.put("day", Integer.parseInt(fields[0]));
                notif.put("repeatIntervalDays",Integer.parseInt(fields[1]));
                notif.put("hour", Integer.parseInt(fields[2]));
                notif.put("minute", Integer.parseInt(fields[3]));
                notif.put("seconds", Integer.parseInt(fields[4]));
                notif.put("eventWeekDay", fields[5]);
                notif.put("title", fields[6]);
                notif.put("body", fields[7]);
                notif.put("payload", fields[8]);
                notif.put("reminderID", Integer.parseInt(fields[9]));
                scheduleNotification(context, notif);
            }
        } catch (Exception e ) {
            e.printStackTrace();
            SaiRhythmsPlugin.logMessage("!!!!!!!!! In recreateNotifications: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Without an "action" key, and for any unrecognised action, a reminder is created. Every
     * branch but "list" replies true, and "list" replies with its text.
     */
    public static void handleAction(Context context, MethodCall call, MethodChannel.Result result) {
    HashMap<String, Object> notif = call.argument("args");

    String action = "create";
    if(notif.containsKey("action")) {
      action = (String)notif.get("action");
    }
    switch(action) {
      case "list":
        listReminders(context, result);
        break;
      case "cancel":
        cancelReminder(context, notif);
        result.success(true);
        break;
      case "cancel_all":
        cancelAllReminders(context);
        result.success(true);
        break;
      case "recreateNotifications":
        recreateNotifications(context);
        result.success(true);
        break;
      case "create":
      default:
        scheduleNotification(context, notif);
        result.success(true);
        break;
    }

  }
}
