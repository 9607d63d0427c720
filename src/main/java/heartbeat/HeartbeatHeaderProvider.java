/*
 * Asynchronous source of the encoded heartbeat header string.
 */
package heartbeat;

import H2.i_2;

public interface HeartbeatHeaderProvider {
  i_2<String> getHeartbeatsHeader();
}
