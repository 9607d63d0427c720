/*
 * The coroutine context: a set of elements, each under its own key. f0 folds the elements, a gets
 * the element under a key, t removes it, I combines two contexts. An element is a context of one;
 * the helpers in b_2.a_2 hold an element's answers to those four calls.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;

public interface i_2 {

	Object f0(Object initial, Function2 operation);

	b_2 a(c_2 key);

	i_2 t(c_2 key);

	i_2 I(i_2 context);

	/** The key of an element. */
	interface c_2 {}

	/** A context element: a context holding itself alone. */
	interface b_2 extends i_2 {

		c_2 getKey();

		/** An element's fold, get, minus key and plus. */
		final class a_2 {

			public static Object a(b_2 element, Object initial, Function2 operation) {
				return operation.invoke(initial, element);
			}

			public static b_2 b(b_2 element, c_2 key) {
				return element.getKey().equals(key) ? element : null;
			}

			public static i_2 c(b_2 element, c_2 key) {
				return element.getKey().equals(key) ? EmptyContext.INSTANCE : element;
			}

			public static i_2 d(b_2 element, i_2 context) {
				return CombinedContext.plus(element, context);
			}
		}
	}
}
