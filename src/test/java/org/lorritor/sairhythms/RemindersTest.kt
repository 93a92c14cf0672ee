/*
 * Tests the reminder path behind scheduleSignupNotification: arming alarms, listing, cancelling,
 * firing, re-arming after boot, and the background Dart callback. Reminders are kept as JSON in
 * the "signup.notifications" preference, keyed by reminder ID. Each reminder has an AlarmManager
 * alarm, so tests check both the stored keys and the shadow's scheduled alarms. Every test
 * launches MainActivity first and grants POST_NOTIFICATIONS, so fired reminders can post.
 */
package org.lorritor.sairhythms

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.text.format.DateUtils
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.view.FlutterCallbackInformation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Reads the raw JSON. Reading "{}" when the key is missing lets emptiness be checked with a
     * plain string compare.
     */
    private val stored get() = app.getSharedPreferences("MainActivity", 0).getString("signup.notifications", "{}")!!
    private lateinit var dart: DartExecutor

    @Before
    fun start() {
        dart = launch().get().flutterEngine.dartExecutor
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Defaults to today's weekday at 9:30:00. putAll lets each test override or add keys, such as
     * "action", "reminderID" or "repeatIntervalDays".
     */
    private fun reminder(vararg args: Pair<String, Any>) = dart.call("scheduleSignupNotification", mapOf("args" to
            hashMapOf<String, Any>("title" to "Bhajan", "body" to "Evening bhajans", "payload" to "sairhythms://sairhythms.org/bhajans",
                "day" to Calendar.getInstance().get(Calendar.DAY_OF_WEEK), "hour" to 9, "minute" to 30, "seconds" to 0).apply { putAll(args) }))

    @Test
    fun createListCancelAndCancelAll() {
        // A 7-day repeat on today's weekday always has a future time, so the reply is true and an
        // alarm is armed.
        assertEquals(true, reminder("reminderID" to 108, "repeatIntervalDays" to 7).value)
        reminder("reminderID" to 109, "repeatIntervalDays" to 7)
        assertEquals(2, alarms.scheduledAlarms.size)
        val list = reminder("action" to "list").value as String
        // Entries come out as "ID :: body, title", separated by a blank line, in ID order here:
        // 108 then 109.
        assertTrue(list, list.startsWith("108 :: ") && "Evening bhajans, Bhajan" in list && "\n\n109 :: " in list)

        reminder("action" to "cancel", "reminderID" to 108)
        // Cancelling 108 drops both its stored entry and its alarm, leaving 109 alone.
        assertEquals(listOf("109"), org.json.JSONObject(stored).keys().asSequence().toList())
        assertEquals(1, alarms.scheduledAlarms.size)
        reminder("action" to "cancel_all")
        assertEquals("{}", stored)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // A time already past, with nothing to repeat, arms nothing and stores nothing.
        reminder("reminderID" to 112, "hour" to Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 1)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("{}", stored)

        // A one-time reminder without a day, an hour from now, is armed for then.
        val now = Calendar.getInstance()
        dart.call("scheduleSignupNotification", mapOf("args" to hashMapOf<String, Any>("reminderID" to 111, "title" to "Bhajan",
            "body" to "Soon", "payload" to "p", "hour" to now.get(Calendar.HOUR_OF_DAY) + 1, "minute" to now.get(Calendar.MINUTE))))
        val inMillis = alarms.scheduledAlarms.single().triggerAtTime - System.currentTimeMillis()
        // An hour is 3,600,000 ms; the window allows ten seconds either way for time spent running
        // the test.
        assertTrue("$inMillis", inMillis in 3_590_000..3_610_000)
    }

    @Test
    fun firedReminderPostsItsNotificationWithTheWeekdayPrefix() {
        // "eventWeekDay" only changes the text: the alarm is still set by "day", today's weekday.
        reminder("reminderID" to 113, "repeatIntervalDays" to 7, "eventWeekDay" to "Monday")
        // Sending the alarm's PendingIntent stands in for the alarm going off; idle then lets the
        // receiver post.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        idle()
        val notification = notifications.getNotification(113)
        // Steps forward from today, so if today is Monday the expected date is today.
        val monday = Calendar.getInstance().apply { while (get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) add(Calendar.DATE, 1) }
        assertEquals("Bhajan", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(SimpleDateFormat("EEEE, dd MMMM yyyy").format(monday.time) + ": Evening bhajans",
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("sairhythms://sairhythms.org/bhajans", shadowOf(notification.contentIntent).savedIntent.dataString)
    }

    @Test
    fun bootAndRecreateArmTheStoredRemindersAgain() {
        reminder("reminderID" to 1000, "repeatIntervalDays" to 1)
        val armed = alarms.scheduledAlarms.single()
        // Cancelling the alarm but not the stored entry mimics alarms lost at reboot; the boot
        // broadcast must re-arm from storage.
        app.getSystemService(AlarmManager::class.java)!!.cancel(armed.operation!!)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // Compared in whole seconds, because re-arming recomputes the time and may differ by
        // milliseconds.
        assertEquals(armed.triggerAtTime / 1000, alarms.scheduledAlarms.single().triggerAtTime / 1000)
        assertEquals(true, reminder("action" to "recreateNotifications").value)
        // recreateNotifications re-arms the same reminder instead of adding a second alarm.
        assertEquals(1, alarms.scheduledAlarms.size)

        // A daily reminder stored three days ago, in a week that ends today, is armed for its next time.
        reminder("action" to "cancel_all")
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        val locale = Locale.getDefault()
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so index today % 7 names the day after
        // today. Example: on Wednesday (4) the week starts Thursday and ends today.
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")[today % 7]))
        // The finally block restores the default locale, so a failure here does not shift weeks in
        // later tests.
        try {
            app.getSharedPreferences("MainActivity", 0).edit().putString("signup.notifications", JSONObject(mapOf("1001" to
                "${(today + 3) % 7 + 1}===1===9===30===0===-1===Bhajan===Evening bhajans===p===1001===")).toString()).commit()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            idle()
        } finally {
            Locale.setDefault(locale)
        }
        val next = alarms.scheduledAlarms.single().triggerAtTime - System.currentTimeMillis()
        // The daily reminder's next time must fall within the coming day, not a week ahead.
        assertTrue("$next", next in 1..DateUtils.DAY_IN_MILLIS)
        assertEquals(listOf("1001"), JSONObject(stored).keys().asSequence().toList())
    }

    @Test
    fun reminderWithIsolateRunsItsDartCallbackOnABackgroundEngine() {
        val replies = mutableListOf<Any?>()
        // Handle 42 is registered, so a reminder naming it runs this block on the background
        // engine the receiver starts.
        FlutterCallbackInformation.register(42L, "onReminder") { engine ->
            val background = engine.dartExecutor
            replies += background.call("setAppConfig", mapOf("name" to "fired", "value" to "yes")).value
            replies += background.call("getAppConfig", mapOf("name" to "fired")).value
            // The background engine sees the same stored reminders. None are stored yet, so "list"
            // answers "".
            replies += background.call("scheduleSignupNotification", mapOf("args" to hashMapOf("action" to "list"))).value
            // The background channel does not implement getPackageInfo, so only its status is
            // kept.
            replies += background.call("getPackageInfo").status
        }
        // Handle 43 has no registration; it adds no replies, so the expected list holds just one
        // run's four answers.
        for (handle in listOf(42L, 43L)) {
            val details = hashMapOf<String, Any>("reminderID" to 114, "isolate" to handle, "title" to "t", "body" to "b", "payload" to "p")
            // The broadcast goes straight to the receiver with the "details" map an armed alarm
            // would carry.
            app.sendBroadcast(Intent(app, ScheduledNotificationReceiver::class.java).putExtra("details", details))
            idle()
        }
        assertEquals(listOf(true, "yes", "", "notImplemented"), replies)
        // A reminder that names an isolate hands off to Dart and posts no notification of its own.
        assertNull(notifications.getNotification(114))
    }
}
