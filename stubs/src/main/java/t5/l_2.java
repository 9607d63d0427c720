/*
 * Stand-in for Kotlin's Function1 (a function of one argument).
 */
package t5;

import kotlin.jvm.functions.Function1;

public interface l_2 extends Function1 {}
