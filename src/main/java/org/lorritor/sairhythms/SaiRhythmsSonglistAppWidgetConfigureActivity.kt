package org.lorritor.sairhythms

import app.alarms.SongListWidget

import databinding.SonglistConfigBinding

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter

import org.json.JSONObject

/**
 * The configuration screen for the [SongListWidget] AppWidget.
 */
class SaiRhythmsSonglistAppWidgetConfigureActivity : Activity() {
    private lateinit var binding: SonglistConfigBinding
    var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Returns one label per songlist, or the single placeholder "Primary Songlist" when none are
     * stored.
     */
    fun songlistNames(pref: SharedPreferences, sort: Boolean): Array<String> {
        val songlistString = pref.getString("songlist", "{}")
        val songlistObj = JSONObject(songlistString)
        var names = Array<String>(if (songlistObj.length() > 0) songlistObj.length() else 1) { "" }
        if (songlistObj.length() == 0) {
            names[0] = "Primary Songlist"
        } else {
            val listNames = Array<String>(songlistObj.length()){""}
            for (i in 0..<songlistObj.length()) {
                listNames[i] = songlistObj.names()[i].toString()
            }
            if(sort) listNames.sort()
            for (i in 0..<listNames.size) {
                val name = listNames[i]
                var cnt = 0
                val songlistJson = songlistObj.getJSONObject(name)
                // A smart songlist is counted by its "smart_songs" entries, which take precedence
                // over "contents".
                cnt = if (songlistJson.has("smart_songs"))
                    songlistJson.getJSONObject("smart_songs").length()
                else
                    if (songlistJson.has("contents")) songlistJson.getJSONObject("contents").length() else 0
                // Example: "Road" with 4 contents gives "Road (4 songs)". A smart list with 2
                // gives "Road - Smart Songlist (2 songs)". With no songs the label keeps a
                // trailing space.
                names[i] = name + " " + (if (songlistJson.has("smart_songs")) "- Smart Songlist " else "") + if (cnt > 0) "($cnt songs)" else ""
            }
        }
        return names
    }

    private val mOnClickListener = View.OnClickListener {
        val context = this@SaiRhythmsSonglistAppWidgetConfigureActivity

        // When the button is clicked, store the selection locally
        val pref = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
        // This root is the songlist collection, not the per-widget config.
        val widgetString = pref.getString("songlist", "{}")
        val root = JSONObject(widgetString)

        // Built fresh on every save, so the widget's previous settings are replaced, not merged.
        val obj = JSONObject("{}")
        val selected = binding.slConfigureSonglistsSpinner.selectedItem.toString()
        if (root.length() > 0) {
            // Unsorted, so a label's index lines up with root.names(). The spinner may be sorted,
            // because the match is by label text.
            val songlistLabels = songlistNames(pref, false)
            val songlistName = root.names().get(songlistLabels.indexOf(selected)) as String
            val songlistJson = root.getJSONObject(songlistName)
            // Stores the songlist's own "name" field; the full label goes to "songlist_full" for
            // reselection.
            obj.put("songlist", songlistJson.get("name"))
            obj.put("songlist_full", selected)
            obj.put("smart", songlistJson.has("smart_songs") )
            obj.put("num",if (songlistJson.has("smart_songs"))
                songlistJson.getJSONObject("smart_songs").length() else
                if (songlistJson.has("contents")) songlistJson.getJSONObject("contents").length() else 0)
        }
        else obj.put("songlist", selected).put("num",0).put("smart",false)
        // Widget settings are kept per widget id, apart from the songlists themselves
        val config = JSONObject(pref.getString("config.home.screen.songlists", "{}"))
        config.put(widgetId.toString(), obj)
        pref.edit().putString("config.home.screen.songlists", config.toString()).commit()

        // It is the responsibility of the configuration activity to update the app widget
        val appWidgetManager = AppWidgetManager.getInstance(context)
        SongListWidget.updateSongListWidget(context, appWidgetManager, widgetId)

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
        binding = SonglistConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.saveButton.setOnClickListener(mOnClickListener)
        binding.cancelButton.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // Initialize the widget's configuration selection
        val context = this
        val pref = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
        val widgetString = pref.getString("config.home.screen.songlists", "{}")
        val root = JSONObject(widgetString)
        val obj = if (root.has(widgetId.toString())) root.getJSONObject(widgetId.toString()) else JSONObject("{}")
        // The default matches the placeholder label used when no songlists exist.
        val selected = if (obj.has("songlist_full")) obj.getString("songlist_full") else "Primary Songlist"

        // populate songlist picker
        val songlistLabels = songlistNames(pref, true)
        val adapter = ArrayAdapter<String>(this, R.layout.spinner_item, songlistLabels)
        binding.slConfigureSonglistsSpinner.adapter = adapter
        binding.slConfigureSonglistsSpinner.setSelection(songlistLabels.indexOf(selected))
    }
}
