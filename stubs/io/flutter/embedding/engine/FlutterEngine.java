// Stand-in for the Flutter engine and its Dart side (no registry here serves it). It is the
// plugins' messenger and platform-view registry, and plays the host: invokeMethod delivers a call
// to the handler of a method channel and hands back a future of what the handler passes to
// success, done once the handler answers, which it may do later from the main thread; listen
// subscribes a sink to an event channel, createView makes a platform view inside the FlutterView.
// Arguments pass as the plain Java objects Flutter's standard codec would hand over.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine implements BinaryMessenger, PlatformViewRegistry,
        io.flutter.plugin.common.PluginRegistry.Registrar {
    /** What invokeMethod answers when no handler took the call (Dart's MissingPluginException). */
    public static final Object NOT_IMPLEMENTED = new Object();

    private final Context context;
    private final FlutterView flutterView;
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();

    public FlutterEngine(Context context) {
        this.context = context;
        this.flutterView = new FlutterView(context);
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }

    public PluginRegistry getPlugins() {
        // Each add attaches the plugin anew and keeps nothing, so a plugin added twice is attached
        // twice and is never detached, unlike Flutter's registry, which skips a plugin it already
        // holds.
        return plugin -> plugin.onAttachedToEngine(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this, this));
    }

    @Override
    public BinaryMessenger messenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /** A registry of view types: the first factory for a type stays, a second one is refused. */
    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return viewFactories.putIfAbsent(viewTypeId, factory) == null;
    }

    public CompletableFuture<Object> invokeMethod(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) return CompletableFuture.completedFuture(NOT_IMPLEMENTED);
        CompletableFuture<Object> reply = new CompletableFuture<>();
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.complete(result);
            }

            @Override
            public void notImplemented() {
                reply.complete(NOT_IMPLEMENTED);
            }
        });
        return reply;
    }

    public void listen(String channel, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) throw new IllegalStateException("No stream handler on " + channel);
        // The listen arguments are always null here, where Flutter hands the stream handler what
        // the Dart side sent.
        handler.onListen(null, sink);
    }

    public PlatformView createView(String viewType, int id, Object creationParams) {
        PlatformViewFactory factory = viewFactories.get(viewType);
        if (factory == null) throw new IllegalArgumentException("Unknown view type " + viewType);
        PlatformView view = factory.create(context, id, creationParams);
        flutterView.addView(view.getView());
        return view;
    }
}
