// Stand-in for the engine's plugin registry (part of the Flutter engine stand-in): add attaches a plugin.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
