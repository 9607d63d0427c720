/*
 * Chooses the scope a heartbeat is reported under for a given SDK name; each scope carries a fixed
 * integer code from 0 to 3.
 */
package heartbeat;

public interface HeartbeatPolicy {

  HeartbeatScope getHeartbeatScope(String interopSdk);

  /** Scopes a heartbeat can be reported under. */
  enum HeartbeatScope {
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    public final int value;

    HeartbeatScope(int value) {
      this.value = value;
    }

    /**
     * Returns a new array on each call, in ascending code order.
     */
    public static HeartbeatScope[] allScopes() {
      return new HeartbeatScope[]{NONE, SDK, GLOBAL, COMBINED};
    }

    public int getValue() {
      return this.value;
    }
  }
}
