/*
 * Stand-in for the Firebase components' Dependency: k a required type, m a set of a type, l a
 * provider of a type, j a required qualified type.
 */
package a3;

public final class q_2 {
  public static final String REQUIRED = "required";
  public static final String SET = "set";
  public static final String PROVIDER = "provider";

  public final D_2<?> type;
  public final String kind;

  public q_2(D_2<?> type, String kind) {
    this.type = type;
    this.kind = kind;
  }

  public static q_2 k(Class<?> type) {
    return new q_2(D_2.a(null, type), REQUIRED);
  }

  public static q_2 m(Class<?> type) {
    return new q_2(D_2.a(null, type), SET);
  }

  public static q_2 l(Class<?> type) {
    return new q_2(D_2.a(null, type), PROVIDER);
  }

  public static q_2 j(D_2<?> type) {
    return new q_2(type, REQUIRED);
  }

  @Override
  public String toString() {
    return kind + " " + type;
  }
}
