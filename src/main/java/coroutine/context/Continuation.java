package coroutine.context;

import coroutine.context.i_2;

/**
 * Continuation of a coroutine.
 */
public interface Continuation {
	/**
	 * The context of the coroutine that corresponds to this continuation.
	 */
	i_2 getContext();

	/**
	 * Resumes the corresponding coroutine with the given result.
	 */
	void resumeWith(Object result);
}
