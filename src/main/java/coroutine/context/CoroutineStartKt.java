/*
 * Builds a coroutine from function bound to receiver and completion through l5.b_2.a, passes it
 * through l5.b_2.c, and starts it by resuming once with a success result of Unit, which is
 * Unit itself.
 */
package coroutine.context;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class CoroutineStartKt {

	/**
	 * Creates a coroutine from the function with the given receiver and starts it.
	 */
	public static final void startCoroutine(
			Function2 function,
			Object receiver,
			Continuation completion) {
		Intrinsics.checkNotNullParameter(function, "<this>");
		Intrinsics.checkNotNullParameter(completion, "completion");
		l5.b_2.c(l5.b_2.a(function, receiver, completion)).resumeWith(Unit.INSTANCE);
	}
}
