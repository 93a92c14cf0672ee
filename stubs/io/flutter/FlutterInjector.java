// Stand-in for the Flutter engine (io.flutter...), which no registry here serves: it runs no Dart.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Hands out the process's one FlutterLoader. */
public final class FlutterInjector {
    private static FlutterInjector instance;
    private final FlutterLoader flutterLoader = new FlutterLoader();

    public static synchronized FlutterInjector instance() {
        if (instance == null) instance = new FlutterInjector();
        return instance;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}
