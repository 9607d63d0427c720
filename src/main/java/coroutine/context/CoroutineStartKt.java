/*
 * Builds a coroutine from function bound to receiver and completion through l5.b_2.a, passes it
 * through l5.b_2.c, and starts it by resuming once with j_2.b(q_2.a).
 */
package coroutine.context;

import h5.j_2;
import h5.q_2;

import kotlin.jvm.functions.Function2;

import u5.l_2;

public abstract class CoroutineStartKt {

	/**
	 * Creates a coroutine from the function with the given receiver and starts it.
	 */
	public static final void startCoroutine(
			Function2 function,
			Object receiver,
			Continuation completion) {
		l_2.e(function, "<this>");
		l_2.e(completion, "completion");
		l5.b_2.c(l5.b_2.a(function, receiver, completion)).resumeWith(j_2.b(q_2.a));
	}
}
