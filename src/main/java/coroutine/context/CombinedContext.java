/*
 * A context of two or more elements with distinct keys, kept in the order they were added.
 */
package coroutine.context;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;

public final class CombinedContext implements CoroutineContext {
	public final List<CoroutineContext.Element> elements;

	public CombinedContext(List<CoroutineContext.Element> elements) {
		this.elements = elements;
	}

	/**
	 * Adds the elements of right to left, each replacing an element of left under the same key;
	 * an empty right gives left back.
	 */
	public static CoroutineContext plus(CoroutineContext left, CoroutineContext right) {
		return (CoroutineContext) right.fold(left, (Function2<CoroutineContext, CoroutineContext.Element, CoroutineContext>) (context, element) -> {
			List<CoroutineContext.Element> list = new ArrayList<>();
			context.minusKey(element.getKey()).fold(list, (Function2<List<CoroutineContext.Element>, CoroutineContext.Element, List<CoroutineContext.Element>>) (all, kept) -> {
				all.add(kept);
				return all;
			});
			list.add(element);
			return list.size() == 1 ? element : new CombinedContext(list);
		});
	}

	@Override
	public Object fold(Object initial, Function2 operation) {
		Object result = initial;
		for (CoroutineContext.Element element : elements) {
			result = operation.invoke(result, element);
		}
		return result;
	}

	@Override
	public CoroutineContext.Element get(CoroutineContext.Key key) {
		for (CoroutineContext.Element element : elements) {
			if (element.getKey().equals(key)) {
				return element;
			}
		}
		return null;
	}

	@Override
	public CoroutineContext minusKey(CoroutineContext.Key key) {
		List<CoroutineContext.Element> rest = new ArrayList<>(elements);
		rest.removeIf(element -> element.getKey().equals(key));
		if (rest.size() == elements.size()) {
			return this;
		}
		return rest.size() == 1 ? rest.get(0) : new CombinedContext(rest);
	}

	@Override
	public CoroutineContext plus(CoroutineContext context) {
		return plus(this, context);
	}
}
