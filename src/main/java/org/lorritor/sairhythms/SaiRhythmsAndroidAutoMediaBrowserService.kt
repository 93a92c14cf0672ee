/*
 * Serves a browsable media tree to connected media browser clients and turns their selections into
 * playback requests, with AutoMediaBridge holding the catalog and selection state. The root lists
 * the helper's sections. The first three section ids list streams, songlists and bookmarks. The
 * ids "songlist::name" and "bookmark::name" list the tracks inside one list. Each item's media id
 * encodes its kind, name and link joined by "::", and selectItem splits that id back apart to
 * update the helper's selection. onCreate must run before any browse call because it builds the
 * helper and attaches the shared media session from SaiRhythmsPlugin.audioNotifier. The helper
 * reports changes through callback, which asks clients to reload the affected nodes.
 */
package org.lorritor.sairhythms

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import app.alarms.AutoMediaBridge
import app.alarms.SaiRhythmsPlugin

class SaiRhythmsAndroidAutoMediaBrowserService : MediaBrowserServiceCompat() {

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException. It
     * supplies sections, icons, streams, songlists, bookmarks and the current selection fields
     * read by both browsing and selectItem.
     */
    lateinit var helper: AutoMediaBridge


    /**
     * Every client gets the same root id with no extras; that id must equal the literal matched
     * first in onLoadChildren, or the top level would list nothing.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return BrowserRoot("sairhythms", null)
    }

    /**
     * The when branches are tried in order and the first match wins, so the literal root id is
     * checked before the section names and the prefix cases. Any exception, such as a missing map
     * key or a sections list shorter than three, is printed, and the items built before it are
     * still sent.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {

        val mediaItems = mutableListOf<MediaItem>()

        log("in parentId: $parentId")

        try {
            when {
                parentId == "sairhythms" -> {

                    for(i in 0 until helper.sections.count()){
                        val section = helper.sections[i]
                        mediaItems.add(
                            MediaItem(
                                MediaDescriptionCompat.Builder()
                                    .setMediaId(section)
                                    .setTitle(section)
                                    .setIconUri(Uri.parse("android.resource://${helper.context.packageName}/drawable/${helper.context.getResources().getResourceEntryName(helper.icons[i])}"))
                                    .build(),
                                MediaItem.FLAG_BROWSABLE
                            )
                        )
                    }

                }
                // While no streams are loaded, a single placeholder item is shown. If it is
                // selected, selectItem receives "initializing", whose first part matches no
                // branch, so nothing happens.
                parentId == helper.sections[0] -> {

                    if(helper.streams.isEmpty()){
                        mediaItems.add(
                            MediaItem(
                                MediaDescriptionCompat.Builder()
                                    .setMediaId("initializing")
                                    .setTitle("Please Wait. Initializing ...")
                                    .build(),
                                MediaItem.FLAG_PLAYABLE
                            )
                        )
                    } else {
                        // The second element of each stream's details is an icon name, appended to
                        // baseUrl with ".jpg". The id "streams::name" is what selectItem reads
                        // back.
                        for ((name, details) in helper.streams) {
                            val icon = details[1]
                            mediaItems.add(
                                MediaItem(
                                    MediaDescriptionCompat.Builder()
                                        .setMediaId("streams::$name")
                                        .setTitle(name)
                                        .setSubtitle(if (helper.streamName == name) {
                                            // Only the stream whose name equals helper.streamName
                                            // gets a status subtitle, and playing decides which of
                                            // the two texts it shows.
                                            if (helper.playing) {
                                                " Now Playing ..."
                                            } else {
                                                " Playback Paused ..."
                                            }
                                        } else {
                                            ""
                                        })
                                        .setIconUri(Uri.parse("${helper.baseUrl}${icon}.jpg"))
                                        .build(),
                                    MediaItem.FLAG_PLAYABLE
                                )
                            )
                        }
                    }

                }
                parentId == helper.sections[1] -> {
                    // This is the same placeholder as the streams section, and it is shown while
                    // helper.streams is empty.
                    if(helper.streams.isEmpty()){
                        mediaItems.add(
                            MediaItem(
                                MediaDescriptionCompat.Builder()
                                    .setMediaId("initializing")
                                    .setTitle("Please Wait. Initializing ...")
                                    .build(),
                                MediaItem.FLAG_PLAYABLE
                            )
                        )
                    } else {
                        for ((name, details) in helper.songlists) {
                            var count = 0
                            // A smart songlist is counted by its smart_songs list, any other
                            // songlist by contents. If the chosen key is absent, the cast throws
                            // and the outer catch ends the listing.
                            if (details.containsKey("smart_songs")) {
                                count = (details.get("smart_songs") as List<Any?>).size
                            } else {
                                count = (details.get("contents") as List<Any?>).size
                            }

                            // For example, a count of 1 gives "1 song", 3 gives "3 songs" and 0
                            // gives "Songlist is Empty".
                            val count_text = if (count != 0) {
                                when (count) {
                                    1 -> "$count song"
                                    else -> "$count songs"
                                }
                            } else {
                                "Songlist is Empty"
                            }
                            // For example, a smart list of 2 songs that is selected while paused
                            // gets "2 songs - Smart Songlist Playback Paused ...".
                            var subtitle =
                                count_text + (if (details.containsKey("smart_songs")) " - Smart Songlist" else "")
                            if (helper.songlistName == name) {
                                subtitle += if (helper.playing) {
                                    " Now Playing ..."
                                } else {
                                    " Playback Paused ..."
                                }
                            }
                                // The item is browsable, so opening it calls onLoadChildren again
                                // with "songlist::name", which the prefix branch below handles.
                                mediaItems.add(
                                    MediaItem(
                                        MediaDescriptionCompat.Builder()
                                            .setMediaId("songlist::${name}")
                                            .setTitle(name)
                                            .setSubtitle(subtitle)
                                            .setIconUri(Uri.parse("https://media.example/sites/default/files/pages/resources/app/bhajan.jpg"))
                                            .build(),
                                        MediaItem.FLAG_BROWSABLE
                                    )
                                )
                        }
                    }
                }
                parentId.startsWith("songlist::") -> {

                    // Every occurrence of the prefix is removed and the rest is trimmed, which
                    // matches the trim selectItem applies to the name.
                    val name = parentId.replace("songlist::", "").trim()
                    if (helper.songlistName != name) helper.clearSelection()  // a refresh of the open list keeps its selection
                    if(helper.songlists.containsKey(name)) {
                        val details = helper.songlists.get(name)
                        val contents = when {
                            (details!!.containsKey("smart_songs")) -> details.get("smart_songs") as List<*>
                            else -> details.get("contents") as List<*>
                        }
                        var count = 0
                        for (content in contents) {
                            // Each entry is a map whose first key holds the track's own field map;
                            // an entry in any other shape throws and ends the listing.
                            val detail = (content as Map<String, Any?>)[content.keys.first()] as Map<String, Any?>
                            // audio_link is preferred and l is the fallback. An entry with
                            // neither, or with only empty values, is skipped.
                            val link = when {
                                detail.get("audio_link") != null && detail.get("audio_link").toString().length > 0 -> detail.get(
                                    "audio_link"
                                ).toString()
                                detail.get("l") != null && detail.get("l").toString().length > 0 -> detail.get(
                                    "l"
                                ).toString()
                                else -> ""
                            }
                            if (link.length == 0) continue
                            // The number goes up only for kept entries, so titles stay
                            // consecutive: entries A with no link, then B and C, are listed as "1.
                            // B" and "2. C".
                            count++
                            val title =
                                if (detail.containsKey("t")) detail.get("t") else detail.get("title")
                            // The status is matched by link against helper.songlistUrl, the value
                            // selectItem stores when a track in a songlist is chosen.
                            var subtitle = if (helper.playing && helper.songlistUrl == link) {
                                " Now Playing ..."
                            } else if( !helper.playing && helper.songlistUrl == link) {
                                " Playback Paused ..."
                            } else {
                                ""
                            }
                            // The id "songlist::name::link" lets selectItem recover both the list
                            // name and the track link by splitting on "::".
                            mediaItems.add(
                                MediaItem(
                                    MediaDescriptionCompat.Builder()
                                        .setMediaId("songlist::${name}::$link")
                                        .setTitle("$count. $title")
                                        .setSubtitle(subtitle)
                                        .setIconUri(Uri.parse("https://media.example/sites/default/files/pages/resources/app/bhajan.jpg"))
                                        .build(),
                                    MediaItem.FLAG_PLAYABLE
                                )
                            )
                        }
                    }
                }
                parentId == helper.sections[2] -> {
                    if(helper.streams.isEmpty()){
                        mediaItems.add(
                            MediaItem(
                                MediaDescriptionCompat.Builder()
                                    .setMediaId("initializing")
                                    .setTitle("Please Wait. Initializing ...")
                                    .build(),
                                MediaItem.FLAG_PLAYABLE
                            )
                        )
                    } else {
                        for ((name, details) in helper.bookmarks) {
                            // The count covers every entry in contents, including ones without
                            // audio that the bookmark's own listing skips, so it can be higher
                            // than the number of playable items shown.
                            var count = (details["contents"] as List<Any?>).size
                            val count_text = if (count != 0) {
                                when (count) {
                                    1 -> "$count Discourse"
                                    else -> "$count Discourses"
                                }
                            } else {
                                " Bookmark is Empty "
                            }
                            mediaItems.add(
                                MediaItem(
                                    MediaDescriptionCompat.Builder()
                                        .setMediaId("bookmark::${name}")
                                        .setTitle(name)
                                        .setSubtitle("                             $count_text")
                                        .setIconUri(Uri.parse("https://media.example/sites/default/files/pages/resources/app/blessing.jpg"))
                                        .build(),
                                    MediaItem.FLAG_BROWSABLE
                                )
                            )
                        }
                    }
                }
                parentId.startsWith("bookmark::") -> {
                    // Unlike the songlist branch, the name is not trimmed here.
                    val name = parentId.replace("bookmark::", "")
                    if (helper.bookmarkName != name) helper.clearSelection()
                    if(helper.bookmarks.containsKey(name)) {
                        var details = helper.bookmarks.get(name)
                        var contents = details?.get("contents") as List<Any?>
                        var count = 0
                        for (content in contents) {
                            val detail =
                                (content as Map<String, Any?>)[content.keys.first()] as Map<String, Any?>
                            val audioLink =
                                if (detail["audio"] != null && detail["audio"].toString().length > 0)
                                    // The audio field may hold several comma-separated links, and
                                    // only the first is used; for example, "a.mp3,b.mp3" gives
                                    // "a.mp3".
                                    detail["audio"].toString()
                                        .split(",")[0]   //using based on first audio link only
                                else
                                    ""
                            if (audioLink.length == 0) continue
                            count++
                            val title = detail["title"]
                            // The subtitle is the occasion followed by four spaces and the date
                            // when each is present. With no occasion and a date, it is the four
                            // spaces followed by the date.
                            var subtitle = if (detail["occasion"] != null && detail["occasion"].toString().length > 0) {
                                detail["occasion"].toString()
                            } else {
                                ""
                            }
                            if (detail["date"] != null && detail["date"].toString().length > 0) {
                                subtitle += "    " + detail["date"]
                            }
                            mediaItems.add(
                                MediaItem(
                                    MediaDescriptionCompat.Builder()
                                        .setMediaId("bookmark::${name}::$audioLink")
                                        .setTitle("$count. $title")
                                        .setSubtitle(subtitle)
                                        .setIconUri(Uri.parse("https://media.example/sites/default/files/pages/resources/app/bhajan.jpg"))
                                        .build(),
                                    MediaItem.FLAG_PLAYABLE
                                )
                            )
                        }
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The result is sent in every case, even after an exception, so the client always gets an
        // answer, at worst an empty or partial list.
        result.sendResult(mediaItems)

    }

    /**
     * The helper gets this service as its context and callback as its event sink. The shared
     * session's token is then set here so clients can control playback through that session.
     */
    override fun onCreate() {
        super.onCreate()

        helper = AutoMediaBridge(
            context = this,
            callback = ::callback
        )

        SaiRhythmsPlugin.audioNotifier.let {
            setSessionToken(it.mediaSession.sessionToken)
            it.handler.attach(this)
        }

    }

    override fun onDestroy() {

        // The notifier is shut down before its media session is released, and both happen before
        // the service's own teardown.
        SaiRhythmsPlugin.audioNotifier.let {
            it.shutdown()
            it.mediaSession.release()
        }

        super.onDestroy()
    }

    //handles events sent through the helper
    private fun callback(answer: String, args: Any){
            // A "refresh" reloads only the open songlist or bookmark node, by its stored name. An
            // "alert" puts the error text into the shared session's playback state. A "root"
            // reloads all three sections. args is cast to String, so any other type throws here,
            // outside onLoadChildren's catch.
            when(answer){
                "refresh" -> {
                    when(args as String){
                        "songlist" -> {
                            notifyChildrenChanged("songlist::${helper.songlistName}")
                        }
                        "bookmark" -> {
                            notifyChildrenChanged("bookmark::${helper.bookmarkName}")
                        }
                    }
                }
                "alert" -> {
                    // Shown to the driver as the shared session's error state.
                    SaiRhythmsPlugin.audioNotifier.mediaSession.setPlaybackState(
                        PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_ERROR, 0, 0f)
                            .setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, args as String)
                            .build()
                    )
                }
                "root" -> {
                    notifyChildrenChanged(helper.sections[0])
                    notifyChildrenChanged(helper.sections[1])
                    notifyChildrenChanged(helper.sections[2])
                }
                else -> {}
            }
    }

    /**
     * Each message is preceded by a dashed separator line under the "sairhythms-auto" tag.
     */
    fun log(x: String){Log.d("sairhythms-auto", "---------------------\n" +x)}



    /**
     * This reverses the ids built in onLoadChildren: "songlist::Morning::a.mp3" splits into kind
     * "songlist", name "Morning" and link "a.mp3". An id with no "::" fails at ids[1]. Reselecting
     * the current stream toggles playback, but reselecting the current songlist or bookmark link
     * does nothing.
     */
    fun selectItem(mediaId: String, extras: Bundle){

        val ids = mediaId.split("::")
        when(ids[0]){
            "streams" -> {
                val name = ids[1].trim()
                if(helper.streamName == name){
                    helper.togglePlayback()
                }else {
                    // The order is clear, then assign, then send, so sendSelection sees the newly
                    // assigned stream name.
                    helper.clearSelection()
                    helper.streamName = name
                    helper.sendSelection()
                }
                // The streams section is reloaded after every stream selection so the Now Playing
                // and Paused subtitles follow the new state.
                notifyChildrenChanged(helper.sections[0])
            }
            "songlist" -> {
                val name = ids[1].trim()
                // An id without a link, such as "songlist::Morning", gives an empty url. That is
                // selected only when the stored songlistUrl differs from it.
                var url = ids.getOrElse(2){""}
                if(helper.songlistUrl != url) {
                    helper.clearSelection()
                    helper.songlistName = name
                    helper.songlistUrl = url
                    helper.sendSelection()
                }
            }
            "bookmark" -> {
                val name = ids[1].trim()
                var url = ids.getOrElse(2){""}
                if(helper.bookmarkUrl != url) {
                    helper.clearSelection()
                    helper.bookmarkName = name
                    helper.bookmarkUrl = url
                    helper.sendSelection()
                }
            }
        }

    }


}
