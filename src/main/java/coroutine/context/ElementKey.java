/*
 * Builds keys whose rootKey always points at the topmost non-ElementKey base, so a lookup by that
 * base key matches every derived key.
 */
package coroutine.context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Key that derives from a base key. The topmost base key is kept so that
 * keys of one hierarchy match it.
 */
public abstract class ElementKey implements CoroutineContext.Key {
	public final Function1 safeCast;
	public final CoroutineContext.Key rootKey;

	public ElementKey(CoroutineContext.Key baseKey,
					  Function1 safeCast) {
		Intrinsics.checkNotNullParameter(baseKey, "baseKey");
		Intrinsics.checkNotNullParameter(safeCast, "safeCast");
		this.safeCast = safeCast;
		// Chains collapse: with plain key K, B built on K and C built on B, C.rootKey is K.
		this.rootKey = baseKey instanceof ElementKey ? ((ElementKey) baseKey).rootKey : baseKey;
	}

	public final boolean matches(CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		// True for the key itself or its root, so C matches K but not B.
		return key == this || rootKey == key;
	}

	public final CoroutineContext.Element cast(CoroutineContext.Element element) {
		Intrinsics.checkNotNullParameter(element, "element");
		return (CoroutineContext.Element) safeCast.invoke(element);
	}
}
