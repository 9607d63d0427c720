/*
 * Stand-in for the Firebase user-agent publisher: a() the current user agent.
 */
package u3;

public interface i_2 {
  String a();
}
