/*
 * Stand-in for Media3's Consumer.
 */
package l0;

public interface g_2<T> {
  void accept(T value);
}
