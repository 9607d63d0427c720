/*
 * Stand-in for the Tasks API's Tasks: e gives a completed task, c runs a Callable on an executor
 * and completes the task with its result or its exception.
 */
package H2;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class l_2 {
  public static <T> i_2<T> e(T result) {
    i_2<T> task = new i_2<>();
    task.complete(result);
    return task;
  }

  public static <T> i_2<T> c(Executor executor, Callable<T> callable) {
    i_2<T> task = new i_2<>();
    executor.execute(() -> {
      try {
        task.complete(callable.call());
      } catch (Exception e) {
        task.completeExceptionally(e);
      }
    });
    return task;
  }
}
