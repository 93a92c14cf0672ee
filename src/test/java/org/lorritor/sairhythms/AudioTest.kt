/*
 * Robolectric tests of the audio notification driven from the Dart side. They cover showing and
 * hiding through the showAudioNotification call, and play and pause arriving from the session and
 * from the notification button. A further test checks for a fresh session after the Android Auto
 * service is created and destroyed. Assertions read the shadow NotificationManager, the session's
 * controller, the messages sent to Dart and the app's registered receivers.
 */
package org.lorritor.sairhythms

import android.app.Notification
import android.app.NotificationManager
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.support.v4.media.session.PlaybackStateCompat
import app.alarms.SaiRhythmsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    /**
     * A getter, so each access takes a fresh shadow of the current application's
     * NotificationManager.
     */
    private val notifications get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    /**
     * playing is true, so the notification must carry a single Pause action and the session
     * STATE_PLAYING.
     */
    private val show = mapOf("action" to "show", "args" to hashMapOf("title" to "Om", "subtitle" to "Chant", "playing" to true))

    @Test
    fun showThenHideThroughTheUtilsChannel() {
        val dart = launch().get().flutterEngine.dartExecutor
        assertEquals(true, dart.call("showAudioNotification", show).value)
        val shown = notifications.allNotifications.single()
        assertEquals("Om" to "Chant", shown.extras.getString(Notification.EXTRA_TITLE) to shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Pause", shown.actions.single().title)
        val controller = SaiRhythmsPlugin.audioNotifier.mediaSession.controller
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.playbackState.state)

        assertEquals(true, dart.call("showAudioNotification", mapOf("action" to "hide", "args" to hashMapOf<String, Any>())).value)
        assertTrue(notifications.allNotifications.isEmpty())
        // An unknown action gets notImplemented, not an error.
        assertEquals("notImplemented", dart.call("showAudioNotification", mapOf("action" to "blink", "args" to hashMapOf<String, Any>())).status)
    }

    @Test
    fun playPauseFromTheSessionReachesDart() {
        val dart = launch().get().flutterEngine.dartExecutor
        dart.call("showAudioNotification", show)
        // A pause from the lock screen or the car: the session hands it to its callback.
        SaiRhythmsPlugin.audioNotifier.handler.onPause()
        assertEquals(listOf(UTILS to "toggle.audio"), dart.sentToDart.map { it.key to it.value.method })
        // The notification's button goes out through the session's transport controls.
        notifications.allNotifications.single().actions.single().actionIntent.send()
        // Lets the broadcast reach the toggle receiver, which sees STATE_PLAYING and sends pause
        // through the transport controls.
        idle()
        val controls = (SaiRhythmsPlugin.audioNotifier.mediaSession.controller.mediaController as MediaController).transportControls
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(controls).lastPerformedAction)
    }

    @Test
    fun afterTheCarDisconnectsANewSessionTakesPlayPause() {
        launch()
        val car = Robolectric.buildService(SaiRhythmsAndroidAutoMediaBrowserService::class.java).create()
        val released = car.get().sessionToken
        // The asserts below require that setting up the activity afterwards builds a new session
        // with a new token.
        car.destroy()
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
        dart.call("showAudioNotification", show)
        // A pause as the system hands it to the session's binder.
        val stub = ReflectionHelpers.getField<Any>(SaiRhythmsPlugin.audioNotifier.mediaSession.mediaSession, "mCbStub")
        // Called on the session's binder stub, so the pause goes through the session's own
        // dispatch rather than straight to Handler.
        stub.javaClass.getMethod("onPause", String::class.java, Int::class.java, Int::class.java).invoke(stub, "com.android.systemui", 0, 1000)
        idle()
        assertEquals(listOf(UTILS to "toggle.audio"), dart.sentToDart.map { it.key to it.value.method })
        // Initializing again must not register the toggle receiver a second time.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { it.intentFilter.hasAction("org.lorritor.sairhythms.audio.TOGGLE") })
        val token = Robolectric.buildService(SaiRhythmsAndroidAutoMediaBrowserService::class.java).create().get().sessionToken
        assertEquals(SaiRhythmsPlugin.audioNotifier.mediaSession.sessionToken, token)
        // The new service shares the plugin's new session, not the one released with the first
        // service.
        assertNotEquals(released, token)
    }
}
