/*
 * Stand-in for Flutter's binary messenger: channels register their handlers here under the
 * channel's name, and the host delivers method calls and listens to events through them.
 */
package P4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class f_2 {
  /** Method-call handlers (j_2.c_2) and stream handlers (c_2.d_2) by channel name. */
  public final Map<String, Object> handlers = new ConcurrentHashMap<>();

  public void register(String channel, Object handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }
}
