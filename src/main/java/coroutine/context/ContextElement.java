/*
 * Serves as a base for context elements that hold their own key: getKey returns the stored key,
 * and the lookup, fold, removal and combine methods all forward this element to the shared helpers
 * in i_2.b_2.a_2, so a subclass only passes its key.
 */
package coroutine.context;

import coroutine.context.i_2;

import kotlin.jvm.functions.Function2;

import u5.l_2;

/**
 * Base class for a context element that stores its key.
 */
public abstract class ContextElement implements i_2.b_2 {
	public final i_2.c_2 key;

	public ContextElement(i_2.c_2 key) {
		l_2.e(key, "key");
		this.key = key;
	}

	@Override
	public i_2 I(i_2 p) {
		return i_2.b_2.a_2.d(this, p);
	}

	@Override
	public i_2.b_2 a(i_2.c_2 key) {
		return i_2.b_2.a_2.b(this, key);
	}

	@Override
	public Object f0(Object initial, Function2 operation) {
		return i_2.b_2.a_2.a(this, initial, operation);
	}

	@Override
	public i_2.c_2 getKey() {
		return this.key;
	}

	@Override
	public i_2 t(i_2.c_2 key) {
		return i_2.b_2.a_2.c(this, key);
	}
}
