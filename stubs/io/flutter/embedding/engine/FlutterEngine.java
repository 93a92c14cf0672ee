// Stand-in for the Flutter engine (io.flutter...), which no registry here serves: it runs no Dart.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

/** One engine: its DartExecutor holds the channels that Java and the Dart side share. */
public class FlutterEngine {
    private final DartExecutor dartExecutor;

    public FlutterEngine(Context context) {
        dartExecutor = new DartExecutor(this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Ends the engine. This one runs no Dart and holds no threads, so there is nothing to free. */
    public void destroy() {
    }
}
