/*
 * Robolectric tests of the Android Auto media browser service against a recorded Dart side. They
 * cover the browse tree before and after a "setup" message, and what picking a stream, a songlist
 * item or a bookmark sends on the auto channel. They also check how "audio.status" marks the
 * playing song, and the alert shown when the phone app was in use moments before. Each test starts
 * from a reset bridge registry and no media session, so creating the service builds the shared
 * session and registers one engine.
 */
package org.lorritor.sairhythms

import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.children
import app.alarms.SaiRhythmsPlugin
import bridge.PlatformBridgeRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Channel name that sent() filters on.
 */
const val AUTO = "org.lorritor.sairhythms/auto"

@RunWith(RobolectricTestRunner::class)
class AutoTest {
    private val controller = Robolectric.buildService(SaiRhythmsAndroidAutoMediaBrowserService::class.java)
    private val service get() = controller.get()
    private val dart get() = PlatformBridgeRegistry.getInstance().engines.single().dartExecutor
    private val session get() = SaiRhythmsPlugin.audioNotifier.mediaSession
    private fun sent() = dart.sentToDart.filter { it.key == AUTO }.map { it.value.method to it.value.arguments }
    /**
     * Each child as "title|subtitle", with a null subtitle shown as empty, e.g. "Vedam|".
     */
    private fun titles(parent: String) = service.children(parent).map { "${it.description.title}|${it.description.subtitle ?: ""}" }
    /**
     * Goes straight to the session callback with null extras, as a pick from the car screen would.
     */
    private fun pick(mediaId: String) = SaiRhythmsPlugin.audioNotifier.handler.onPlayFromMediaId(mediaId, null)

    @Before
    fun startAsAndroidDoes() {
        PlatformBridgeRegistry.reset()
        SaiRhythmsPlugin.audioNotifier.mediaSession = null
        controller.create()
        // The service must reuse the plugin's session rather than make its own.
        assertEquals(session.sessionToken, service.sessionToken)
        // The only message before setup, which the later tests drop with drop(1).
        assertEquals(listOf("auto.initialized" to listOf("sairam")), sent())
    }

    @After
    fun stop() {
        controller.destroy()
    }

    /**
     * One songlist item has no audio_link and one bookmark lists two comma-separated audio URLs,
     * to test how each is handled.
     */
    private fun setup() = dart.callFromDart(AUTO, "setup", mapOf(
        "streams" to mapOf("Vedam" to listOf("v", "vedam"), "Gayathri" to listOf("g", "gayathri")),
        "songlists" to mapOf("Morning" to mapOf("contents" to listOf(
            mapOf("1" to mapOf("t" to "Om", "audio_link" to "http://a/om.mp3")), mapOf("2" to mapOf("title" to "No link"))))),
        "bookmarks" to mapOf("Talks" to mapOf("contents" to listOf(
            mapOf("1" to mapOf("title" to "Love", "audio" to "http://b/1.mp3,http://b/2.mp3", "occasion" to "Guru Purnima", "date" to "1990"))))),
    ))

    @Test
    fun browsingBeforeAndAfterSetup() {
        assertEquals(listOf("Sai Streams", "Songlists", "Bookmarks"), service.children("sairhythms").map { it.mediaId })
        // Before setup a stream list shows only a placeholder child.
        assertEquals(listOf("initializing"), service.children("Sai Streams").map { it.mediaId })
        setup()
        assertEquals(listOf("Vedam|", "Gayathri|"), titles("Sai Streams"))
        // The count includes the item without a link, though only the linked one becomes a child
        // below.
        assertEquals(listOf("Morning|2 songs"), titles("Songlists"))
        assertEquals(listOf("songlist::Morning::http://a/om.mp3"), service.children("songlist::Morning").map { it.mediaId })
        assertEquals(listOf("1. Om|"), titles("songlist::Morning"))
        assertEquals(listOf("Talks|                             1 Discourse"), titles("Bookmarks"))
        assertEquals(listOf("1. Love|Guru Purnima    1990"), titles("bookmark::Talks"))
    }

    @Test
    fun pickingAStreamSendsItThenToggles() {
        setup()
        pick("streams::Vedam")
        pick("streams::Vedam")
        // The first pick selects the stream; picking the same stream again sends a toggle instead.
        assertEquals(listOf("stream.selected" to mapOf("stream" to "Vedam"), "toggle.audio" to mapOf("toggle" to true)), sent().drop(1))
        assertEquals(listOf("Vedam| Playback Paused ...", "Gayathri|"), titles("Sai Streams"))
    }

    @Test
    fun pickingABookmarkedTalkSendsItsAudioLink() {
        setup()
        pick(service.children("bookmark::Talks").single().mediaId!!)
        // Only the first of the bookmark's comma-separated URLs is sent.
        assertEquals(listOf("bookmark.selected" to mapOf("bookmark" to "Talks", "url" to "http://b/1.mp3")), sent().drop(1))
    }

    @Test
    fun audioStatusRefreshesTheOpenSonglist() {
        setup()
        // Loads the songlist first, so there is an open list for the status to refresh.
        titles("songlist::Morning")
        pick("songlist::Morning::http://a/om.mp3")
        dart.callFromDart(AUTO, "audio.status", mapOf("playing" to true, "url" to "http://a/om.mp3"))
        assertEquals(listOf("1. Om| Now Playing ..."), titles("songlist::Morning"))
        dart.callFromDart(AUTO, "audio.status", mapOf("playing" to false, "url" to "http://a/om.mp3"))
        assertEquals(listOf("1. Om| Playback Paused ..."), titles("songlist::Morning"))
    }

    @Test
    fun phoneAppInUseShowsTheAlertInsteadOfPlaying() {
        setup()
        // A phone-app timestamp one minute old, in the pattern the test stores under
        // carplay.app.time.
        val recently = LocalDateTime.now().minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        service.getSharedPreferences("MainActivity", 0).edit().putString("carplay.app.time", recently).commit()
        pick("streams::Vedam")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Only auto.initialized: the pick sends nothing to Dart and leaves no stream selected.
        assertEquals(1, sent().size)
        val state = session.controller.playbackState
        assertEquals(PlaybackStateCompat.STATE_ERROR, state.state)
        assertEquals("Please exit the app on the phone to continue with Android Auto!", state.errorMessage)
        assertTrue(service.helper.streamName.isEmpty())
    }
}
