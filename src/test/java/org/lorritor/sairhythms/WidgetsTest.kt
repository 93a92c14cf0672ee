/*
 * Tests the home-screen widgets: what each shows and opens, the settings screens that pick its
 * target, and clean-up on delete. Widgets are made through the shadow AppWidgetManager, and
 * configure drives a settings screen with the widget's ID, using chooseAndSave. shown clicks a
 * widget's view and reads the link MainActivity was started with. Settings live as JSON under one
 * preference key per widget kind, keyed by widget ID.
 */
package org.lorritor.sairhythms

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val prefs get() = app.getSharedPreferences("MainActivity", 0)

    /**
     * The screen reads the widget ID from EXTRA_APPWIDGET_ID; without it the screen cancels, as
     * the last test shows.
     */
    private fun configure(screen: Class<out Activity>, id: Int, spinner: Int, label: String, save: Int) =
        Robolectric.buildActivity(screen, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
            .chooseAndSave(save, spinner to label)

    /** The widget's label, and the link that a tap on it opens in MainActivity. */
    private fun shown(id: Int, label: Int): Pair<CharSequence, String?> {
        val view = widgets.getViewFor(id)
        // The click fires the widget's PendingIntent, which starts the activity read below.
        view.findViewById<View>(R.id.shortcut_widget_main)!!.performClick()
        return view.findViewById<TextView>(label)!!.text to shadowOf(app).nextStartedActivity.dataString
    }

    @Test
    fun shortcutScreenSavesTheScreenThatTheWidgetOpens() {
        val id = widgets.createWidget(SaiRhythmsShortcutAppWidget::class.java, R.layout.shortcut_widget)
        // Before any setting is saved, the shortcut shows the app name and opens the home screen.
        assertEquals("Sai Rhythms" to "sairhythms://sairhythms.org/home", shown(id, R.id.shortcut_label))
        configure(SaiRhythmsShortcutAppWidgetConfigureActivity::class.java, id, R.id.sc_configure_screens_spinner, "Vedam Stream", R.id.sc_configure_save_button)
        // The stream link keeps the label as written, space and all, after "saistreams-".
        assertEquals("Vedam Stream" to "sairhythms://sairhythms.org/saistreams-Vedam Stream", shown(id, R.id.shortcut_label))
    }

    @Test
    fun songlistScreenSavesTheSonglistThatTheWidgetPlays() {
        // "Morning" lists two songs under "contents", while "Evening" has one entry under
        // "smart_songs". The spinner label below names Evening as a smart songlist of 1 song.
        prefs.edit().putString("songlist", """{"Morning": {"name": "Morning", "contents": {"a": {}, "b": {}}},
            "Evening": {"name": "Evening", "smart_songs": {"x": {}}}}""").commit()
        val id = widgets.createWidget(SaiRhythmsSonglistAppWidget::class.java, R.layout.song_list_widget)
        configure(SaiRhythmsSonglistAppWidgetConfigureActivity::class.java, id, R.id.sl_configure_songlists_spinner,
            "Evening - Smart Songlist (1 songs)", R.id.save_button)
        // The link carries the songlist name and then "::"-separated fields, and the label shows
        // only the name.
        assertEquals("Evening" to "sairhythms://sairhythms.org/songlist-play/Evening::1::true", shown(id, R.id.shortcut_label3))
    }

    @Test
    fun deletedWidgetsDropTheirSettings() {
        for ((provider, key) in listOf(SaiRhythmsShortcutAppWidget::class.java to "config.home.screen.shortcuts",
            SaiRhythmsSonglistAppWidget::class.java to "config.home.screen.songlists",
            SaiRhythmsDivineVistasAppWidget::class.java to "config.home.screen.dvwidgets")) {
            // Each kind keeps its own key; two widgets are stored so the test can show that only
            // the deleted one goes.
            prefs.edit().putString(key, """{"7": {"screen": "Prayers"}, "8": {"screen": "Songlist"}}""").commit()
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
            idle()
            // ID 7's entry is gone and the JSON is rewritten compactly. The key is the message,
            // naming the widget kind on failure.
            assertEquals(key, """{"8":{"screen":"Songlist"}}""", prefs.getString(key, null))
        }
    }

    @Test
    fun settingsScreensWithoutAWidgetIdFinishCancelled() {
        for (screen in listOf(SaiRhythmsShortcutAppWidgetConfigureActivity::class.java,
            SaiRhythmsSonglistAppWidgetConfigureActivity::class.java, SaiRhythmsDivineVistasAppWidgetConfigureActivity::class.java)) {
            // Started with no widget ID, each screen finishes at once with RESULT_CANCELED, so no
            // widget is added.
            val activity = Robolectric.buildActivity(screen).setup().get()
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
    }
}
