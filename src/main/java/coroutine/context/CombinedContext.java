/*
 * A context of two or more elements with distinct keys, kept in the order they were added.
 */
package coroutine.context;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;

public final class CombinedContext implements i_2 {
	public final List<i_2.b_2> elements;

	public CombinedContext(List<i_2.b_2> elements) {
		this.elements = elements;
	}

	/**
	 * Adds the elements of right to left, each replacing an element of left under the same key;
	 * an empty right gives left back.
	 */
	public static i_2 plus(i_2 left, i_2 right) {
		return (i_2) right.f0(left, (Function2<i_2, i_2.b_2, i_2>) (context, element) -> {
			List<i_2.b_2> list = new ArrayList<>();
			context.t(element.getKey()).f0(list, (Function2<List<i_2.b_2>, i_2.b_2, List<i_2.b_2>>) (all, kept) -> {
				all.add(kept);
				return all;
			});
			list.add(element);
			return list.size() == 1 ? element : new CombinedContext(list);
		});
	}

	@Override
	public Object f0(Object initial, Function2 operation) {
		Object result = initial;
		for (i_2.b_2 element : elements) {
			result = operation.invoke(result, element);
		}
		return result;
	}

	@Override
	public i_2.b_2 a(i_2.c_2 key) {
		for (i_2.b_2 element : elements) {
			if (element.getKey().equals(key)) {
				return element;
			}
		}
		return null;
	}

	@Override
	public i_2 t(i_2.c_2 key) {
		List<i_2.b_2> rest = new ArrayList<>(elements);
		rest.removeIf(element -> element.getKey().equals(key));
		if (rest.size() == elements.size()) {
			return this;
		}
		return rest.size() == 1 ? rest.get(0) : new CombinedContext(rest);
	}

	@Override
	public i_2 I(i_2 context) {
		return plus(this, context);
	}
}
