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
	static final i_2.c_2 A = new i_2.c_2() {};
	static final i_2.c_2 B = new i_2.c_2() {};

	static ContextElement element(i_2.c_2 key) {
		return new ContextElement(key) {};
	}

	static List<Object> folded(i_2 context) {
		return (List<Object>) context.f0(new ArrayList<>(), (Function2<List<Object>, Object, List<Object>>) (list, e) -> {
			list.add(e);
			return list;
		});
	}

	@Test
	public void emptyContextIsIdentity() {
		ContextElement a = element(A);
		assertNull(EmptyContext.INSTANCE.a(A));
		assertSame(EmptyContext.INSTANCE, EmptyContext.INSTANCE.t(A));
		assertEquals(List.of(), folded(EmptyContext.INSTANCE));
		assertSame(a, EmptyContext.INSTANCE.I(a));
	}

	@Test
	public void elementIsContextOfItself() {
		ContextElement a = element(A);
		assertSame(a, a.a(A));
		assertNull(a.a(B));
		assertSame(EmptyContext.INSTANCE, a.t(A));
		assertSame(a, a.t(B));
		assertSame(a, a.I(EmptyContext.INSTANCE));
		assertEquals(List.of(a), folded(a));
	}

	@Test
	public void plusHoldsSeveralAndReplacesSameKey() {
		ContextElement a = element(A), b = element(B), newA = element(A);
		i_2 both = a.I(b);
		assertSame(a, both.a(A));
		assertSame(b, both.a(B));
		assertEquals(List.of(a, b), folded(both));

		i_2 replaced = both.I(newA);
		assertSame(newA, replaced.a(A));
		assertEquals(List.of(b, newA), folded(replaced));
		assertSame(b, replaced.t(A));
		assertSame(EmptyContext.INSTANCE, replaced.t(A).t(B));
		assertEquals(List.of(a, b), folded(b.I(a).I(a.I(b))));
	}

	@Test
	public void derivedKeyMatchesRootAndCasts() {
		i_2.c_2 root = new i_2.c_2() {};
		ContextElement a = element(A);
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

		public i_2 getContext() {
			return EmptyContext.INSTANCE;
		}

		public void resumeWith(Object result) {
			this.result = result;
		}
	}

	@Test
	public void startCoroutineResumesCompletion() {
		Completion done = new Completion();
		CoroutineStartKt.startCoroutine((receiver, c) -> receiver + " done", "job", done);
		assertEquals("job done", done.result);

		Completion failed = new Completion();
		CoroutineStartKt.startCoroutine((receiver, c) -> {
			throw new IllegalStateException("boom");
		}, "job", failed);
		assertThrows("boom", IllegalStateException.class, () -> ResultKt.throwOnFailure(failed.result));
	}
}
