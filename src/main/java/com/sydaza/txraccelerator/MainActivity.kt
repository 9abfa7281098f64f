/*
 * Subclasses FlutterActivity without overrides, so all of its behavior comes from
 * FlutterActivity's defaults.
 */
package com.sydaza.txraccelerator

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
