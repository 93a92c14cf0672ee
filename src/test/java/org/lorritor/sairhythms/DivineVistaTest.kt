/*
 * Robolectric tests of the picture widget end to end. They cover configuring it through the
 * settings activity, the saved JSON entry, the drawn bitmap and the refresh job in the test
 * WorkManager. They also cover a worker run after the interval, deletion and an empty collection.
 * Before each test a PNG is copied into the files folder and a Base64 catalog naming it is
 * written, with one empty collection beside it.
 */
package org.lorritor.sairhythms

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DivineVistaTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val settings get() = JSONObject(app.getSharedPreferences("MainActivity", 0).getString("config.home.screen.dvwidgets", "{}")!!)
    /**
     * All jobs under the widget's unique name, finished ones included; work() expects exactly one
     * still enqueued.
     */
    private fun works(id: Int) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("divine-vista-$id").get()
    private fun work(id: Int) = works(id).single { it.state == WorkInfo.State.ENQUEUED }
    /**
     * Width of the bitmap drawn in the widget, which tells the catalog picture (64) from the
     * placeholder drawable (96).
     */
    private fun pictureWidth(id: Int) = (widgets.getViewFor(id).findViewById<ImageView>(R.id.background_image2)!!.drawable as BitmapDrawable).bitmap.width

    @Before
    fun catalog() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        File("src/main/res/drawable/screen.png").copyTo(File(app.filesDir, "vistas/darshan.png"))
        val catalog = """{"images": {"Darshan": ["vistas/darshan.png"], "Festivals": []}}"""
        // Base64 of the JSON, the form catalogEntries decodes.
        File(app.filesDir, "vistasCatalog.json").writeText(Base64.getEncoder().encodeToString(catalog.toByteArray()))
    }

    private fun configure(collection: String, interval: String): Int {
        val id = widgets.createWidget(SaiRhythmsDivineVistasAppWidget::class.java, R.layout.divine_vista_widget)
        Robolectric.buildActivity(SaiRhythmsDivineVistasAppWidgetConfigureActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
            .chooseAndSave(R.id.save_button, R.id.collection_spinner to collection, R.id.refresh_spinner to interval)
        return id
    }

    @Test
    fun savedSettingsDrawThePictureAndQueueTheRefresh() {
        // Spinner labels carry a count, e.g. "Darshan (1 images)", while the saved collection is
        // the bare name.
        val id = configure("Darshan (1 images)", "10 Minutes")
        val saved = settings.getJSONObject("$id")
        assertEquals(listOf("Darshan", "10 Minutes", "vistas/darshan.png"),
            listOf(saved["collection"], saved["refresh_interval"], saved["last_image"]))
        assertEquals(64, pictureWidth(id))
        assertEquals(TimeUnit.MINUTES.toMillis(10), work(id).initialDelayMillis)
        val tap = shadowOf(widgets.getViewFor(id).findViewById<android.view.View>(R.id.shortcut_widget_main))
        assertTrue(tap.onClickListener != null)
    }

    @Test
    fun workerRunRedrawsWithANewPickOnceTheIntervalHasPassed() {
        val id = configure("All (1 images)", "Hourly")
        val prefs = app.getSharedPreferences("MainActivity", 0)
        // A last_updated of 1 ms puts the last pick far more than an hour back, so the worker's
        // redraw must pick again.
        val stale = settings.apply { getJSONObject("$id").put("last_updated", 1L) }
        prefs.edit().putString("config.home.screen.dvwidgets", stale.toString()).commit()
        val queued = work(id)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(queued.id)
        idle()
        assertTrue(settings.getJSONObject("$id").getLong("last_updated") > 1L)
        // The run must queue a fresh job, one hour out, under the same unique name.
        assertFalse(queued.id == work(id).id)
        assertEquals(TimeUnit.HOURS.toMillis(1), work(id).initialDelayMillis)
    }

    @Test
    fun deletedWidgetEndsItsRefreshChain() {
        val id = configure("Darshan (1 images)", "10 Minutes")
        val queued = work(id)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, SaiRhythmsDivineVistasAppWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idle()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(queued.id)
        idle()
        // After deletion, even a run of the old job must leave no pending work and no saved entry.
        assertTrue(works(id).none { !it.state.isFinished })
        assertFalse(settings.has("$id"))
    }

    @Test
    fun emptyCollectionLeavesThePlaceholder() {
        val id = configure("Festivals (no images)", "Daily")
        assertFalse(settings.getJSONObject("$id").has("last_image"))
        // No image in the collection, so the placeholder stays, and the daily job is still queued.
        assertEquals(96, pictureWidth(id))
        assertEquals(TimeUnit.DAYS.toMillis(1), work(id).initialDelayMillis)
    }
}
