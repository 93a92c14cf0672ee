/*
 * Background job that redraws one Divine Vista home-screen widget, chosen by the "wid" input
 * value. The redraw is posted to the main thread, and the job reports success straight away
 * without waiting for it. If posting throws, the exception text is saved under "task_error" in the
 * stored widget JSON, and another refresh is scheduled for the same widget.
 */
package org.lorritor.sairhythms;

import app.alarms.DivineVistaWidgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public final class SaiRhythmsDivineVistasRefreshWorker extends Worker {

    public SaiRhythmsDivineVistasRefreshWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    public ListenableWorker.Result doWork() {
        try {
            // Falls back to -1 when the input has no "wid"; that value is still passed on
            // unchanged.
            final int widgetId = getInputData().getInt("wid", -1);
            try {
                final SaiRhythmsDivineVistasRefreshWorker worker = this;
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    public final void run() {
                        refreshWidget(worker, widgetId);
                    }
                });
            } catch (Exception exception) {
                String prefName = "MainActivity";
                String key = "config.home.screen.dvwidgets";
                SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
                String jsonString = prefs.getString(key, "{}");
                // Malformed stored JSON throws JSONException here, which escapes to the outer
                // catch and fails the work.
                JSONObject widgets = new JSONObject(jsonString);
                // "task_error" sits in the same map whose other keys are widget ids.
                widgets.put("task_error", exception.toString());
                prefs.edit().putString(key, widgets.toString()).apply();
                exception.printStackTrace();
                Context context = this.getApplicationContext();
                // Schedules a fresh refresh for the same id so that a failed post gets another
                // attempt.
                DivineVistaWidgets.scheduleRefresh(context, widgetId);
            }
            // Indicate whether the work finished successfully with the Result

            return ListenableWorker.Result.success();
        } catch (Throwable thrown) {
            // Rethrown undeclared, so WorkManager sees the work throw.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Called on the main thread, and uses the application context for both the manager and the
     * update.
     */
    public static final void refreshWidget(SaiRhythmsDivineVistasRefreshWorker worker, int widgetId) {
        Context context = worker.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(worker.getApplicationContext());
        DivineVistaWidgets.updateWidget(context, appWidgetManager, widgetId);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
