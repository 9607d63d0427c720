/*
 * Stand-in for Flutter's method channel: e(handler) registers the handler with the messenger under
 * the channel's name, and e(null) removes it.
 */
package P4;

public class j_2 {
  public final f_2 messenger;
  public final String name;

  public j_2(f_2 messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void e(c_2 handler) {
    messenger.register(name, handler);
  }

  /** Handles the calls that arrive on a channel. */
  public interface c_2 {
    void onMethodCall(i_2 call, d_2 result);
  }

  /** The reply to one method call. */
  public interface d_2 {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
