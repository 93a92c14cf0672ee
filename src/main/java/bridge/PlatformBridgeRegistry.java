package bridge;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The one registry of the engines that the app's platform channels are attached to, with the
 * application context. reset() drops it, so the next getInstance() starts empty.
 */
public final class PlatformBridgeRegistry {
    private static PlatformBridgeRegistry instance;
    private final List<FlutterEngine> engines = new ArrayList<>();
    private Context applicationContext;

    public static synchronized PlatformBridgeRegistry getInstance() {
        if (instance == null)
            instance = new PlatformBridgeRegistry();
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void attach(Context context, FlutterEngine engine) {
        applicationContext = context.getApplicationContext();
        if (!engines.contains(engine))
            engines.add(engine);
    }

    public synchronized List<FlutterEngine> getEngines() {
        return Collections.unmodifiableList(new ArrayList<>(engines));
    }
}
