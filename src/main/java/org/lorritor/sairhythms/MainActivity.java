/*
 * Hosts the Flutter UI and attaches the native plugin to the engine, logging each lifecycle step.
 * configureFlutterEngine creates a new plugin instance bound to this activity's context. onDestroy
 * and onDetachedFromActivity both release the static audio notifier and reset the bridge registry,
 * so either path tears down that shared state. The other callbacks only log; the plain lifecycle
 * ones also pass through to the superclass.
 */
package org.lorritor.sairhythms;

import app.alarms.SaiRhythmsPlugin;

import io.flutter.embedding.android.FlutterActivity;

import bridge.PlatformBridgeRegistry;

import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public final class MainActivity extends FlutterActivity implements ActivityAware {
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        SaiRhythmsPlugin.logMessage("***configureFlutterEngine");
        // The superclass engine setup runs before the plugin is attached.
        super.configureFlutterEngine(flutterEngine);
        // A new plugin is created each time an engine is configured, and no reference to it is
        // kept here.
        SaiRhythmsPlugin plugin = new SaiRhythmsPlugin();
        Context ctx = this.getContext();
        plugin.attachToEngine(ctx, flutterEngine);
    }

    public void onAttachedToActivity(ActivityPluginBinding binding) {
        SaiRhythmsPlugin.logMessage("***onAttachedToActivity: CREATED NEW INSTANCE---------------");
    }

    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        SaiRhythmsPlugin.logMessage("***onReattachedToActivityForConfigChanges");
    }

    public void onDetachedFromActivityForConfigChanges() {
        SaiRhythmsPlugin.logMessage("***onDetachedFromActivityForConfigChanges");
    }

    public void onDetachedFromActivity() {
        SaiRhythmsPlugin.logMessage("***onDetachedFromActivity");
        // Same teardown as onDestroy, so the static notifier and registry are cleared whichever
        // callback comes first.
        SaiRhythmsPlugin.audioNotifier.release();
        PlatformBridgeRegistry.reset();
    }

    public void onStart() {
        SaiRhythmsPlugin.logMessage("******************IN ONSTART");
        super.onStart();
    }

    public void onPause() {
        SaiRhythmsPlugin.logMessage("******************IN ONPAUSE");
        super.onPause();
    }

    public void onResume() {
        SaiRhythmsPlugin.logMessage("******************IN ONRESUME");
        super.onResume();
    }

    public void onPostResume() {
        SaiRhythmsPlugin.logMessage("******************IN ONPOSTRESUME");
        super.onPostResume();
    }

    public void onDestroy() {
        SaiRhythmsPlugin.logMessage("******************IN ONDESTROY");
        // Shared static state is released before the superclass destroys the activity.
        SaiRhythmsPlugin.audioNotifier.release();
        PlatformBridgeRegistry.reset();
        super.onDestroy();
    }

    public void onStop() {
        SaiRhythmsPlugin.logMessage("******************IN ONSTOP");
        super.onStop();
    }

    /**
     * The new intent is only logged; without setIntent, getIntent keeps returning the intent that
     * launched the activity.
     */
    public void onNewIntent(Intent intent) {
        SaiRhythmsPlugin.logMessage("***onNewIntent");
        SaiRhythmsPlugin.logIntent(intent);
    }

}
