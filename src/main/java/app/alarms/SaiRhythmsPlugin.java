/*
 * Bridges Flutter method-channel calls to Android services: audio playback and microphone
 * recording, file sharing, key-value preferences, permission checks, Firebase Remote Config and
 * messaging token lookup, package and device details, and storage directory paths. attachToEngine
 * has to run first, because it sets the context, the static preferences and the static channel
 * whose handler, dispatchMethodCall, routes each call by method name to one handler. Most handlers
 * answer at once; the Firebase handlers answer later from task listeners. A
 * getClickedNotificationData call is parked in a static field until logIntent receives an intent
 * carrying data.
 */
package app.alarms;

import org.lorritor.sairhythms.MainActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lorritor.sairhythms.audio.AudioComponents;

import bridge.PlatformBridgeRegistry;
import legacy.LegacyDocumentsLocator;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Handles calls on the "org.lorritor.sairhythms/utils" channel. The channel, preferences,
 * notifier and pending notification result are static, so they are shared across instances and
 * replaced by the latest attachToEngine.
 */
public class SaiRhythmsPlugin {
    /**
     * Stays null when the engine is attached with a context that is not a MainActivity;
     * ensurePermission then reports every permission as granted, and getShortcutData answers an
     * empty string.
     */
    public MainActivity hostActivity;
    public Context context;
    /**
     * Rebuilt by every attachToEngine, so after a second attach only the newest channel's handler
     * is kept here.
     */
    public static MethodChannel channel;
    public static final AudioComponents audioNotifier = new AudioComponents();
    /**
     * Pending answer for getClickedNotificationData. It stays unanswered until logIntent sees an
     * intent with a data string. A later getClickedNotificationData call overwrites it.
     */
    public static MethodChannel.Result clickedNotificationResult;
    /**
     * Set in attachToEngine; every config handler reads it directly, so those calls rely on
     * attachToEngine having run. appendAppLog alone checks it for null.
     */
    public static SharedPreferences prefs;
    /**
     * Holds the single clip player; playAudio releases it before creating the next one.
     */
    public MediaPlayer player;

    //******************************** Audio recording ***************************
    public MediaRecorder recorder = null;
    /**
     * Empty and null together with recorder whenever no recording is running; stopRecording
     * restores this idle state.
     */
    public String recordFileName = "";
    public Date recordStartTime = null;

    /**
     * Dumps an incoming intent's action, data and extras to logcat, then answers any pending
     * clicked-notification request with the intent's data string.
     */
    public static void logIntent(final Intent intent) {
        try {
            SaiRhythmsPlugin.logMessage("!!!!!!!!!!!!!!!!!!!!!1");
            // Each extra key goes through logExtra, which logs the key and then its value.
            if (intent.getExtras() != null)
                intent.getExtras().keySet().forEach((String x) -> logExtra(intent, x));
            SaiRhythmsPlugin.logMessage(intent.toString());
            SaiRhythmsPlugin.logMessage(intent.getAction());
            if (intent.getDataString() != null)
                SaiRhythmsPlugin.logMessage(intent.getDataString());
            SaiRhythmsPlugin.logMessage(Arrays.toString(Objects.requireNonNull(intent.getExtras()).keySet().toArray()));
            SaiRhythmsPlugin.logMessage("!!!!!!!!!!!!!!!!!!!!!2");
        } catch (Exception x) {
            logMessage(x.getMessage());
            logMessage(x.toString());
        }
        // Delivery sits outside the try so it still happens when any logging step throws, for
        // example the requireNonNull below when the intent has no extras.
        // A result is answered once, so it is dropped after its answer.
        if (clickedNotificationResult != null && intent.getDataString() != null) {
            // The Dart side receives the raw data string of the intent, for example the URI
            // carried by a tapped notification.
            clickedNotificationResult.success(intent.getDataString());
            clickedNotificationResult = null;
        }

    }

    /**
     * Writes the message to logcat and prepends it to the "os.app.log" preference. The newest
     * entry comes first, and entries are separated by a blank line.
     */
    public static void appendAppLog(String message) {
        // Timestamps use a weekday, day, short month and 12-hour clock with AM or PM, always in US
        // English.
        @SuppressLint("SimpleDateFormat") DateFormat format = new SimpleDateFormat("EEE, d MMM, h:mm a", java.util.Locale.US);
        String line = format.format(new Date()) + ": " + message;
        SaiRhythmsPlugin.logMessage(line);
        try {
            if (prefs != null) {
                String prev = prefs.getString("os.app.log", "");
                // commit writes synchronously. Any failure here is swallowed, so logging can never
                // break its caller.
                prefs.edit().putString("os.app.log", line + "\n\n" + prev).commit();
            }
        } catch (Exception x) {
        }
    }

    /**
     * Copies src to dst in 1 KB chunks, creating or overwriting dst. try-with-resources closes
     * both streams even when a read or write throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = Files.newInputStream(src.toPath()); OutputStream out = Files.newOutputStream(dst.toPath())) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * The value is converted with toString. A null extra value makes requireNonNull throw, and
     * logIntent's catch absorbs that.
     */
    public static void logExtra(Intent intent, String s) {
        SaiRhythmsPlugin.logMessage(s);
        SaiRhythmsPlugin.logMessage(Objects.requireNonNull(intent.getExtras().get(s)).toString());
    }

    /**
     * Same as logMessage but takes any object, such as an exception, and logs its toString.
     */
    public static void logError(Object message) {
        if (message != null)
            Log.d("sairhythms", message.toString());
        else
            Log.d("sairhythms", "Message is null");
    }

    public static void logMessage(String message) {
        if (message != null)
            Log.d("sairhythms", message);
        else
            Log.d("sairhythms", "Message is null");
    }

    /**
     * Replaces any current clip with the file at the "file" argument and starts it at full volume
     * with the requested pitch and speed. A call without "file" just stops the current clip and
     * still succeeds.
     */
    public final void playAudio(final MethodCall call, final MethodChannel.Result result) {
        try {
            final String file = call.argument("file");
            // The channel delivers Dart ints and doubles boxed, so these casts assume the caller
            // sends the matching Dart types.
            int pitch = call.hasArgument("pitch") ? (int) call.argument("pitch") : 0;
            double speed = call.hasArgument("speed") ? (double) call.argument("speed") : 0;
            // A playing clip is stopped and its player released before the player is replaced, so
            // two clips never play together and no player is left holding its media resources.
            if (player != null && player.isPlaying())
                player.stop();
            if (player != null) {
                player.release();
                player = null;
            }
            if (file != null) {
                player = new MediaPlayer();
                player.setDataSource(file);
                player.setVolume(1, 1);
                player.prepare();
                // Worked values: pitch 12 gives 1.05946^12 ≈ 2.0, one octave up; pitch -12 gives ≈
                // 0.5; pitch 0 gives 1.0, unchanged.
                final PlaybackParams params = player.getPlaybackParams();
                // One semitone per pitch step
                params.setPitch((float) Math.pow(1.0594600439071655, 0F + pitch));
                params.setSpeed((float) speed);
                player.setPlaybackParams(params);
                player.start();
            }
            // Reached both after starting playback and when no file was given; any failure above
            // goes to the catch instead.
            result.success(true);
        } catch (Exception e) {
            SaiRhythmsPlugin.logError(e);
            e.printStackTrace();
            result.error("PLAY_AUDIO_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Handles the actions start, stop, status and hasPermissions for microphone recording. The
     * answer is a map with status, fileName and duration in milliseconds.
     */
    public final void recordAudio(MethodCall call, MethodChannel.Result result) {
        final String action = call.argument("action");
        HashMap<String, Object> map = new HashMap<>();
        map.put("status", recorder != null);
        map.put("fileName", recordFileName);
        // The map is filled before the action runs, so "stop" reports the name and length of the
        // recording it just ended. Example: started at 10:00:00.000 and asked at 10:00:05.250
        // gives 5250.
        map.put("duration", recordStartTime != null ? Calendar.getInstance().getTime().getTime() - recordStartTime.getTime() : 0);

        switch (action) {
            case "start": {
                // Ends any running recording first, so there is never more than one recorder.
                stopRecording();

                recordFileName = call.argument("file");
                recordStartTime = Calendar.getInstance().getTime();
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setOutputFile(recordFileName);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                try {
                    recorder.prepare();
                } catch (IOException e) {
                    SaiRhythmsPlugin.logError(e);
                    // The recorder was only prepared, not started, so stop() throws inside
                    // stopRecording; its catch still releases the recorder and resets the fields.
                    stopRecording();
                    result.error("RECORD_AUDIO_ERROR", e.getMessage(), null);
                    return;
                }
                recorder.start();
                map.put("fileName", recordFileName);
                map.put("status", true);
                result.success(map);
                break;
            }
            case "stop": {
                // Runs safely even when nothing is recording, because stopRecording checks
                // recorder for null.
                stopRecording();
                map.put("status", false);
                result.success(map);
                break;
            }
            case "status": {
                result.success(map);
                break;
            }
            case "hasPermissions": {
                // Asks for the microphone permission if it is missing. The boolean shows the state
                // before any prompt is answered.
                result.success(ensurePermission(Manifest.permission.RECORD_AUDIO, true));
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    /**
     * Fetches Firebase Remote Config, activates it, and answers with every key that starts with
     * the domain prefix, mapped to its string value.
     */
    public final void refreshRemoteConfig(MethodCall call, MethodChannel.Result result) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // fetch treats this as a minimum age in seconds: a cached fetch younger than this is
        // reused instead of contacting the server. It defaults to one hour.
        int seconds = call.hasArgument("expiration") ? (int) call.argument("expiration") : 3600;
        HashMap<String, Object> props = new HashMap<>();
        // The same map is later filled with the fetched values and returned. Only its emptiness at
        // this point matters for the defaults.
        config.setDefaultsAsync(props);
        config.fetch(seconds).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    try {
                        if (task.getException() != null) {
                            SaiRhythmsPlugin.appendAppLog("Error fetching config:");
                            SaiRhythmsPlugin.appendAppLog(task.getException().getMessage());
                            task.getException().printStackTrace();
                        }
                    } catch (Exception x) {
                        SaiRhythmsPlugin.appendAppLog(x.getMessage());
                        x.printStackTrace();
                    }

                }
                // Activation runs even after a failed fetch, so values fetched earlier but not yet
                // activated still get applied.
                config.activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            SaiRhythmsPlugin.logMessage("Config loaded & activated");
                        } else {
                            if (task.getException() != null) {
                                SaiRhythmsPlugin.logMessage("Error activating Config: " +
                                        task.getException().getMessage());
                                task.getException().printStackTrace();
                            }
                        }
                        // A missing or empty domain falls back to the "sai_rhythms" prefix.
                        String domain = call.argument("domain");
                        if (domain == null || domain.length() == 0) {
                            domain = "sai_rhythms";
                        }
                        Set<String> keys = config.getKeysByPrefix(domain);
                        for (String key : keys) {
                            props.put(key, config.getString(key));
                        }
                        // The answer is sent from the activation listener, so the Dart call
                        // completes only after both fetch and activate have finished.
                        result.success(props);
                    }
                });
            }
        });
    }

    public SaiRhythmsPlugin() {
    }

    /**
     * Must run before any channel call is handled. It sets the per-instance context and activity,
     * then the static preferences, notifier and channel shared by all instances.
     */
    public void attachToEngine(Context context, io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        this.context = context;
        if (context instanceof MainActivity) {
            this.hostActivity = (MainActivity) context;
        }
        // Preferences are set before the handler is registered, so the config handlers never see
        // them null once calls can arrive.
        SaiRhythmsPlugin.prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        audioNotifier.initialize(context);
        PlatformBridgeRegistry.getInstance().attach(context, flutterEngine);
        SaiRhythmsPlugin.channel = new MethodChannel(flutterEngine.getDartExecutor(), "org.lorritor.sairhythms/utils");
        SaiRhythmsPlugin.channel.setMethodCallHandler((call, result) -> dispatchMethodCall(call, result));
    }

    /**
     * Removing a name that is not stored is a no-op and still answers true. apply writes in the
     * background.
     */
    public final void removeAppConfig(MethodCall call, MethodChannel.Result result) {
        String name = call.argument("name");
        SaiRhythmsPlugin.logMessage("Deleting value: " + name);
        SaiRhythmsPlugin.prefs.edit().remove(name).apply();
        result.success(true);
    }

    /**
     * Reports whether a permission is held and, when request is true and it is missing, starts the
     * grant flow. The grant is asynchronous, so the returned value never reflects the user's
     * answer.
     */
    public final Boolean ensurePermission(String permission, Boolean request) {
        if (this.hostActivity == null)
            return true;

        // Exact-alarm access is not a runtime permission. Before Android 12 (API S) it counts as
        // granted; from then on AlarmManager.canScheduleExactAlarms decides. Every other
        // permission is checked through the package manager.
        boolean hasPermission = permission.equals(Manifest.permission.SCHEDULE_EXACT_ALARM) ?
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) : (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        // For exact alarms the system settings screen is opened; every other permission uses the
        // runtime dialog with request code 0.
        if (!hasPermission && request) {
            if (permission.equals(Manifest.permission.SCHEDULE_EXACT_ALARM)) {
                context.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
            } else {
                ActivityCompat.requestPermissions(this.hostActivity, new String[]{permission}, 0);
            }
        }
        return hasPermission;
    }

    public final void scheduleSignupNotification(MethodCall call, MethodChannel.Result result) {
        ensurePermission(Manifest.permission.POST_NOTIFICATIONS, true);
        // Scheduling goes ahead right away, without waiting for the notification permission prompt
        // started above.
        ReminderScheduler.handleAction(context, call, result);
    }

    /**
     * Stores the value as a string under the name, replacing any earlier value; apply writes in
     * the background.
     */
    public final void setAppConfig(MethodCall call, MethodChannel.Result result) {
        final String name = call.argument("name");
        final String value = call.argument("value");
        SaiRhythmsPlugin.prefs.edit().putString(name, value).apply();
        result.success(true);
    }

    /**
     * Opens the system share chooser for text, a subject and optionally one file, and answers true
     * once the chooser has been started.
     */
    public final void share(MethodCall call, MethodChannel.Result result) {
        try {
            final String filePath = call.argument("filePath");
            final String subject = call.argument("subject");
            final String text = call.argument("text");
            final String mimeType = call.argument("mimeType");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            if (text != null)
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            if (subject != null)
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TITLE, "Sharing from Sai Rhythms");
            // A null title means the chooser shows the system's default heading.
            Intent chooser = Intent.createChooser(shareIntent, null);
            if (filePath != null) {
//                Check the file's directory
                File file = new File(filePath);
                // Emptying the share folder before each file share keeps at most one copied file
                // there.
                clearShareCache();
                // Files outside external storage, such as app-private files, are copied into the
                // share folder under the external cache before a content URI is built for them.
                if (!isInExternalStorage(file))
                    file = copyToShareCache(file);
                // The authority passed is the package name, so it must match the FileProvider
                // authority the app declares.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                if (mimeType != null)
                    shareIntent.setType(mimeType);
                else
                    shareIntent.setType("*/*");
//                Need to extend permission to all the candidates
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Read access to the URI is granted to the package of each activity that resolves
                // the chooser intent.
                List<ResolveInfo> resInfoList =
                        context.getPackageManager()
                                .queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

            } else {
                // Text-only shares use plain text as the type.
                shareIntent.setType("text/plain");
            }
            // Any exception, including a file that cannot be copied or mapped to a URI, is
            // answered as SR_SHARE_ERROR.
            context.startActivity(chooser);
            result.success(true);
        } catch (Exception e) {
            result.error("SR_SHARE_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Passes the action and its argument map to the audio notifier, wrapped as a one-element JSON
     * array.
     */
    public final void showAudioNotification(MethodCall call, MethodChannel.Result result) {
        String action = call.argument("action");
        final HashMap<String, Object> map = call.argument("args");
        // The argument map becomes one JSON object. Example: {"title":"x"} is passed on as
        // [{"title":"x"}].
        JSONObject json = new JSONObject(map);

        ensurePermission(Manifest.permission.POST_NOTIFICATIONS, true);
        try {
            // The notifier receives the result and is responsible for answering it; only
            // exceptions thrown here are answered as AUDIO_NOTIFICATION_ERROR.
            audioNotifier.execute(action, new JSONArray("[" + json + "]"), result);
        } catch (Exception e) {
            e.printStackTrace();
            result.error("AUDIO_NOTIFICATION_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Stops and frees the recorder, if any, and returns the fields to their idle state. Calling it
     * when nothing is recording only resets the fields.
     */
    public final void stopRecording() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.reset();   // You can reuse the object by going back to setAudioSource() step
                recorder.release(); // Now the object cannot be reused
            }
        } catch (Exception x) {
            SaiRhythmsPlugin.logError(x);
            // stop() throws when nothing was recorded; the recorder and microphone are freed all the same.
            recorder.release();
        }
        // These resets run even after a failure, so the status action then reports false, an empty
        // name and duration 0.
        recorder = null;
        recordStartTime = null;
        recordFileName = "";
    }

    public final void checkPermission(MethodCall call, MethodChannel.Result result) {
        // "request" defaults to false, so a plain check never prompts the user. A missing
        // "permission" argument throws on toString.
        result.success(ensurePermission(call.argument("permission").toString(), (call.argument("request") != null) ? (boolean) call.argument("request") : false));
    }

    /**
     * Removes every stored key, including the "os.app.log" history, in one editor. commit writes
     * synchronously, and its boolean success is what gets returned.
     */
    public final void clearAllAppConfig(MethodCall call, MethodChannel.Result result) {
        Set<String> configs = prefs.getAll().keySet();
        SharedPreferences.Editor prefEditor = prefs.edit();
        for (String config : configs) {
            SaiRhythmsPlugin.logMessage("Deleting value: " + config);
            prefEditor.remove(config);
        }
        result.success(prefEditor.commit());
    }

    /**
     * Answers true without touching any storage.
     */
    public final void clearAllOldAppConfig(MethodCall call, MethodChannel.Result result) {
        result.success(true);
    }

    /**
     * Deletes each file directly inside the share folder, then the folder itself. A folder that
     * does not exist is left alone.
     */
    public final void clearShareCache() {
        final File cacheFolder = getShareDirectory();
        if (cacheFolder.exists()) {
            final File[] files = cacheFolder.listFiles();
            for (final File file : files)
                file.delete();
            cacheFolder.delete();
        }
    }


    /**
     * Copies the file into the share folder under its own name, creating the folder first if
     * needed. Because clearShareCache runs before it, a copy with the same name cannot already be
     * there.
     */
    @NonNull
    public final File copyToShareCache(File file) throws IOException {
        final File cacheFolder = getShareDirectory();
        if (!cacheFolder.exists())
            cacheFolder.mkdirs();

        final File destFile = new File(cacheFolder, file.getName());

        copyFile(file, destFile);

        return destFile;
    }

    /**
     * Canonical paths resolve symbolic links and ".." segments before the prefix test; any
     * IOException counts as outside, which makes share copy the file.
     */
    public final boolean isInExternalStorage(File file) {
        try {
            // Example: /storage/emulated/0/Music/a.mp3 under /storage/emulated/0 is true; a file
            // under the app's files directory is false.
            final String path = file.getCanonicalPath();
            final File extStorage = Environment.getExternalStorageDirectory();
            return extStorage != null && path.startsWith(extStorage.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Answers every stored preference, whatever its type, keyed by name.
     */
    public final void getAllAppConfig(MethodCall call, MethodChannel.Result result) {
        result.success(SaiRhythmsPlugin.prefs.getAll());
    }

    /**
     * Always answers an empty map without reading any storage.
     */
    public final void getAllOldAppConfig(MethodCall call, MethodChannel.Result result) {
        result.success(Collections.emptyMap());
    }

    /**
     * Answers null when the name is missing or not stored.
     */
    public final void getAppConfig(MethodCall call, MethodChannel.Result result) {
        String name = call.argument("name");
        result.success(SaiRhythmsPlugin.prefs.getString(name, null));
    }

    /**
     * Answers the app-private files directory as an absolute path.
     */
    public final void getApplicationDocumentsDirectory(MethodCall call, MethodChannel.Result result) {
        result.success(context.getFilesDir().getAbsolutePath());
    }

    /**
     * The share folder is named "share" under the external cache directory; share, clearShareCache
     * and copyToShareCache all work through this path.
     */
    @NonNull
    public final File getShareDirectory() {
        return new File(context.getExternalCacheDir(), "share");
    }

    /**
     * Answers a two-element list built by splitting the messaging token at ':' characters.
     */
    public final void getFirebaseToken(MethodCall call, MethodChannel.Result result) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // Both slots start empty, so a failed token fetch answers ["", ""].
                ArrayList<String> list = new ArrayList<>();
                list.add("");
                list.add("");
                if (!task.isSuccessful()) {
                    SaiRhythmsPlugin.appendAppLog("Fetching FCM registration token failed: " + task.getException());
                    SaiRhythmsPlugin.logMessage("Fetching FCM registration token failed");
                    SaiRhythmsPlugin.logError(task.getException());
                } else {
                    String str = task.getResult();
                    try {
                        // "ab:cd" gives ["ab", "cd"]; "a:b:c" keeps only ["a", "b"]; a token
                        // without ':' fills slot 0, then reading array[1] throws and slot 1 stays
                        // "".
                        String[] array = str.split(":");
                        list.set(0, array[0]);
                        list.set(1, array[1]);
                    } catch (Exception x) {
                        SaiRhythmsPlugin.appendAppLog("Exception while fetching Firebase Token: " + x.getMessage());
                    }
                }
                // Success is answered in every case, so the Dart side has to test the list for
                // empty strings.
                result.success(list);
            }
        });
    }

    /**
     * Delegates to LegacyDocumentsLocator with the application context and answers its result
     * unchanged.
     */
    public final void getOldApplicationDocumentsDirectory(MethodCall call, MethodChannel.Result result) {
        result.success(LegacyDocumentsLocator.getDocumentsDirectory(context.getApplicationContext()));
    }

    @SuppressLint("SimpleDateFormat")
    public final void getPackageInfo(MethodCall call, MethodChannel.Result result) {
        try {
            PackageManager pckgManager = context.getPackageManager();
            PackageInfo pckgInfo = pckgManager.getPackageInfo(context.getPackageName(), 0);
            HashMap<String, String> map = new HashMap<>();
            map.put("appName", pckgInfo.applicationInfo.loadLabel(pckgManager).toString());
            map.put("packageName", context.getPackageName());
            map.put("version", pckgInfo.versionName);
            // getLongVersionCode exists from Android 9 (API P); older devices use the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                map.put("buildNumber", String.valueOf(pckgInfo.getLongVersionCode()));
            } else {
                map.put("buildNumber", String.valueOf(pckgInfo.versionCode));
            }
            // The first-install time is formatted in the device's time zone as month-day-year with
            // 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", java.util.Locale.US);
            String stamp = sdf.format(pckgInfo.firstInstallTime);
            SaiRhythmsPlugin.logMessage(stamp);
            map.put("instDate", stamp);
            String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
            map.put("name", deviceName);
            map.put("systemName", Build.DEVICE);
            map.put("systemVersion", Build.VERSION.SDK_INT + " - " + Build.VERSION.INCREMENTAL);
            map.put("model", deviceName);
            map.put("localizedModel", deviceName);
            // The "uid" is the device's ANDROID_ID secure setting.
            map.put("uid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            result.success(map);
        } catch (PackageManager.NameNotFoundException e) {
            result.error("Name not found", e.getMessage(), null);
        }
    }

    /**
     * Reads the currently activated value, so it only reflects the server once refreshRemoteConfig
     * has activated a fetch. An unknown name gives the library's empty-string default.
     */
    public final void getRemoteConfig(MethodCall call, MethodChannel.Result result) {
        final String name = call.argument("name");
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        result.success(config.getString(name));
    }

    /**
     * Answers the data string of the intent that launched the activity, or "" when there is no
     * activity or no data.
     */
    public final void getShortcutData(MethodCall call, MethodChannel.Result result) {
        String shortcutData = "";
        if (hostActivity != null) {
            shortcutData = hostActivity.getIntent().getDataString();
            if (shortcutData == null)
                shortcutData = "";
            SaiRhythmsPlugin.logMessage("*********Shortcut value: " + shortcutData);
            SaiRhythmsPlugin.logMessage("Shortcut Action: " + hostActivity.getIntent().getAction());
        }
        result.success(shortcutData);
    }

    /**
     * Answers the root of primary external storage as an absolute path.
     */
    public final void getStorageDirectory(MethodCall call, MethodChannel.Result result) {
        result.success(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Answers the app-private cache directory path.
     */
    public final void getTemporaryDirectory(MethodCall call, MethodChannel.Result result) {
        result.success(context.getCacheDir().getPath());
    }

    /**
     * Routes each channel call by method name to its handler. Unknown names are logged and
     * answered as not implemented.
     */
    public final void dispatchMethodCall(final MethodCall call, final MethodChannel.Result result) {
        switch (call.method) {
            case "playAudio":
                playAudio(call, result);
                break;
            case "getOldApplicationDocumentsDirectory":
                getOldApplicationDocumentsDirectory(call, result);
                break;
            case "setAppConfig":
                setAppConfig(call, result);
                break;
            case "getShortcutData":
                getShortcutData(call, result);
                break;
            case "scheduleSignupNotification":
                scheduleSignupNotification(call, result);
                break;
            case "removeAppConfig":
                removeAppConfig(call, result);
                break;
            case "getAllAppConfig":
                getAllAppConfig(call, result);
                break;
            case "clearAllOldAppConfig":
                clearAllOldAppConfig(call, result);
                break;
            case "share":
                share(call, result);
                break;
            case "getPackageInfo":
                getPackageInfo(call, result);
                break;
            case "clearAllAppConfig":
                clearAllAppConfig(call, result);
                break;
            case "checkPermission":
                checkPermission(call, result);
                break;
            case "getAllOldAppConfig":
                getAllOldAppConfig(call, result);
                break;
            case "getFirebaseToken":
                getFirebaseToken(call, result);
                break;
            case "getClickedNotificationData":
                // The result is not answered here; it is stored for logIntent to answer later,
                // replacing any request stored earlier.
                SaiRhythmsPlugin.clickedNotificationResult = result;
                break;
            case "showAudioNotification":
                showAudioNotification(call, result);
                break;
            case "getAppConfig":
                getAppConfig(call, result);
                break;
            case "getRemoteConfig":
                getRemoteConfig(call, result);
                break;
            case "getApplicationDocumentsDirectory":
                getApplicationDocumentsDirectory(call, result);
                break;
            case "getStorageDirectory":
                getStorageDirectory(call, result);
                break;
            case "recordAudio":
                recordAudio(call, result);
                break;
            case "getTemporaryDirectory":
                getTemporaryDirectory(call, result);
                break;
            case "refreshRemoteConfig":
                refreshRemoteConfig(call, result);
                break;
            default:
                SaiRhythmsPlugin.logMessage("METHOD NOT IMPLEMENTED: " + call.method);
                result.notImplemented();
                break;
        }


    }

}
