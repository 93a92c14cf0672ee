/*
 * Shared helpers for the Robolectric suites, plus tests of MainActivity's start, new-intent and
 * destroy paths. launch builds a MainActivity, optionally opened by a deep link; call sends a
 * method on the utils channel as if from Dart, and its reply exposes status, value and error code.
 * idle drains the main looper so posted work finishes before asserting. chooseAndSave drives the
 * widget settings screens used by WidgetsTest.
 */
package org.lorritor.sairhythms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Spinner
import app.alarms.SaiRhythmsPlugin
import bridge.PlatformBridgeRegistry
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The method-channel name that all calls through call use.
 */
const val UTILS = "org.lorritor.sairhythms/utils"

/** Each test is a fresh process start: the plugin's one media session is made anew. */
fun launch(link: String? = null): ActivityController<MainActivity> {
    SaiRhythmsPlugin.audioNotifier.mediaSession = null
    val intent = if (link == null) Intent() else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/**
 * The reply can still be unanswered when this returns; a later event may fill it in.
 */
fun DartExecutor.call(method: String, args: Any? = null) = callFromDart(UTILS, method, args)

/**
 * Runs only tasks already due on the main looper, so delayed work scheduled further ahead stays
 * pending.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** On a settings screen: picks each label in its spinner, saves, and expects the screen to finish OK. */
fun Activity.chooseAndSave(save: Int, vararg picks: Pair<Int, String>) {
    for ((spinner, label) in picks) {
        val view = findViewById<Spinner>(spinner)!!
        // first throws if no item equals the label, so a misspelt label fails the test here, not
        // at the save click.
        view.setSelection((0 until view.count).first { view.getItemAtPosition(it) == label })
    }
    findViewById<View>(save)!!.performClick()
    // RESULT_OK means the screen accepted the picks; a screen that rejects its input would leave
    // another code.
    assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun deepLinkStartAnswersOnTheUtilsChannel() {
        val link = "sairhythms://sairhythms.org/prayers"
        val dart = launch(link).get().flutterEngine.dartExecutor
        assertEquals(link, dart.call("getShortcutData").value)
        // An unknown method answers with the "notImplemented" status, not an error.
        assertEquals("notImplemented", dart.call("noSuchMethod").status)
    }

    @Test
    fun newIntentWithDataAnswersClickedNotificationData() {
        val controller = launch()
        val reply = controller.get().flutterEngine.dartExecutor.call("getClickedNotificationData")
        // A null status means no reply yet. getClickedNotificationData waits until an intent with
        // data arrives.
        assertNull(reply.status)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("sairhythms://sairhythms.org/sai-inspires")))
        // The held reply is answered by the first new intent's link.
        assertEquals("sairhythms://sairhythms.org/sai-inspires", reply.value)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("sairhythms://sairhythms.org/bhajans")))
        // A reply is answered once, so the second link does not replace the first.
        assertEquals("sairhythms://sairhythms.org/sai-inspires", reply.value)
    }

    @Test
    fun destroyReleasesTheAudioNotificationAndEmptiesTheRegistry() {
        val controller = launch()
        val engine = controller.get().flutterEngine
        // The engine is registered on launch and must leave the registry on destroy.
        assertTrue(engine in PlatformBridgeRegistry.getInstance().engines)
        engine.dartExecutor.call("showAudioNotification", hashMapOf("action" to "show", "args" to hashMapOf("title" to "Om")))
        controller.pause().stop().destroy()
        // Destroying the activity must also withdraw the audio notification posted just before.
        assertTrue(shadowOf(controller.get().getSystemService(android.app.NotificationManager::class.java)).allNotifications.isEmpty())
        assertTrue(PlatformBridgeRegistry.getInstance().engines.isEmpty())
    }
}
