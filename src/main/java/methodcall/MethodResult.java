/*
 * The reply to a method call: a success value or an error.
 */
package methodcall;

public interface MethodResult {

  void success(Object result);

  void error(String errorCode, String errorMessage, Object errorDetails);
}
