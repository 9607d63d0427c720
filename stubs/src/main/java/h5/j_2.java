/*
 * Stand-in for Kotlin's Result: b(value) is a success result, which is the value itself.
 */
package h5;

public class j_2 {
  public static Object b(Object value) {
    return value;
  }
}
