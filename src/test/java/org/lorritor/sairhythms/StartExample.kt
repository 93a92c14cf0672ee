package org.lorritor.sairhythms

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: Android launches MainActivity with a deep link, then the Dart side makes a few
 * calls on the utils channel and the replies are printed.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sairhythms://sairhythms.org/bhajans"))
        val dart = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().flutterEngine.dartExecutor
        for ((method, args) in listOf(
            "getPackageInfo" to null,
            "setAppConfig" to mapOf("name" to "theme", "value" to "dark"),
            "getAppConfig" to mapOf("name" to "theme"),
            "getShortcutData" to null,
        )) {
            val reply = dart.callFromDart(UTILS, method, args)
            println("$method -> ${reply.status}: ${reply.value}")
        }
    }
}
