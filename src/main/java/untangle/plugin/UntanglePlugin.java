/*
 * Bridges the "untangle/native" method channel to Mobile calls. Each incoming call runs on a
 * single-thread executor, so Mobile calls happen one at a time in arrival order. Results and
 * errors are posted back to the main looper for the reply. Game handles may arrive as any Number
 * and are turned into a long.
 */
package untangle.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import town.pawn.untangle.gobind.mobile.Mobile;

import kotlin.jvm.internal.Intrinsics;

public final class UntanglePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  public MethodChannel channel;
  /**
   * One thread serializes all Mobile calls.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), "untangle/native");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Reads the field into a local before unregistering with setMethodCallHandler(null).
    MethodChannel ch = channel;
    if (ch == null) {
      Intrinsics.throwUninitializedPropertyAccessException("channel");
      ch = null;
    }
    ch.setMethodCallHandler(null);
    // Shutdown still lets already queued calls run but rejects new ones.
    executor.shutdown();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Native calls run off the main thread; replies are posted back to it.
    executor.execute(() -> {
      try {
        Object value = handleMethod(call);
        mainHandler.post(() -> replySuccess(result, value));
      } catch (Throwable t) {
        // Catching Throwable means even Errors produce a reply, so no call is left unanswered.
        mainHandler.post(() -> replyError(result, t));
      }
    });
  }

  public static final void replySuccess(MethodChannel.Result result, Object value) {
    result.success(value);
  }

  public static final void replyError(MethodChannel.Result result, Throwable t) {
    String msg = t.getMessage();
    // Falls back to toString when there is no message; the error code is always "untangle".
    if (msg == null) {
      msg = t.toString();
    }
    result.error("untangle", msg, null);
  }

  public final Object handleMethod(MethodCall call) {
    String method = call.method;
    if (method != null) {
      switch (method) {
      case "version":
        return Mobile.getVersion();
      case "new":
        String configJson = (String) call.argument("configJson");
        // A missing configJson defaults to "{}".
        if (configJson == null) {
          configJson = "{}";
        }
        return Mobile.new_(configJson);
      case "dispose":
        Mobile.dispose(getHandle(call));
        return null;
      case "currentGame":
        return Mobile.currentGame(getHandle(call));
      case "fen":
        return Mobile.fen(getHandle(call));
      case "moves":
        return Mobile.moves(getHandle(call));
      case "gameHistory":
        return Mobile.gameHistory(getHandle(call));
      case "updateAnalysis":
        long handle = getHandle(call);
        String eventJson = (String) call.argument("eventJson");
        if (eventJson == null) {
          // A missing eventJson defaults to an empty string, unlike configJson.
          eventJson = "";
        }
        return Mobile.updateAnalysis(handle, eventJson);
      }
    }
    // A null or unrecognized method name throws, and onMethodCall reports it through replyError.
    throw new IllegalArgumentException("unknown method: " + call.method);
  }

  public final long getHandle(MethodCall call) {
    Object handle = call.argument("handle");
    if (handle == null) {
      throw new IllegalArgumentException("missing handle");
    }
    if (handle instanceof Long) {
      return (Long) handle;
    }
    if (handle instanceof Integer) {
      return ((Integer) handle).longValue();
    }
    // Any Number is accepted, e.g. Integer 7 gives 7L, and a Double 3.9 truncates to 3 through
    // longValue.
    if (handle instanceof Number) {
      return ((Number) handle).longValue();
    }
    throw new IllegalArgumentException("handle has unexpected type " + handle.getClass());
  }
}
