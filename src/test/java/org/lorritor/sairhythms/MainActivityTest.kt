package org.lorritor.sairhythms

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

const val UTILS = "org.lorritor.sairhythms/utils"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun deepLinkStartAnswersOnTheUtilsChannel() {
        val link = "sairhythms://sairhythms.org/prayers"
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        assertEquals(link, dart.callFromDart(UTILS, "getShortcutData", null).value)
        assertEquals("notImplemented", dart.callFromDart(UTILS, "noSuchMethod", null).status)
    }
}
