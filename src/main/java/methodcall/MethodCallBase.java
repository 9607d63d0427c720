/*
 * A method call as a handler sees it: its method name, its arguments and the result to reply on.
 */
package methodcall;

public abstract class MethodCallBase {

  public abstract Object getArgument(String key);

  public abstract String getMethod();

  public abstract boolean hasArgument(String key);

  public abstract MethodResult getResult();

  /** False unless a subclass knows the call was cancelled. */
  public boolean isCancelled() {
    return false;
  }
}
