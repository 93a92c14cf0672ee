/*
 * Bridges a car media browser to Dart code through a headless FlutterEngine and one method
 * channel. The constructor starts the Flutter loader, runs the default Dart entrypoint, registers
 * the plugin and announces "auto.initialized". Dart then pushes the catalog through "setup" and
 * playback changes through "audio.status", and each is reported to the host through the callback.
 * The host sets one of the name fields and calls sendSelection. That method sends a stop when no
 * field is set, and otherwise sends the first non-empty selection in the order stream, songlist,
 * bookmark.
 */
package app.alarms

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint
import io.flutter.plugin.common.MethodChannel
import org.lorritor.sairhythms.R
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The callback receives an action ("root", "refresh" or "alert") and an argument: empty,
 * "songlist", "bookmark" or the alert text.
 */
class AutoMediaBridge(val context: Context, private val callback: (String, String) -> Unit) {
    var playing = false
        private set
    var streams: Map<String, List<String>> = mutableMapOf()
        private set
    var songlists: Map<String, Map<String, Any>> = mutableMapOf()
        private set
    var bookmarks: Map<String, Map<String, Any>> = mutableMapOf()
        private set
    var streamName = ""
    var songlistName = ""
    var songlistUrl = ""
    var bookmarkName = ""
    var bookmarkUrl = ""
    var baseUrl = "https://media-library.example/sites/default/files/pages/resources/app/"
        private set

    val sections = listOf("Sai Streams", "Songlists", "Bookmarks")
    val icons =
        intArrayOf(R.drawable.ic_live_streams, R.drawable.ic_songlists, R.drawable.ic_bookmarks)
    private val flutterLoader = FlutterInjector.instance().flutterLoader()
    private val engine: FlutterEngine
    private val channel: MethodChannel

    init {
        if (!flutterLoader.initialized()) {
            flutterLoader.startInitialization(context)
        }
        // Blocks until the loader is ready, which must happen before the engine below is created
        // and runs Dart code.
        flutterLoader.ensureInitializationComplete(context, null)
        engine = FlutterEngine(context)
        val dartEntryPoint = DartEntrypoint.createDefault()
        engine.dartExecutor.executeDartEntrypoint(dartEntryPoint)
        SaiRhythmsPlugin().attachToEngine(context, engine)
        channel = MethodChannel(engine.dartExecutor, "org.lorritor.sairhythms/auto")
        // Every call is answered with success, including method names that no branch handles.
        channel.setMethodCallHandler { call, result ->
            val args = call.arguments as MutableMap<String, Any>
            when (call.method) {
                "setup" -> {
                    streams = args["streams"] as MutableMap<String, List<String>>
                    // toMap replaces the channel's map with a separate read-only copy.
                    streams = streams.toMap()
                    songlists = args["songlists"] as MutableMap<String, Map<String, Any>>
                    songlists = songlists.toMap()
                    bookmarks = args["bookmarks"] as MutableMap<String, Map<String, Any>>
                    bookmarks = bookmarks.toMap()
                    callback.invoke("root", "")
                }
                "audio.status" -> {
                    playing = args["playing"] as Boolean
                    // The songlist check comes first, so when both names are set only songlistUrl
                    // takes the reported url.
                    when {
                        songlistName.isNotEmpty() -> {
                            songlistUrl = args["url"] as String
                            callback.invoke("refresh", "songlist")
                        }
                        bookmarkName.isNotEmpty() -> {
                            bookmarkUrl = args["url"] as String
                            callback.invoke("refresh", "bookmark")
                        }
                        else -> callback.invoke("root", "")
                    }
                }
            }
            // The reply is sent only after the callback has run.
            result.success(mapOf("true" to true))
        }
        channel.invokeMethod("auto.initialized", listOf("sairam"))
    }

    fun clearSelection() {
        streamName = ""
        songlistName = ""
        songlistUrl = ""
        bookmarkName = ""
        bookmarkUrl = ""
    }

    fun sendSelection() {
        // Playing becomes true as soon as any of the three names is non-empty.
        playing = streamName.isNotEmpty() || songlistName.isNotEmpty() || bookmarkName.isNotEmpty()
        if (!playing) {
            channel.invokeMethod("stop.audio", mapOf("stop" to true))
        } else
            try {
                val prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                // A missing timestamp yields "", which skips the check and lets the selection go
                // through.
                val time = prefs.getString("carplay.app.time", "")
                if (time!!.isNotEmpty()) {
                    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    val appTime = LocalDateTime.parse(time, formatter)
                    val currentTime = LocalDateTime.now()
                    // Both times are read as UTC, so the difference equals the local wall-clock
                    // gap; stored 12:00:00 and now 12:04:00 give 240, which is within 300.
                    val diffInSeconds = currentTime.toEpochSecond(ZoneOffset.UTC) - appTime.toEpochSecond(ZoneOffset.UTC)
                    // The phone app was used within the last five minutes: ask the user to leave it first.
                    if (diffInSeconds <= 300) {
                        // Runs on the main thread after 2000 ms, clearing the selection so that it
                        // is not sent later.
                        Handler(Looper.getMainLooper()).postDelayed({
                            clearSelection()
                            this.callback.invoke(
                                "alert",
                                "Please exit the app on the phone to continue with Android Auto!"
                            )
                        }, 2000)
                        return
                    }
                }
            } catch (e: Exception) {
                // A parse failure only logs the error and falls through, so the selection is still
                // sent.
                e.printStackTrace()
            }

        when {
            streamName.isNotEmpty() -> {
                channel.invokeMethod("stream.selected", mapOf("stream" to streamName))
            }
            songlistName.isNotEmpty() -> {
                channel.invokeMethod(
                    "songlist.selected", mapOf("songlist" to songlistName, "url" to songlistUrl)
                )
            }
            bookmarkName.isNotEmpty() -> {
                channel.invokeMethod(
                    "bookmark.selected", mapOf("bookmark" to bookmarkName, "url" to bookmarkUrl)
                )
            }
        }
    }

    fun togglePlayback() {
        // The flag is flipped locally without waiting for Dart; the next "audio.status" call
        // overwrites it with the real state.
        playing = !playing
        channel.invokeMethod("toggle.audio", mapOf("toggle" to true))
    }
}
