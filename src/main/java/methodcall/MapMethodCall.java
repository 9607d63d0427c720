/*
 * Adapts a plain map, holding a "method" key plus argument keys, to MethodCallBase and keeps the
 * handler's outcome in MapResult instead of replying at once. Once the handler has run, a caller
 * turns the kept outcome into an {"error":{…}} or {"result":…} map appended to a list, or replays
 * the error to a channel result. Cancelled calls append nothing.
 */
package methodcall;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A method call backed by a map of the method name and arguments; its result is kept as an error or result map. */
public class MapMethodCall extends MethodCallBase {

  /**
   * Fields stay null until a callback runs. A later callback overwrites earlier values, and the
   * error and success fields are independent, so both can end up set.
   */
  public class MapResult implements MethodResult {
    // Results from error() or success() handler callbacks.
    public String errorCode;
    public String errorMessage;
    public Object errorDetails;
    public Object successValue;

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.errorDetails = errorDetails;
    }

    @Override
    public void success(Object result) {
      this.successValue = result;
    }
  }

  public final MapResult result = new MapResult();
  public final Map arguments;
  public final boolean cancelled;

  public MapMethodCall(Map arguments, boolean cancelled) {
    this.arguments = arguments;
    this.cancelled = cancelled;
  }

  @Override
  public Object getArgument(String key) {
    return arguments.get(key);
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public String getMethod() {
    // The method name lives in the same map as the arguments, so getArgument("method") returns it
    // too. A non-String value fails the cast.
    return (String) arguments.get("method");
  }

  @Override
  public boolean hasArgument(String key) {
    return arguments.containsKey(key);
  }

  @Override
  public MethodResult getResult() {
    return result;
  }

  /**
   * Example: after error("E1", "msg", null) this returns
   * {"error":{"code":"E1","message":"msg","data":null}}.
   */
  public Map getErrorMap() {
    Map error = new HashMap();
    error.put("code", result.errorCode);
    error.put("message", result.errorMessage);
    error.put("data", result.errorDetails);

    Map map = new HashMap();
    map.put("error", error);

    return map;
  }

  public Map getSuccessMap() {
    Map map = new HashMap();
    map.put("result", result.successValue);

    return map;
  }

  /**
   * Forwards the kept error fields even if error() was never called, in which case all three are
   * null.
   */
  public void sendError(MethodChannel.Result finalResult) {
    finalResult.error(result.errorCode, result.errorMessage, result.errorDetails);
  }

  public void appendErrorMap(List list) {
    if (!isCancelled()) {
      list.add(getErrorMap());
    }
  }

  public void appendSuccessMap(List list) {
    if (!isCancelled()) {
      list.add(getSuccessMap());
    }
  }
}
