/*
 * Stand-in for the Firebase components' Component: the types it provides, the dependencies it
 * declares and the factory that a host calls with a container resolving those dependencies.
 */
package a3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class c_2<T> {
  public final List<Class<?>> types;
  public final List<q_2> dependencies;
  public final f_2<T> factory;

  public c_2(List<Class<?>> types, List<q_2> dependencies, f_2<T> factory) {
    this.types = types;
    this.dependencies = dependencies;
    this.factory = factory;
  }

  @SafeVarargs
  public static <T> b_2<T> f(Class<T> type, Class<? super T>... moreTypes) {
    b_2<T> builder = new b_2<>();
    builder.types.add(type);
    builder.types.addAll(Arrays.asList(moreTypes));
    return builder;
  }

  /** Collects the component's types, dependencies and factory; d() builds it. */
  public static final class b_2<T> {
    public final List<Class<?>> types = new ArrayList<>();
    public final List<q_2> dependencies = new ArrayList<>();
    public f_2<T> factory;

    public b_2<T> b(q_2 dependency) {
      dependencies.add(dependency);
      return this;
    }

    public b_2<T> e(f_2<T> factory) {
      this.factory = factory;
      return this;
    }

    public c_2<T> d() {
      return new c_2<>(types, dependencies, factory);
    }
  }

  /** Builds the component's object from a container. */
  public interface f_2<T> {
    T a(d_2 container);
  }

  /** Resolves dependencies: a a required type, g a set, b a provider, d a qualified type. */
  public interface d_2 {
    <T> T a(Class<T> type);

    <T> Set<T> g(Class<T> type);

    <T> l3.b_2<T> b(Class<T> type);

    <T> T d(D_2<T> type);
  }
}
