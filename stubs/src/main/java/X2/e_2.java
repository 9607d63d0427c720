/*
 * Stand-in for the Firebase app: n() is its persistence key.
 */
package X2;

public class e_2 {
  public final String persistenceKey;

  public e_2(String persistenceKey) {
    this.persistenceKey = persistenceKey;
  }

  public String n() {
    return persistenceKey;
  }
}
