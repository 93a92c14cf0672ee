// Stand-in for the Flutter engine (io.flutter...), which no registry here serves: it runs no Dart.
package io.flutter.embedding.engine.plugins.activity;

/** What an ActivityAware plugin is handed; nothing here reads from it. */
public interface ActivityPluginBinding {
}
