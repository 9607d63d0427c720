/*
 * Adapts a channel call and its result handler to MethodCallBase. Argument lookups go to call, and
 * every reply passes straight through WrappedResult to the handler, so nothing is buffered.
 */
package methodcall;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Wraps a method call received over a method channel and forwards
 * its result to the channel's result handler.
 */
public class WrappedMethodCall extends MethodCallBase {

  public static class WrappedResult implements MethodResult {
    public final MethodChannel.Result wrappedResult;

    public WrappedResult(MethodChannel.Result wrappedResult) {
      this.wrappedResult = wrappedResult;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      wrappedResult.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void success(Object result) {
      wrappedResult.success(result);
    }
  };

  public final MethodCall call;
  public final WrappedResult result;

  public WrappedMethodCall(MethodCall call, MethodChannel.Result result) {
    this.call = call;
    this.result = new WrappedResult(result);
  }

  @Override
  public Object getArgument(String method) {
    // The parameter is an argument key, forwarded unchanged to call.argument.
    return call.argument(method);
  }

  @Override
  public String getMethod() {
    return call.method;
  }

  @Override
  public boolean hasArgument(String key) {
    return call.hasArgument(key);
  }

  @Override
  public MethodResult getResult() {
    return result;
  }
}
