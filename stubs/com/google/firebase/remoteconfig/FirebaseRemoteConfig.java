// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): Google's servers are out
// of reach here and no registry serves the client. Its "server" is a local JSON object file named by
// the system property sairhythms.remoteconfig.file.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public class FirebaseRemoteConfig {
    public static final String SERVER_FILE_PROPERTY = "sairhythms.remoteconfig.file";
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long lastFetchMillis = -1;

    public static synchronized FirebaseRemoteConfig getInstance() {
        // Real Firebase throws here when no default FirebaseApp has been initialized, while this
        // stub needs no app set up.
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet())
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        return Tasks.forResult(null);
    }

    /** Reads the server file, unless the last fetch is younger than the given seconds. */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = System.currentTimeMillis();
        if (lastFetchMillis >= 0 && now - lastFetchMillis < minimumFetchIntervalInSeconds * 1000)
            return Tasks.forResult(null);
        try {
            String path = System.getProperty(SERVER_FILE_PROPERTY);
            if (path == null)
                throw new IllegalStateException("No remote config server: " + SERVER_FILE_PROPERTY + " is not set");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, String.valueOf(json.get(key)));
            }
            fetched = values;
            lastFetchMillis = now;
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Makes the fetched values the active ones; true when that changed them. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null)
            return Tasks.forResult(false);
        // Real Firebase reports true whenever a newer fetch is activated, even one holding the
        // same values, while this stub reports true only when the values differ from the active
        // ones.
        boolean changed = !fetched.equals(active);
        active = fetched;
        fetched = null;
        return Tasks.forResult(changed);
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : active.keySet())
            if (key.startsWith(prefix)) keys.add(key);
        for (String key : defaults.keySet())
            if (key.startsWith(prefix)) keys.add(key);
        return keys;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) return active.get(key);
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
