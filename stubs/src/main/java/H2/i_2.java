/*
 * Stand-in for a Tasks API task: a future whose result the caller can wait for.
 */
package H2;

import java.util.concurrent.CompletableFuture;

public class i_2<T> extends CompletableFuture<T> {}
