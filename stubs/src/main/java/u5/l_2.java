/*
 * Stand-in for Kotlin's Intrinsics: e checks a parameter is not null, n throws for an
 * uninitialized property. Both hand on to the Kotlin standard library.
 */
package u5;

import kotlin.jvm.internal.Intrinsics;

public class l_2 {
  public static void e(Object value, String paramName) {
    Intrinsics.checkNotNullParameter(value, paramName);
  }

  public static void n(String propertyName) {
    Intrinsics.throwUninitializedPropertyAccessException(propertyName);
  }
}
