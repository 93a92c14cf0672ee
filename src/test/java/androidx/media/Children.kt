package androidx.media

import android.support.v4.media.MediaBrowserCompat.MediaItem

/** Loads a node's children as a subscribed browser would get them. */
fun MediaBrowserServiceCompat.children(parentId: String): List<MediaItem> {
    var items: List<MediaItem>? = null
    onLoadChildren(parentId, object : MediaBrowserServiceCompat.Result<MutableList<MediaItem>>(parentId) {
        override fun onResultSent(result: MutableList<MediaItem>?) {
            items = result
        }
    })
    return items!!
}
