/*
 * Lets the user pick an image collection and a refresh interval for one home-screen widget
 * instance, then saves the choice and asks the widget to redraw. onCreate reads the widget id from
 * the launching intent and loads any saved choice from the "config.home.screen.dvwidgets" JSON in
 * shared preferences. It then fills two spinners, taking the collection labels from
 * collectionNames over the "images" object of the Base64-encoded catalog file. The save listener
 * maps the chosen label back to a collection name, writes this widget's entry, calls
 * DivineVistaWidgets.updateWidget and returns the id with RESULT_OK. The result starts as
 * RESULT_CANCELED, so leaving by any other path cancels placement.
 */
package org.lorritor.sairhythms

import databinding.DivineVistasConfigBinding

import app.alarms.DivineVistaWidgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter

import java.io.File
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/**
 * The configuration screen for the [DivineVistaWidgets] AppWidget.
 */
class SaiRhythmsDivineVistasAppWidgetConfigureActivity : Activity() {
    private lateinit var binding: DivineVistasConfigBinding
    /**
     * Set in onCreate from the intent extras; the save listener uses it, as a string, as the key
     * of this widget's entry in the stored JSON.
     */
    var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Builds spinner labels: position 0 totals every collection and position i+1 describes the
     * i-th name of obj in names() order. For {"A":[x,y],"B":[]} the result is ["All (2 images)",
     * "A (2 images)", "B (no images)"]. Each value must be a JSONArray for the cast to succeed.
     */
    fun collectionNames(obj: JSONObject) : Array<String> {
        var vistaCollection = Array<String>(if (obj.length() > 0) obj.length() + 1 else 1) { "" }
        vistaCollection[0] = "All"
        var total = 0
        for (i in 0..<obj.length()) {
            val name = obj.names()[i] as String
            val cnt = (obj.get(name) as JSONArray).length()
            total += cnt
            // The save listener finds the chosen collection by matching these exact strings, so
            // both sides must be built by this method.
            vistaCollection[i + 1] = name + " " + if (cnt > 0) "($cnt images)" else "(no images)"
        }
        // Overwrites the placeholder set above once the total is known.
        vistaCollection[0] = "All ($total images)"
        return vistaCollection
    }

    private val mOnClickListener = View.OnClickListener {
        val context = this@SaiRhythmsDivineVistasAppWidgetConfigureActivity

        // When the button is clicked, store the selection locally
        val pref = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
        val widgetString = pref.getString("config.home.screen.dvwidgets", "{}")
        val root = JSONObject(widgetString)

        // A widget with no saved entry yet starts from an empty object.
        val obj = if (root.has(widgetId.toString())) root.getJSONObject(widgetId.toString()) else JSONObject("{}")
        val selected = binding.collectionSpinner.selectedItem.toString()
        val refresh = binding.refreshSpinner.selectedItem.toString()
        val catalogData =
            Base64.getDecoder().decode(File(context.filesDir.path + "/vistasCatalog.json").readText(Charsets.UTF_8).toByteArray()).toString(Charsets.UTF_8)
        val json = JSONObject(catalogData)
        val images = json.getJSONObject("images")
        val collectionLabels = collectionNames(images)
        // Labels are rebuilt from the current catalog and the selected text is looked up;
        // subtracting one skips the "All" entry. Choosing "B (no images)" at position 2 gives
        // index 1, so names()[1], "B". The "All" label gives -1 and an unmatched label gives -2,
        // and both are stored as "All".
        val collectionIndex = collectionLabels.indexOf(selected) - 1
        val selectedCollection = if (collectionIndex >= 0) images.names()?.get(collectionIndex).toString() else "All"
        val storedCollection = if (obj.has("collection")) obj.getString("collection") else "All"
        val storedRefresh = if (obj.has("refresh_interval")) obj.getString("refresh_interval") else "Hourly"
        // The stored last_image and last_updated are dropped only when the collection or interval
        // changed; saving the same choice keeps them.
        if (storedCollection != selectedCollection || storedRefresh != refresh) {
            obj.remove("last_image")
            obj.remove("last_updated")
            obj.put("collection", selectedCollection)
            obj.put("refresh_interval", refresh)
        }
        root.put(widgetId.toString(), obj)
        // commit writes synchronously, so the new entry is stored before updateWidget runs below.
        pref.edit().putString("config.home.screen.dvwidgets", root.toString()).commit()

        // It is the responsibility of the configuration activity to update the app widget
        val appWidgetManager = AppWidgetManager.getInstance(context)
        DivineVistaWidgets.updateWidget(context, appWidgetManager, widgetId)

        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        // Find the widget id from the intent.
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            widgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        binding = DivineVistasConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.saveButton.setOnClickListener(mOnClickListener)
        binding.cancelButton.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // Initialize collection picker
        val context = this
        val pref = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
        val widgetString = pref.getString("config.home.screen.dvwidgets", "{}")
        val root = JSONObject(widgetString)
        val obj = if (root.has(widgetId.toString())) root.getJSONObject(widgetId.toString()) else JSONObject("{}")
        val selected = if (obj.has("collection")) obj.getString("collection") else "All"
        val refresh = if (obj.has("refresh_interval")) obj.getString("refresh_interval") else "Hourly"

        val catalogData =
            Base64.getDecoder().decode(File(context.filesDir.path + "/vistasCatalog.json").readText(Charsets.UTF_8).toByteArray()).toString(Charsets.UTF_8)
        val json = JSONObject(catalogData)
        val images = json.getJSONObject("images")

        // populate vistas picker; entry 0 is "All", so collection positions are shifted by one
        val vistaCollection = collectionNames(images)
        val adapter = ArrayAdapter<String>(this, R.layout.spinner_item, vistaCollection)
        binding.collectionSpinner.adapter = adapter
        // The stored name is looked up among the catalog keys and shifted by one for the "All"
        // entry. "All", or a name no longer in the catalog, gives -1 + 1 = 0, which selects "All".
        binding.collectionSpinner.setSelection(images.keys().asSequence().indexOf(selected) + 1)

        // Initialize time picker
        val timeOptions = arrayOf("10 Minutes", "30 Minutes", "Hourly", "12 Hours","Daily")
        val refreshAdapter = ArrayAdapter<String>(this, R.layout.spinner_item, timeOptions)
        binding.refreshSpinner.adapter = refreshAdapter

        // With no saved interval this selects "Hourly" at position 2. These option strings are
        // what the save listener stores as refresh_interval.
        binding.refreshSpinner.setSelection(timeOptions.indexOf(refresh))
    }
}
