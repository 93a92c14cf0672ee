/*
 * Exercises the utils channel's handlers from the Dart side: the app-config store, folder paths
 * and package info, sharing, permission checks, audio playback and recording. Each test launches a
 * fresh MainActivity and sends calls through the call helper, reading each reply's value, status
 * or error code. Sharing is checked through the chooser the activity starts, whose EXTRA_INTENT
 * holds the real send intent. Playback runs under MediaPlayerWithParams so that pitch and speed
 * set by the app can be read back.
 */
package org.lorritor.sairhythms

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilsChannelTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun settingsStore() {
        val dart = launch().get().flutterEngine.dartExecutor
        dart.call("setAppConfig", mapOf("name" to "a", "value" to "1"))
        dart.call("setAppConfig", mapOf("name" to "b", "value" to "2"))
        assertEquals("1", dart.call("getAppConfig", mapOf("name" to "a")).value)
        // getAllAppConfig returns every stored name with its value as one map.
        assertEquals(mapOf("a" to "1", "b" to "2"), dart.call("getAllAppConfig").value)
        dart.call("removeAppConfig", mapOf("name" to "a"))
        assertNull(dart.call("getAppConfig", mapOf("name" to "a")).value)
        assertEquals(true, dart.call("clearAllAppConfig").value)
        assertEquals(emptyMap<String, Any>(), dart.call("getAllAppConfig").value)
        // The old config store is separate: clearing the current one says nothing about it, and
        // here it starts empty.
        assertEquals(emptyMap<String, Any>(), dart.call("getAllOldAppConfig").value)
        assertEquals(true, dart.call("clearAllOldAppConfig").value)
    }

    @Test
    fun foldersAndPackageInfo() {
        val dart = launch().get().flutterEngine.dartExecutor
        assertEquals(app.filesDir.absolutePath, dart.call("getApplicationDocumentsDirectory").value)
        // The old documents folder is "app_flutter" beside filesDir, not inside it.
        assertEquals(File(app.filesDir.parentFile, "app_flutter").path, dart.call("getOldApplicationDocumentsDirectory").value)
        assertEquals(Environment.getExternalStorageDirectory().absolutePath, dart.call("getStorageDirectory").value)
        assertEquals(app.cacheDir.path, dart.call("getTemporaryDirectory").value)
        val info = dart.call("getPackageInfo").value as Map<*, *>
        assertEquals(listOf("Sai Rhythms", "org.lorritor.sairhythms", "1.0", "1"),
            listOf(info["appName"], info["packageName"], info["version"], info["buildNumber"]))
    }

    @Test
    fun shareTextAndFile() {
        val activity = launch().get()
        val dart = activity.flutterEngine.dartExecutor
        assertEquals(true, dart.call("share", mapOf("text" to "Sai Ram")).value)
        // The started activity is a chooser; the text/plain send intent sits in its EXTRA_INTENT.
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Sai Ram" to "text/plain", text.getStringExtra(Intent.EXTRA_TEXT) to text.type)

        val file = File(app.filesDir, "song.txt").apply { writeText("lyrics") }
        assertEquals(true, dart.call("share", mapOf("filePath" to file.path, "mimeType" to "text/plain")).value)
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        // A file under filesDir is served under the "share" path by the app's content provider.
        assertEquals("content://org.lorritor.sairhythms/share/song.txt", uri.toString())
        // Its content has been copied to externalCacheDir/share, under the same name.
        assertEquals("lyrics", File(app.externalCacheDir, "share/song.txt").readText())

        val storage = File(dart.call("getStorageDirectory").value as String, "Music/omkar.wav")
        storage.parentFile!!.mkdirs()
        storage.writeText("om")
        assertEquals(true, dart.call("share", mapOf("filePath" to storage.path, "mimeType" to "audio/wav")).value)
        val chooser = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = chooser.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        // A file on external storage maps to the "external" root plus its path relative to that
        // storage.
        assertEquals("content://org.lorritor.sairhythms/external/Music/omkar.wav", stream.toString())
        // Read permission must be granted on the intent, or the receiving app could not open the
        // content URI.
        assertTrue(chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun checkPermissionAsksOnlyWhenRequested() {
        val activity = launch().get()
        val dart = activity.flutterEngine.dartExecutor
        assertEquals(true, dart.call("checkPermission", mapOf("permission" to Manifest.permission.RECORD_AUDIO, "request" to true)).value)
        assertEquals(false, dart.call("checkPermission", mapOf("permission" to Manifest.permission.CAMERA)).value)
        // Without "request", checking a missing permission asks the user nothing.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(false, dart.call("checkPermission", mapOf("permission" to Manifest.permission.CAMERA, "request" to true)).value)
        // With "request" a request for exactly that permission is made, yet the reply is still the
        // current state, false.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    @Config(shadows = [MediaPlayerWithParams::class])
    fun playAudioPlaysKnownFilesAndRepliesAnErrorForOthers() {
        val dart = launch().get().flutterEngine.dartExecutor
        var player: MediaPlayer? = null
        // The listener keeps the most recently created player, so after a second playAudio player
        // may be a new one.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        // Only this path is known to the shadow, with a duration of 3000 ms, so only it can be
        // prepared; other paths fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/om.mp3"), ShadowMediaPlayer.MediaInfo(3000, 0))
        assertEquals(true, dart.call("playAudio", mapOf("file" to "/sdcard/om.mp3", "pitch" to 2, "speed" to 1.5)).value)
        assertTrue(player!!.isPlaying)
        // For a pitch argument of 2 the expected factor is 2 to the power 2/12, about 1.1225.
        assertEquals(1.1225f, player!!.playbackParams.pitch, 0.0001f)
        assertEquals(1.5f, player!!.playbackParams.speed)
        val first = player!!
        // An unknown file answers with the error code "PLAY_AUDIO_ERROR", not a false value.
        assertEquals("PLAY_AUDIO_ERROR", dart.call("playAudio", mapOf("file" to "/sdcard/none.mp3", "speed" to 1.0)).errorCode)
        assertFalse(player!!.isPlaying)
        // Starting another play releases the earlier player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
    }

    @Test
    fun recordAudioStartStatusStop() {
        val dart = launch().get().flutterEngine.dartExecutor
        val file = File(app.cacheDir, "take.m4a").path
        // Starting replies with a map whose "status" is true and whose "fileName" is the path
        // being written.
        val started = dart.call("recordAudio", mapOf("action" to "start", "file" to file)).value as Map<*, *>
        assertEquals(true to file, started["status"] to started["fileName"])
        assertEquals(true, (dart.call("recordAudio", mapOf("action" to "status")).value as Map<*, *>)["status"])
        val stopped = dart.call("recordAudio", mapOf("action" to "stop")).value as Map<*, *>
        // Stopping reports the finished file's name along with status false.
        assertEquals(false to file, stopped["status"] to stopped["fileName"])
        val idle = dart.call("recordAudio", mapOf("action" to "status")).value as Map<*, *>
        // Once stopped, status reports false and an empty file name.
        assertEquals(false to "", idle["status"] to idle["fileName"])
        assertEquals(true, dart.call("recordAudio", mapOf("action" to "hasPermissions")).value)
    }
}

/** A device's player keeps its playback params; Robolectric's leaves that native call out. */
@Implements(MediaPlayer::class)
class MediaPlayerWithParams : ShadowMediaPlayer() {
    /**
     * Starts as default PlaybackParams; the getter returns the last value set, so tests read back
     * what the app applied.
     */
    private var params = PlaybackParams()

    @Implementation
    fun getPlaybackParams() = params

    @Implementation
    fun setPlaybackParams(value: PlaybackParams) {
        params = value
    }
}
