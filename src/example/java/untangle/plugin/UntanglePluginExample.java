/*
 * Does the Flutter engine's part for UntanglePlugin under Robolectric: attaches the plugin, sends
 * calls through the "untangle/native" channel as Flutter would, waits for each reply on the main
 * looper and prints it, then detaches the plugin.
 */
package untangle.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UntanglePluginExample {
  /**
   * The plugin registers its handler here under "untangle/native" when attached.
   */
  final BinaryMessenger messenger = new BinaryMessenger();

  /** Sends one call through the channel and idles the main looper until its reply arrives. */
  Object call(String method, Map<String, Object> arguments) throws InterruptedException {
    // Arrays, because the anonymous Result cannot assign captured locals.
    Object[] reply = new Object[1];
    boolean[] replied = new boolean[1];
    // The handle's runtime class is printed because run sends the same handle sometimes as an int
    // and sometimes as a long.
    Object handle = arguments == null ? null : arguments.get("handle");
    String sent = method + " " + arguments + (handle == null ? "" : " (handle as " + handle.getClass().getSimpleName() + ")");
    // Null until onAttachedToEngine has run.
    MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) messenger.handlers.get("untangle/native");
    handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
      public void success(Object result) {
        reply[0] = result;
        replied[0] = true;
        System.out.println(sent + " -> " + result);
      }

      public void error(String code, String message, Object details) {
        replied[0] = true;
        System.out.println(sent + " -> error " + code + ": " + message);
      }

      public void notImplemented() {
        replied[0] = true;
        System.out.println(sent + " -> not implemented");
      }
    });
    // Sleeps before each idle, up to 500 rounds of about 10 ms; on error, notImplemented or
    // timeout, reply stays null.
    for (int i = 0; i < 500 && !replied[0]; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return reply[0];
  }

  /**
   * Even positions are String keys and odd positions values; an odd count throws
   * ArrayIndexOutOfBoundsException, and no pairs gives an empty map.
   */
  static Map<String, Object> args(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  @Test
  public void run() throws Exception {
    UntanglePlugin plugin = new UntanglePlugin();
    FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
    plugin.onAttachedToEngine(binding);

    call("version", null);
    // The reply is cast to Long and unboxed, so run goes on only if "new" replies with a Long.
    long handle = (Long) call("new", args("configJson", "{\"fen\":\"rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1\"}"));
    // "new" again without configJson.
    call("new", args());
    // The same handle, cast to int here and sent as a long on the next call.
    call("fen", args("handle", (int) handle));
    call("currentGame", args("handle", handle));
    call("updateAnalysis", args("handle", (int) handle, "eventJson", "{\"move\":\"e5\",\"depth\":12}"));
    call("updateAnalysis", args("handle", handle, "eventJson", "{\"move\":\"Nf3\",\"depth\":14}"));
    call("moves", args("handle", (int) handle));
    call("gameHistory", args("handle", handle));
    // After dispose, fen and resign still use the disposed handle, and moves is sent without a
    // handle.
    call("dispose", args("handle", handle));
    call("fen", args("handle", handle));
    call("moves", args());
    call("resign", args("handle", handle));

    plugin.onDetachedFromEngine(binding);
    // Shows whether the channel key is still registered and whether the plugin's executor is shut
    // down.
    System.out.println("detached: channel handler registered " + messenger.handlers.containsKey("untangle/native")
        + ", worker shut down " + plugin.executor.isShutdown());
  }
}
