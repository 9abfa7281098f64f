// Stand-in for Flutter's BinaryMessenger (part of the Flutter engine stand-in): channels set their
// handlers on it by name; messages pass as plain Java objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
