/*
 * The days on which heartbeats were stored for one user agent.
 */
package heartbeat;

import java.util.List;

public final class HeartbeatRecord {
  public final String userAgent;
  public final List<String> dates;

  public HeartbeatRecord(String userAgent, List<String> dates) {
    this.userAgent = userAgent;
    this.dates = dates;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public List<String> getDates() {
    return dates;
  }
}
