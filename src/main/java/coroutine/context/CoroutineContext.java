/*
 * The coroutine context: a set of elements, each under its own key. fold folds the elements, get
 * gets the element under a key, minusKey removes it, plus combines two contexts. An element is a
 * context of one; the helpers in Element.DefaultImpls hold an element's answers to those four calls.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;

public interface CoroutineContext {

	Object fold(Object initial, Function2 operation);

	Element get(Key key);

	CoroutineContext minusKey(Key key);

	CoroutineContext plus(CoroutineContext context);

	/** The key of an element. */
	interface Key {}

	/** A context element: a context holding itself alone. */
	interface Element extends CoroutineContext {

		Key getKey();

		/** An element's fold, get, minus key and plus. */
		final class DefaultImpls {

			public static Object fold(Element element, Object initial, Function2 operation) {
				return operation.invoke(initial, element);
			}

			public static Element get(Element element, Key key) {
				return element.getKey().equals(key) ? element : null;
			}

			public static CoroutineContext minusKey(Element element, Key key) {
				return element.getKey().equals(key) ? EmptyContext.INSTANCE : element;
			}

			public static CoroutineContext plus(Element element, CoroutineContext context) {
				return CombinedContext.plus(element, context);
			}
		}
	}
}
