// Stand-in for Flutter's StandardMessageCodec (part of the Flutter engine stand-in): the stand-in
// engine hands creation params over already decoded, as the plain Java objects this codec yields.
package io.flutter.plugin.common;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
