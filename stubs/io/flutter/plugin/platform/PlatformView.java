// Stand-in for Flutter's PlatformView (part of the Flutter engine stand-in).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
