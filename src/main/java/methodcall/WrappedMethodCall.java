/*
 * Adapts a channel call and its result handler to MethodCallBase. Argument lookups go to call, and
 * every reply passes straight through WrappedResult to the handler, so nothing is buffered.
 */
package methodcall;

import P4.i_2;
import P4.j_2;

/**
 * Wraps a method call received over a method channel and forwards
 * its result to the channel's result handler.
 */
public class WrappedMethodCall extends MethodCallBase {

  public static class WrappedResult implements MethodResult {
    public final j_2.d_2 wrappedResult;

    public WrappedResult(j_2.d_2 wrappedResult) {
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

  public final i_2 call;
  public final WrappedResult result;

  public WrappedMethodCall(i_2 call, j_2.d_2 result) {
    this.call = call;
    this.result = new WrappedResult(result);
  }

  @Override
  public Object getArgument(String method) {
    // The parameter is an argument key, forwarded unchanged to call.a.
    return call.a(method);
  }

  @Override
  public String getMethod() {
    return call.a;
  }

  @Override
  public boolean hasArgument(String key) {
    return call.c(key);
  }

  @Override
  public MethodResult getResult() {
    return result;
  }
}
