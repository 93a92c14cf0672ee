// Stand-in for the Flutter engine (io.flutter...), which no registry here serves: it runs no Dart.
package io.flutter.view;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A Dart callback found by its handle. Since no Dart runs, the Dart side registers, under a
 * handle, the code that stands for the callback; it runs against the engine that executes it.
 */
public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> callbacks = new HashMap<>();
    public final String callbackName;
    private final Consumer<FlutterEngine> code;

    private FlutterCallbackInformation(String callbackName, Consumer<FlutterEngine> code) {
        this.callbackName = callbackName;
        this.code = code;
    }

    public static synchronized void register(long handle, String callbackName, Consumer<FlutterEngine> code) {
        callbacks.put(handle, new FlutterCallbackInformation(callbackName, code));
    }

    /** Null for a handle that nothing registered. */
    public static synchronized FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return callbacks.get(handle);
    }

    public void run(FlutterEngine engine) {
        code.accept(engine);
    }
}
