/*
 * Adds the app's two plugins to a Flutter engine, each in its own try, so a failing constructor or
 * add in one does not stop the other.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine, as Flutter's build generates it for every app.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            // A failure is only logged, and the engine runs on without this plugin's channels.
            flutterEngine.getPlugins().add(new com.fenrirex.txr.txrappplus.TxrAppPlusPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin txr_app_plus, com.fenrirex.txr.txrappplus.TxrAppPlusPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.fenrirex.txr.txrappplus.supertagcloud.SuperTagCloudPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin supertagcloud, com.fenrirex.txr.txrappplus.supertagcloud.SuperTagCloudPlugin", e);
        }
    }
}
