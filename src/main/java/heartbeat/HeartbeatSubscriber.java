/*
 * A consumer of heartbeats; with none registered, the controller records nothing.
 */
package heartbeat;

public interface HeartbeatSubscriber {}
