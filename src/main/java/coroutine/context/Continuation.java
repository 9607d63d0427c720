package coroutine.context;

/**
 * Continuation of a coroutine.
 */
public interface Continuation {
	/**
	 * The context of the coroutine that corresponds to this continuation.
	 */
	CoroutineContext getContext();

	/**
	 * Resumes the corresponding coroutine with the given result.
	 */
	void resumeWith(Object result);
}
