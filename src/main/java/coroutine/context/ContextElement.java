/*
 * Serves as a base for context elements that hold their own key: getKey returns the stored key,
 * and the lookup, fold, removal and combine methods all forward this element to the shared helpers
 * in CoroutineContext.Element.DefaultImpls, so a subclass only passes its key.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Base class for a context element that stores its key.
 */
public abstract class ContextElement implements CoroutineContext.Element {
	public final CoroutineContext.Key key;

	public ContextElement(CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		this.key = key;
	}

	@Override
	public CoroutineContext plus(CoroutineContext p) {
		return CoroutineContext.Element.DefaultImpls.plus(this, p);
	}

	@Override
	public CoroutineContext.Element get(CoroutineContext.Key key) {
		return CoroutineContext.Element.DefaultImpls.get(this, key);
	}

	@Override
	public Object fold(Object initial, Function2 operation) {
		return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
	}

	@Override
	public CoroutineContext.Key getKey() {
		return this.key;
	}

	@Override
	public CoroutineContext minusKey(CoroutineContext.Key key) {
		return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
	}
}
