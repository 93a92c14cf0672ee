/*
 * Setup screen shown for a shortcut widget. It reads the widget id from the launching intent,
 * preselects the screen stored for that id, and lets the user pick another from a spinner. On save
 * it writes the choice into the JSON map at "config.home.screen.shortcuts", redraws the widget and
 * returns the id with RESULT_OK. The result is preset to RESULT_CANCELED in onCreate, so leaving
 * any other way cancels. The save listener reads binding and appWidgetId, so it only works once
 * onCreate has set both.
 */
package org.lorritor.sairhythms;

import app.alarms.ShortcutWidget;

import databinding.ShortcutConfigureBinding;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.json.JSONObject;

public final class SaiRhythmsShortcutAppWidgetConfigureActivity extends Activity {
    /**
     * Stays null until onCreate inflates the layout, and is never set when onCreate returns early.
     */
    public ShortcutConfigureBinding binding;
    /**
     * onCreate closes the activity while no widget id is given.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    // Stores the chosen screen for this widget, refreshes it and closes with RESULT_OK.
    public View.OnClickListener clickListener = (view) -> {
        try {
            String prefName = "MainActivity";
            String key = "config.home.screen.shortcuts";
            SharedPreferences prefs = this.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            String jsonString = prefs.getString(key, "{}");
            // Malformed stored JSON throws JSONException, which the catch rethrows undeclared.
            JSONObject shortcuts = new JSONObject(jsonString);
            Spinner spinner = binding.scConfigureScreensSpinner;
            // Replaces the whole entry, dropping any other fields: id 17 with "Prayers" chosen
            // stores "17":{"screen":"Prayers"}.
            shortcuts.put(String.valueOf(appWidgetId), new JSONObject("{}").put("screen", spinner.getSelectedItem().toString()));
            // commit finishes the write before the widget is redrawn on the next line.
            prefs.edit().putString(key, shortcuts.toString()).commit();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            // Redrawn here because the configure step runs without the provider's own update
            // redrawing this widget with the new choice.
            ShortcutWidget.updateShortcutWidget(this, appWidgetManager, appWidgetId);
            Intent resultValue = new Intent();
            // The host needs the widget id in the result to keep the widget.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // RESULT_OK with the id overrides the RESULT_CANCELED set in onCreate.
            this.setResult(RESULT_OK, resultValue);
            this.finish();
        } catch (Throwable err) {
            throw sneakyThrow(err);
        }
    };

    /**
     * Static helper that the cancel button's lambda calls with this activity.
     */
    public static final void onCancelClick(SaiRhythmsShortcutAppWidgetConfigureActivity activity, View view) {
        // Cancelled, so the host drops the widget being placed.
        activity.setResult(RESULT_CANCELED);
        activity.finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Set first, so finishing early, pressing back or cancelling all leave the result as
            // cancelled.
            this.setResult(RESULT_CANCELED);
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                // Falls back to INVALID_APPWIDGET_ID when the extra is absent.
                this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // Without a real id, the activity closes before inflating anything, so binding stays
            // null.
            if (this.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.finish();
                return;
            }

            this.binding = ShortcutConfigureBinding.inflate(this.getLayoutInflater());

            this.setContentView(this.binding.getRoot());

            this.binding.scConfigureSaveButton.setOnClickListener(this.clickListener);

            this.binding.scConfigureCancelButton.setOnClickListener((view) -> {
                onCancelClick(this, view);
            });
            // The display names themselves are what gets stored, so a renamed entry no longer
            // matches existing saved choices.
            String[] names = new String[]{"Sai Rhythms", "Prayers", "Sai Inspires", "Bhajans Stream", "Discourse Stream", "Sai Gayathri Stream", "Vedam Stream", "Sai Streams", "Songs Search", "Songlist", "Discourse Search", "Discourses Index", "Divine Vista"};
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, names);
            String prefName = "MainActivity";
            String key = "config.home.screen.shortcuts";
            SharedPreferences prefs = this.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            String jsonString = prefs.getString(key, "{}");
            JSONObject shortcuts = new JSONObject(jsonString);
            JSONObject shortcut;
            // Stored entries are keyed by the decimal string of the widget id.
            if (shortcuts.has(String.valueOf(this.appWidgetId))) {
                shortcut = shortcuts.getJSONObject(String.valueOf(this.appWidgetId));
            } else {
                shortcut = new JSONObject("{}");
            }

            // An entry with no screen field falls back to "Sai Rhythms", the first name, at index
            // 0.
            String screen = shortcut.has("screen") ? shortcut.getString("screen") : "Sai Rhythms";

            Spinner spinner = this.binding.scConfigureScreensSpinner;
            spinner.setAdapter(adapter);
            // indexOf gives the position of the stored name (for example "Prayers" gives 1), or -1
            // when the name is not in the array.
            spinner.setSelection(kotlin.collections.ArraysKt.indexOf(names, screen));

        } catch (Throwable err) {
            // JSONException and any other failure during setup are rethrown undeclared.
            throw sneakyThrow(err);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
