/*
 * Stand-in for the Firebase components' Qualified type: a type under a qualifier annotation.
 */
package a3;

import java.util.Objects;

/**
 * Pairs a type with a qualifier annotation class, equal when both classes are identical.
 */
public final class D_2<T> {
  public final Class<?> qualifier;
  public final Class<T> type;

  public D_2(Class<?> qualifier, Class<T> type) {
    this.qualifier = qualifier;
    this.type = type;
  }

  public static <T> D_2<T> a(Class<?> qualifier, Class<T> type) {
    return new D_2<>(qualifier, type);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof D_2
        && ((D_2<?>) obj).qualifier == qualifier
        && ((D_2<?>) obj).type == type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(qualifier, type);
  }

  @Override
  public String toString() {
    return (qualifier == null ? "" : "@" + qualifier.getSimpleName() + " ") + type.getName();
  }
}
