/*
 * Stand-in for Kotlin's coroutine intrinsics: a creates an unintercepted coroutine from a function
 * with a receiver, c intercepts it (the project has no interceptors, so it comes back as is).
 */
package l5;

import coroutine.context.Continuation;
import coroutine.context.CoroutineContext;

import kotlin.ResultKt;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

public class b_2 {

  /**
   * When resumed, calls function(receiver, completion) and resumes completion with what it
   * returns, unless it suspended; a throw resumes completion with a failure.
   */
  public static Continuation a(Function2 function, Object receiver, Continuation completion) {
    return new Continuation() {
      @Override
      public CoroutineContext getContext() {
        return completion.getContext();
      }

      @Override
      public void resumeWith(Object result) {
        Object outcome;
        try {
          outcome = function.invoke(receiver, completion);
        } catch (Throwable t) {
          completion.resumeWith(ResultKt.createFailure(t));
          return;
        }
        if (outcome != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
          completion.resumeWith(outcome);
        }
      }
    };
  }

  public static Continuation c(Continuation continuation) {
    return continuation;
  }
}
