/*
 * Implements a context with no elements: fold returns initial unchanged, lookup returns null,
 * removal returns this, and combining returns the other context, so the empty context is an
 * identity for combining. One shared stateless instance is used, with a fixed hash of 0.
 */
package coroutine.context;

import java.io.Serializable;

import coroutine.context.i_2;

import kotlin.jvm.functions.Function2;

import u5.l_2;

/**
 * An empty coroutine context.
 */
public final class EmptyContext implements i_2, Serializable {
	public static final EmptyContext INSTANCE = new EmptyContext();

	@Override
	public Object f0(Object initial, Function2 operation) {
		l_2.e(operation, "operation");
		return initial;
	}

	@Override
	public i_2.b_2 a(i_2.c_2 key) {
		l_2.e(key, "key");
		return null;
	}

	@Override
	public i_2 t(i_2.c_2 key) {
		l_2.e(key, "key");
		return this;
	}

	@Override
	public i_2 I(i_2 context) {
		l_2.e(context, "context");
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
