/*
 * Builds keys whose rootKey always points at the topmost non-ElementKey base, so a lookup by that
 * base key matches every derived key.
 */
package coroutine.context;

import coroutine.context.CoroutineContext;

import t5.l_2;

/**
 * Key that derives from a base key. The topmost base key is kept so that
 * keys of one hierarchy match it.
 */
public abstract class ElementKey implements CoroutineContext.Key {
	public final l_2 safeCast;
	public final CoroutineContext.Key rootKey;

	public ElementKey(CoroutineContext.Key baseKey,
					  l_2 safeCast) {
		u5.l_2.e(baseKey, "baseKey");
		u5.l_2.e(safeCast, "safeCast");
		this.safeCast = safeCast;
		// Chains collapse: with plain key K, B built on K and C built on B, C.rootKey is K.
		this.rootKey = baseKey instanceof ElementKey ? ((ElementKey) baseKey).rootKey : baseKey;
	}

	public final boolean matches(CoroutineContext.Key key) {
		u5.l_2.e(key, "key");
		// True for the key itself or its root, so C matches K but not B.
		return key == this || rootKey == key;
	}

	public final CoroutineContext.Element cast(CoroutineContext.Element element) {
		u5.l_2.e(element, "element");
		return (CoroutineContext.Element) safeCast.invoke(element);
	}
}
