/*
 * Stand-in for Flutter's method call: field a is the method name, a(key) an argument of the map
 * arguments, c(key) whether that argument is present.
 */
package P4;

import java.util.Map;

public class i_2 {
  public final String a;
  public final Object arguments;

  public i_2(String method, Object arguments) {
    this.a = method;
    this.arguments = arguments;
  }

  public Object a(String key) {
    return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
  }

  public boolean c(String key) {
    return arguments instanceof Map && ((Map<?, ?>) arguments).containsKey(key);
  }
}
