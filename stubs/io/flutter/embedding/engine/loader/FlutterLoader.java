// Stand-in for the Flutter engine (io.flutter...), which no registry here serves: it runs no Dart.
package io.flutter.embedding.engine.loader;

import android.content.Context;

/** Tracks whether the engine's start-up was begun; there are no native libraries to load. */
public class FlutterLoader {
    private boolean initialized;

    public boolean initialized() {
        return initialized;
    }

    public void startInitialization(Context applicationContext) {
        initialized = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!initialized)
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
