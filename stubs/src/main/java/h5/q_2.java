/*
 * Stand-in for Kotlin's Unit: a is Unit.INSTANCE.
 */
package h5;

import kotlin.Unit;

public class q_2 {
  public static final Unit a = Unit.INSTANCE;
}
