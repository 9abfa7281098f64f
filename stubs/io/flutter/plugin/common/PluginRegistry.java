// Stand-in for Flutter's v1 PluginRegistry (part of the Flutter engine stand-in); the engine is the Registrar.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();
    }
}
