// Stand-in for Flutter's PlatformViewRegistry (part of the Flutter engine stand-in).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
