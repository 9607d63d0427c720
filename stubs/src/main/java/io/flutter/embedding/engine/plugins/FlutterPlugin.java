/*
 * Stand-in for the Flutter embedding's plugin type: the engine attaches and detaches a plugin
 * through it, handing over a binding with the application context and the binary messenger.
 */
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {

  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /** The plugin binding: the application context and the messenger. */
  class FlutterPluginBinding {
    public final Context context;
    public final BinaryMessenger messenger;

    public FlutterPluginBinding(Context context, BinaryMessenger messenger) {
      this.context = context;
      this.messenger = messenger;
    }

    public Context getApplicationContext() {
      return context;
    }

    public BinaryMessenger getBinaryMessenger() {
      return messenger;
    }
  }
}
