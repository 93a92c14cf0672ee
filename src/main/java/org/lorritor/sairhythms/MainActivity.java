package org.lorritor.sairhythms;

import app.alarms.SaiRhythmsPlugin;

import U4.g_2;

import bridge.PlatformBridgeRegistry;

import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public final class MainActivity extends g_2 implements ActivityAware {
    /**
     * super runs first. Then a new SaiRhythmsPlugin is attached to this engine each time this
     * runs.
     */
    public void s(FlutterEngine flutterEngine) {
        SaiRhythmsPlugin.logDebug("***configureFlutterEngine");
        super.s(flutterEngine);
        SaiRhythmsPlugin plugin = new SaiRhythmsPlugin();
        Context ctx = this.getContext();
        plugin.attachToEngine(ctx, flutterEngine);
    }

    /**
     * The activity callbacks only log, except onDetachedFromActivity.
     */
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        SaiRhythmsPlugin.logDebug("***onAttachedToActivity: CREATED NEW INSTANCE---------------");
    }

    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        SaiRhythmsPlugin.logDebug("***onReattachedToActivityForConfigChanges");
    }

    public void onDetachedFromActivityForConfigChanges() {
        SaiRhythmsPlugin.logDebug("***onDetachedFromActivityForConfigChanges");
    }

    /**
     * onDestroy repeats this release and reset, so both can run twice in one teardown.
     */
    public void onDetachedFromActivity() {
        SaiRhythmsPlugin.logDebug("***onDetachedFromActivity");
        SaiRhythmsPlugin.audioNotifier.release();
        PlatformBridgeRegistry.reset();
    }

    public void onStart() {
        SaiRhythmsPlugin.logDebug("******************IN ONSTART");
        super.onStart();
    }

    public void onPause() {
        SaiRhythmsPlugin.logDebug("******************IN ONPAUSE");
        super.onPause();
    }

    public void onResume() {
        SaiRhythmsPlugin.logDebug("******************IN ONRESUME");
        super.onResume();
    }

    public void onPostResume() {
        SaiRhythmsPlugin.logDebug("******************IN ONPOSTRESUME");
        super.onPostResume();
    }

    /**
     * Shared resources are released before super.onDestroy, while the activity is still valid.
     */
    public void onDestroy() {
        SaiRhythmsPlugin.logDebug("******************IN ONDESTROY");
        SaiRhythmsPlugin.audioNotifier.release();
        PlatformBridgeRegistry.reset();
        super.onDestroy();
    }

    public void onStop() {
        SaiRhythmsPlugin.logDebug("******************IN ONSTOP");
        super.onStop();
    }

    /**
     * This only logs. setIntent is not called, so getIntent() keeps returning the launching
     * intent.
     */
    public void onNewIntent(Intent intent) {
        SaiRhythmsPlugin.logDebug("***onNewIntent");
        SaiRhythmsPlugin.logIntent(intent);
    }

}
