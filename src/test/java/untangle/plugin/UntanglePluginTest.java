/*
 * Checks UntanglePlugin both over its untangle/native channel and through methods called directly.
 * The first test attaches the plugin to the stub messenger, drives a game through send(), which
 * waits for each reply, and then detaches it. The other tests call getHandle, handleMethod and
 * replyError directly to pin down argument conversion, defaults and error text.
 */
package untangle.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
public class UntanglePluginTest {
  final BinaryMessenger messenger = new BinaryMessenger();
  final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
  final UntanglePlugin plugin = new UntanglePlugin();
  /**
   * Holds every reply in call order; send() returns the one added after its own call.
   */
  final List<Object> replies = new ArrayList<>();

  Object send(String method, Map<String, Object> arguments) throws InterruptedException {
    int before = replies.size();
    ((MethodChannel.MethodCallHandler) messenger.handlers.get("untangle/native")).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
      public void success(Object result) {
        replies.add(result);
      }

      public void error(String code, String message, Object details) {
        // An error is recorded as the list [code, message, details], so a test can compare it
        // whole.
        replies.add(Arrays.asList(code, message, details));
      }

      public void notImplemented() {}
    });
    // A reply may come later, so this polls up to 500 times at 10 ms (about 5 s), idling the main
    // looper each round so that work posted to it runs; if no reply arrives, get(before) throws.
    for (int i = 0; i < 500 && replies.size() == before; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return replies.get(before);
  }

  @Test
  public void answersChannelCallsOnMainLooper() throws Exception {
    plugin.onAttachedToEngine(binding);
    Object handle = send("new", Map.of("configJson", "{\"fen\":\"8/8/8/8/8/8/8/K6k w - - 0 1\"}"));
    assertEquals("8/8/8/8/8/8/8/K6k w - - 0 1", send("fen", Map.of("handle", handle)));
    send("updateAnalysis", Map.of("handle", handle, "eventJson", "{\"move\":\"Ka2\"}"));
    assertEquals("[\"Ka2\"]", send("moves", Map.of("handle", handle)));
    // An unknown method is answered with error code untangle, not with notImplemented.
    assertEquals(Arrays.asList("untangle", "unknown method: draw", null), send("draw", Map.of()));

    plugin.onDetachedFromEngine(binding);
    assertFalse(messenger.handlers.containsKey("untangle/native"));
    assertTrue(plugin.executor.isShutdown());
  }

  long handle(Object value) {
    // Map.of rejects null values, so a missing handle is sent as an empty map.
    return plugin.getHandle(new MethodCall("fen", value == null ? Map.of() : Map.of("handle", value)));
  }

  @Test
  public void getHandleAcceptsNumbersOnly() {
    assertEquals(5L, handle(5L));
    assertEquals(7L, handle(7));
    // A Double is accepted with its fraction dropped, so 3.9 gives 3; a String is rejected, with
    // its class named in the message.
    assertEquals(3L, handle(3.9));
    assertEquals("missing handle", assertThrows(IllegalArgumentException.class, () -> handle(null)).getMessage());
    assertEquals("handle has unexpected type class java.lang.String",
        assertThrows(IllegalArgumentException.class, () -> handle("1")).getMessage());
  }

  @Test
  public void missingJsonArgumentsTakeDefaults() {
    // With null arguments, the expected replies show configJson defaulting to {} and eventJson to
    // an empty string.
    long handle = (Long) plugin.handleMethod(new MethodCall("new", null));
    assertEquals("{}", plugin.handleMethod(new MethodCall("currentGame", Map.of("handle", handle))));
    assertEquals("[\"\"]", plugin.handleMethod(new MethodCall("updateAnalysis", Map.of("handle", handle))));
  }

  @Test
  public void errorsReplyWithMessageOrName() {
    List<Object> errors = new ArrayList<>();
    MethodChannel.Result result = new MethodChannel.Result() {
      public void success(Object value) {}

      public void error(String code, String message, Object details) {
        errors.add(code + ": " + message);
      }

      public void notImplemented() {}
    };
    // When the exception has no message, the error message falls back to its toString(), which is
    // the class name.
    UntanglePlugin.replyError(result, new IllegalStateException("bad fen"));
    UntanglePlugin.replyError(result, new IllegalStateException());
    assertEquals(List.of("untangle: bad fen", "untangle: java.lang.IllegalStateException"), errors);
    // Called directly, handleMethod throws for an unknown method; over the channel the same case
    // becomes an error reply, as the first test shows.
    assertEquals("unknown method: null",
        assertThrows(IllegalArgumentException.class, () -> plugin.handleMethod(new MethodCall(null, null))).getMessage());
  }
}
