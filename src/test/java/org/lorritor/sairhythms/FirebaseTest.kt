/*
 * Checks the app's Firebase links with Robolectric: remote config fetched through the Dart utils
 * channel, the fetch-error path, the messaging token, and push messages turned into notifications.
 * Remote-config tests point FirebaseRemoteConfig.SERVER_FILE_PROPERTY at a JSON file before any
 * refresh, so the fetch reads that file. Every refresh starts a fresh MainActivity and then drains
 * the main looper, so the asynchronous fetch has answered before the reply is read. The push test
 * drives the messaging service directly and inspects what NotificationManager holds.
 */
package org.lorritor.sairhythms

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Idling after the call matters: without it the fetch's reply may still be queued and the
     * reply's value would read as unanswered.
     */
    private fun refresh(args: Map<String, Any>) =
        launch().get().flutterEngine.dartExecutor.call("refreshRemoteConfig", args).also { idle() }

    @Test
    fun remoteConfigComesBackUnderTheDomainPrefix() {
        val server = folder.newFile("config.json").apply { writeText("""{"sai_rhythms_motd": "Love all", "vistas_url": "v"}""") }
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, server.path)
        // With no domain, only the "sai_rhythms" key comes back. With domain "vistas", only
        // "vistas_url" comes back, so one server file feeds both domains.
        assertEquals(mapOf("sai_rhythms_motd" to "Love all"), refresh(mapOf("expiration" to 0)).value)
        assertEquals(mapOf("vistas_url" to "v"), refresh(mapOf("expiration" to 0, "domain" to "vistas")).value)
        // A new activity reads the value fetched by earlier ones, so fetched values outlive the
        // activity that fetched them.
        val dart = launch().get().flutterEngine.dartExecutor
        assertEquals("Love all", dart.call("getRemoteConfig", mapOf("name" to "sai_rhythms_motd")).value)
    }

    @Test
    fun failedFetchStillRepliesAndReachesTheAppLog() {
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, folder.root.path + "/missing.json")
        // A missing server file still answers "success". The failure only shows up in the app log
        // kept in SharedPreferences.
        assertEquals("success", refresh(mapOf("expiration" to 0)).status)
        val log = app.getSharedPreferences("MainActivity", 0).getString("os.app.log", "")!!
        // Passing the log as the message prints its whole text if the check fails.
        assertTrue(log, "Error fetching config:" in log && "missing.json" in log)
    }

    @Test
    fun firebaseTokenComesInTwoParts() {
        val reply = launch().get().flutterEngine.dartExecutor.call("getFirebaseToken").also { idle() }
        // The reply is the token split at ":", which gives a list of its two parts.
        assertEquals(FirebaseMessaging.getInstance().token.result.split(":"), reply.value)
    }

    @Test
    fun pushMessagesAreShown() {
        // Without this grant the service's notifications could not be posted on recent API levels.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(SaiRhythmsFirebaseMessagingService::class.java).create().get()
        // The first message has a notification part plus a "payload" link in its data. The second
        // message, below, has only data with "title" and "body". Both must end up shown.
        service.onMessageReceived(RemoteMessage(mapOf("payload" to "sairhythms://sairhythms.org/sai-inspires"),
            RemoteMessage.Notification("Thought for the day", "Love all, serve all")))
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Live", "body" to "Bhajans now"), null))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        val shown = posted.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals(setOf("Thought for the day" to "Love all, serve all", "Live" to "Bhajans now"), shown.toSet())
        // The tap intent of the notification-part message carries the payload link as its data.
        val tap = posted.first { it.extras.getString(Notification.EXTRA_TITLE) == "Thought for the day" }.contentIntent
        assertEquals("sairhythms://sairhythms.org/sai-inspires", shadowOf(tap).savedIntent.dataString)
    }
}
