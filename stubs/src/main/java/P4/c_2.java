/*
 * Stand-in for Flutter's event channel: d(handler) registers the stream handler with the messenger
 * under the channel's name, and d(null) removes it.
 */
package P4;

public class c_2 {
  public final f_2 messenger;
  public final String name;

  public c_2(f_2 messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void d(d_2 handler) {
    messenger.register(name, handler);
  }

  /** Starts and stops the stream of events when the host listens or cancels. */
  public interface d_2 {
    void onListen(Object arguments, b_2 sink);

    void onCancel(Object arguments);
  }

  /** Receives the stream's events. */
  public interface b_2 {
    void success(Object event);
  }
}
