/*
 * Stand-in for Flutter's method channel: setMethodCallHandler(handler) registers the handler with
 * the messenger under the channel's name, and setMethodCallHandler(null) removes it.
 */
package io.flutter.plugin.common;

public class MethodChannel {
  public final BinaryMessenger messenger;
  public final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.register(name, handler);
  }

  /** Handles the calls that arrive on a channel. */
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /** The reply to one method call. */
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
