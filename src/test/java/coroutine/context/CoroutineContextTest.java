/*
 * The tests check the context algebra: the empty context, an element acting as a context of
 * itself, combining with plus, removing with minusKey, ordering with fold, derived keys, and
 * startCoroutine resuming its completion with a value or a failure. Elements are anonymous
 * ContextElement subclasses keyed by the distinct keys A and B. assertSame is used where an
 * existing object must be returned rather than a new one.
 */
package coroutine.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;

import org.junit.Test;

public class CoroutineContextTest {
	static final CoroutineContext.Key A = new CoroutineContext.Key() {};
	static final CoroutineContext.Key B = new CoroutineContext.Key() {};

	static ContextElement element(CoroutineContext.Key key) {
		return new ContextElement(key) {};
	}

	/**
	 * Elements are collected into a list in fold order so that tests can check ordering.
	 */
	static List<Object> folded(CoroutineContext context) {
		return (List<Object>) context.fold(new ArrayList<>(), (Function2<List<Object>, Object, List<Object>>) (list, e) -> {
			list.add(e);
			return list;
		});
	}

	@Test
	public void emptyContextIsIdentity() {
		ContextElement a = element(A);
		assertNull(EmptyContext.INSTANCE.get(A));
		// The empty context is neutral: removing a key returns the empty singleton itself, and
		// plus returns the added element itself.
		assertSame(EmptyContext.INSTANCE, EmptyContext.INSTANCE.minusKey(A));
		assertEquals(List.of(), folded(EmptyContext.INSTANCE));
		assertSame(a, EmptyContext.INSTANCE.plus(a));
	}

	@Test
	public void elementIsContextOfItself() {
		ContextElement a = element(A);
		assertSame(a, a.get(A));
		assertNull(a.get(B));
		// Removing an element's own key leaves the empty context. Removing any other key returns
		// the element unchanged.
		assertSame(EmptyContext.INSTANCE, a.minusKey(A));
		assertSame(a, a.minusKey(B));
		assertSame(a, a.plus(EmptyContext.INSTANCE));
		assertEquals(List.of(a), folded(a));
	}

	@Test
	public void plusHoldsSeveralAndReplacesSameKey() {
		ContextElement a = element(A), b = element(B), newA = element(A);
		CoroutineContext both = a.plus(b);
		assertSame(a, both.get(A));
		assertSame(b, both.get(B));
		assertEquals(List.of(a, b), folded(both));

		// Adding an element whose key is already present drops the old element and puts the new
		// one last in fold order, giving b then newA.
		CoroutineContext replaced = both.plus(newA);
		assertSame(newA, replaced.get(A));
		assertEquals(List.of(b, newA), folded(replaced));
		// After A is removed only b remains, and it is returned as b itself rather than a wrapper.
		assertSame(b, replaced.minusKey(A));
		assertSame(EmptyContext.INSTANCE, replaced.minusKey(A).minusKey(B));
		// Trace: b.plus(a) gives [b, a]. Adding [a, b] onto that replaces a, leaving [b, a], then
		// replaces b, moving it to the end. The result is [a, b].
		assertEquals(List.of(a, b), folded(b.plus(a).plus(a.plus(b))));
	}

	@Test
	public void derivedKeyMatchesRootAndCasts() {
		CoroutineContext.Key root = new CoroutineContext.Key() {};
		ContextElement a = element(A);
		// The derived key inherits root as its rootKey through middle. It matches root and itself
		// but not middle, and its cast function accepts only a.
		ElementKey middle = new ElementKey(root, e -> null) {};
		ElementKey derived = new ElementKey(middle, e -> e == a ? e : null) {};
		assertSame(root, derived.rootKey);
		assertTrue(derived.matches(root) && derived.matches(derived));
		assertTrue(!derived.matches(middle));
		assertSame(a, derived.cast(a));
		assertNull(derived.cast(element(B)));
	}

	static class Completion implements Continuation {
		Object result;

		public CoroutineContext getContext() {
			return EmptyContext.INSTANCE;
		}

		public void resumeWith(Object result) {
			this.result = result;
		}
	}

	@Test
	public void startCoroutineResumesCompletion() {
		Completion done = new Completion();
		// The block receives "job" as its receiver, and its return value is passed to resumeWith.
		// The continuation argument is not used.
		CoroutineStartKt.startCoroutine((receiver, c) -> receiver + " done", "job", done);
		assertEquals("job done", done.result);

		Completion failed = new Completion();
		// The exception is delivered to the completion as a failure result rather than thrown out
		// of startCoroutine. throwOnFailure rethrows it.
		CoroutineStartKt.startCoroutine((receiver, c) -> {
			throw new IllegalStateException("boom");
		}, "job", failed);
		assertThrows("boom", IllegalStateException.class, () -> ResultKt.throwOnFailure(failed.result));
	}
}
