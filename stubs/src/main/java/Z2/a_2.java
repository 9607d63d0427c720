/*
 * Stand-in for the Firebase components' Background qualifier annotation.
 */
package Z2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface a_2 {}
