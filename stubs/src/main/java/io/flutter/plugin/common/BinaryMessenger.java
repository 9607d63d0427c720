/*
 * Stand-in for Flutter's binary messenger: channels register their handlers here under the
 * channel's name, and the host delivers method calls and listens to events through them.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
  /** Method-call handlers and stream handlers by channel name. */
  public final Map<String, Object> handlers = new ConcurrentHashMap<>();

  public void register(String channel, Object handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }
}
