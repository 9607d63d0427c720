/*
 * Stand-in for the Flutter embedding's plugin type: the engine attaches and detaches a plugin
 * through it, handing over a binding with the application context and the binary messenger.
 */
package K4;

import android.content.Context;

public interface a_2 {

  void onAttachedToEngine(b_2 binding);

  void onDetachedFromEngine(b_2 binding);

  /** The plugin binding: a() the application context, b() the messenger. */
  class b_2 {
    public final Context context;
    public final P4.f_2 messenger;

    public b_2(Context context, P4.f_2 messenger) {
      this.context = context;
      this.messenger = messenger;
    }

    public Context a() {
      return context;
    }

    public P4.f_2 b() {
      return messenger;
    }
  }
}
