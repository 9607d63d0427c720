/*
 * Stand-in for Flutter's method call: the method name and its arguments; argument(key) is an
 * argument of the map arguments, hasArgument(key) whether that argument is present.
 */
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
  }

  public boolean hasArgument(String key) {
    return arguments instanceof Map && ((Map<?, ?>) arguments).containsKey(key);
  }
}
