/*
 * Implements a context with no elements: fold returns initial unchanged, lookup returns null,
 * removal returns this, and combining returns the other context, so the empty context is an
 * identity for combining. One shared stateless instance is used, with a fixed hash of 0.
 */
package coroutine.context;

import java.io.Serializable;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * An empty coroutine context.
 */
public final class EmptyContext implements CoroutineContext, Serializable {
	public static final EmptyContext INSTANCE = new EmptyContext();

	@Override
	public Object fold(Object initial, Function2 operation) {
		Intrinsics.checkNotNullParameter(operation, "operation");
		return initial;
	}

	@Override
	public CoroutineContext.Element get(CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return null;
	}

	@Override
	public CoroutineContext minusKey(CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return this;
	}

	@Override
	public CoroutineContext plus(CoroutineContext context) {
		Intrinsics.checkNotNullParameter(context, "context");
		// The given context comes back as is, with nothing wrapped around it.
		return context;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public String toString() {
		return "EmptyCoroutineContext";
	}
}
