/*
 * The tests cover the two MethodCallBase adapters and a null-aware comparison. WrappedMethodCall
 * wraps a channel MethodCall and forwards each reply straight to the channel result. MapMethodCall
 * reads its method and arguments from one map and holds its replies, which can later be turned
 * into maps or replayed onto a channel. Recorder logs channel replies in arrival order.
 */
package methodcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import util.Comparisons;

public class MethodCallTest {
  static class Recorder implements MethodChannel.Result {
    final List<Object> replies = new ArrayList<>();

    public void success(Object result) {
      replies.add(result);
    }

    public void error(String code, String message, Object details) {
      // Arrays.asList accepts null details, which List.of would reject.
      replies.add(Arrays.asList(code, message, details));
    }

    public void notImplemented() {
      replies.add("notImplemented");
    }
  }

  @Test
  public void wrappedCallForwardsToChannelResult() {
    Recorder channel = new Recorder();
    WrappedMethodCall call = new WrappedMethodCall(new MethodCall("play", Map.of("move", "e4")), channel);
    assertEquals("play", call.getMethod());
    assertEquals("e4", call.getArgument("move"));
    assertTrue(call.hasArgument("move"));
    assertFalse(call.hasArgument("side") || call.isCancelled());
    call.getResult().success(1);
    call.getResult().error("E", "bad", 2);
    // Both replies reach the channel in order, with the error given as code, message and details.
    assertEquals(List.of(1, List.of("E", "bad", 2)), channel.replies);
  }

  @Test
  public void mapCallKeepsResultAndTurnsItIntoMaps() {
    // The method name is stored under "method" beside the arguments, so hasArgument also sees that
    // key.
    Map<String, Object> args = new HashMap<>(Map.of("method", "play", "move", "e4"));
    MapMethodCall call = new MapMethodCall(args, false);
    assertEquals("play", call.getMethod());
    assertEquals("e4", call.getArgument("move"));
    assertTrue(call.hasArgument("method"));
    call.getResult().success("ok");
    call.getResult().error("E1", "msg", null);

    List<Object> out = new ArrayList<>();
    // Each append adds one map: a success becomes {"result": value} and an error becomes {"error":
    // {code, message, data}}. The expected map uses HashMap because data is null.
    call.appendSuccessMap(out);
    call.appendErrorMap(out);
    Map<String, Object> error = new HashMap<>();
    error.put("code", "E1");
    error.put("message", "msg");
    error.put("data", null);
    assertEquals(List.of(Map.of("result", "ok"), Map.of("error", error)), out);

    Recorder channel = new Recorder();
    // sendError replays the held error onto a channel result.
    call.sendError(channel);
    assertEquals(List.of(Arrays.asList("E1", "msg", null)), channel.replies);

    // A cancelled call appends nothing, so out still holds only the two earlier maps.
    MapMethodCall cancelled = new MapMethodCall(args, true);
    cancelled.getResult().success("ok");
    cancelled.appendSuccessMap(out);
    cancelled.appendErrorMap(out);
    assertEquals(2, out.size());
  }

  @Test
  public void compareNullablePutsNullFirst() {
    // null sorts before any value and two nulls compare equal. Non-null values use their natural
    // order.
    assertEquals(0, Comparisons.compareNullable(null, null));
    assertEquals(-1, Comparisons.compareNullable(null, "a"));
    assertEquals(1, Comparisons.compareNullable("a", null));
    assertTrue(Comparisons.compareNullable("a", "b") < 0);
  }
}
