/*
 * Uses the library parts as their callers would and prints what they return: the coroutine
 * context, startCoroutine, the method-call adapters and compareNullable.
 */
package library;

import coroutine.context.ContextElement;
import coroutine.context.Continuation;
import coroutine.context.CoroutineStartKt;
import coroutine.context.ElementKey;
import coroutine.context.EmptyContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function2;

import methodcall.MapMethodCall;
import methodcall.WrappedMethodCall;

import org.junit.Test;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import util.Comparisons;

public class LibraryExample {

  /**
   * An element carrying a key and a name; toString returns only the name, so folds print names.
   */
  static class Named extends ContextElement {
    final String name;

    Named(coroutine.context.CoroutineContext.Key key, String name) {
      super(key);
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  @Test
  public void run() {
    // Each anonymous Key is a distinct object with Object's identity equals, so the two keys never
    // match each other.
    coroutine.context.CoroutineContext.Key job = new coroutine.context.CoroutineContext.Key() {};
    coroutine.context.CoroutineContext.Key name = new coroutine.context.CoroutineContext.Key() {};
    coroutine.context.CoroutineContext context = EmptyContext.INSTANCE.plus(new Named(job, "job#1")).plus(new Named(name, "worker"));
    // Appends each element in brackets in fold order; a CombinedContext folds its list from first
    // to last.
    Function2 names = (acc, element) -> acc + "[" + element + "]";
    // If context is a CombinedContext, adding job#2 goes through CombinedContext.plus, which drops
    // job#1 under the same key and appends job#2 last, giving worker before job#2.
    System.out.println("context: fold " + context.fold("", names) + ", get(job) " + context.get(job)
        + ", minus job " + context.minusKey(job).fold("", names)
        + ", plus job#2 " + context.plus(new Named(job, "job#2")).fold("", names));
    // The cast function returns an element only when it is a Named, otherwise null.
    ElementKey derived = new ElementKey(job, e -> e instanceof Named ? e : null) {};
    System.out.println("derived key matches job: " + derived.matches(job) + ", casts " + derived.cast(new Named(job, "job#3")));

    // Receives whatever startCoroutine passes on completion and prints it; its context is empty.
    Continuation completion = new Continuation() {
      public coroutine.context.CoroutineContext getContext() {
        return EmptyContext.INSTANCE;
      }

      public void resumeWith(Object result) {
        System.out.println("coroutine completed with: " + result);
      }
    };
    // The first block returns "hello world"; the second throws instead, showing what reaches the
    // completion on failure.
    CoroutineStartKt.startCoroutine((receiver, c) -> "hello " + receiver, "world", completion);
    CoroutineStartKt.startCoroutine((receiver, c) -> {
      throw new IllegalStateException("failed " + receiver);
    }, "world", completion);

    // Prints whichever of the three outcomes a call reports.
    MethodChannel.Result channelResult = new MethodChannel.Result() {
      public void success(Object result) {
        System.out.println("channel result: success " + result);
      }

      public void error(String code, String message, Object details) {
        System.out.println("channel result: error " + code + " " + message + " " + details);
      }

      public void notImplemented() {
        System.out.println("channel result: not implemented");
      }
    };
    // The call's arguments map holds only "san", so hasArgument("fen") has a key to miss.
    WrappedMethodCall wrapped = new WrappedMethodCall(new MethodCall("move", Map.of("san", "e4")), channelResult);
    System.out.println("wrapped call " + wrapped.getMethod() + " san=" + wrapped.getArgument("san")
        + " has fen: " + wrapped.hasArgument("fen"));
    wrapped.getResult().success("played " + wrapped.getArgument("san"));

    // A mutable HashMap copy, since Map.of is immutable; the method name travels inside the map
    // under "method", and both MapMethodCalls share this one map.
    Map<String, Object> arguments = new HashMap<>(Map.of("method", "move", "san", "e5"));
    // Constructed with false here and with true at the cancelled call below, the only difference
    // between the two.
    MapMethodCall kept = new MapMethodCall(arguments, false);
    kept.getResult().success("played " + kept.getArgument("san"));
    kept.getResult().error("illegal", "not your turn", kept.getArgument("san"));
    // One replies list serves both calls, so the size printed after the cancelled call includes
    // the entries already added here.
    List<Object> replies = new ArrayList<>();
    kept.appendSuccessMap(replies);
    kept.appendErrorMap(replies);
    System.out.println("map call " + kept.getMethod() + " replies: " + replies);
    kept.sendError(channelResult);
    MapMethodCall cancelled = new MapMethodCall(arguments, true);
    cancelled.appendSuccessMap(replies);
    System.out.println("after a cancelled call: " + replies.size() + " replies");

    // Covers a null first argument, two non-null values in descending order and two nulls.
    System.out.println("compareNullable(null, \"a\") = " + Comparisons.compareNullable(null, "a")
        + ", (\"b\", \"a\") = " + Comparisons.compareNullable("b", "a")
        + ", (null, null) = " + Comparisons.compareNullable(null, null));
  }
}
