// Stand-in for Flutter's FlutterActivity (the Flutter engine is not served by any registry here):
// it creates the stand-in engine, lets the app's GeneratedPluginRegistrant register its plugins, as
// the real host does by reflection, and shows the FlutterView.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            // A registrant that fails throws here, where Flutter's host only logs the error and
            // goes on without the plugins.
            throw new IllegalStateException("GeneratedPluginRegistrant failed", e);
        }
        setContentView(flutterEngine.getFlutterView());
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
