// Stand-in for the Flutter engine (io.flutter...), which no registry here serves: it runs no Dart.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messenger between Java and the Dart side. It keeps the handler that Java sets on each
 * channel, lets the Dart side call it (callFromDart), and records, in order, what Java sends to
 * Dart (sentToDart).
 */
public class DartExecutor {
    private final FlutterEngine engine;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** Channel name and call of each invokeMethod from Java, oldest first. */
    public final List<Map.Entry<String, MethodCall>> sentToDart = new ArrayList<>();
    private DartEntrypoint entrypoint;

    public DartExecutor(FlutterEngine engine) {
        this.engine = engine;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        this.entrypoint = entrypoint;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    /** Runs the code registered for the callback's handle against this engine. */
    public void executeDartCallback(DartCallback dartCallback) {
        dartCallback.callbackInformation.run(engine);
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null)
            handlers.remove(channel);
        else
            handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call) {
        sentToDart.add(new AbstractMap.SimpleEntry<>(channel, call));
    }

    /** The Dart side calls a method on a channel; the reply holds what the Java handler answered. */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null)
            reply.notImplemented();
        else
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** A reply as Dart sees it; status stays null until Java answers, and a second answer throws. */
    public static final class Reply implements MethodChannel.Result {
        public String status;
        public Object value;
        public String errorCode;
        public String errorMessage;

        private void submit(String status) {
            if (this.status != null)
                throw new IllegalStateException("Reply already submitted");
            this.status = status;
        }

        public void success(Object result) {
            submit("success");
            value = result;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit("error");
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            value = errorDetails;
        }

        public void notImplemented() {
            submit("notImplemented");
        }
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackInformation;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle, FlutterCallbackInformation callbackInformation) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackInformation = callbackInformation;
        }
    }
}
