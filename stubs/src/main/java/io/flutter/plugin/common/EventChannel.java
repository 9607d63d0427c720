/*
 * Stand-in for Flutter's event channel: setStreamHandler(handler) registers the stream handler with
 * the messenger under the channel's name, and setStreamHandler(null) removes it.
 */
package io.flutter.plugin.common;

public class EventChannel {
  public final BinaryMessenger messenger;
  public final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.register(name, handler);
  }

  /** Starts and stops the stream of events when the host listens or cancels. */
  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  /** Receives the stream's events. */
  public interface EventSink {
    void success(Object event);
  }
}
