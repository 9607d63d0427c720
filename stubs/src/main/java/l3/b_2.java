/*
 * Stand-in for the Firebase components' Provider.
 */
package l3;

public interface b_2<T> {
  T get();
}
