/*
 * The tests build HeartbeatController through its component factory, backed by a stub container,
 * and check it together with a HeartbeatStorage on the same "test" key. The controller records
 * today's heartbeat for the agent reported by the stub. getHeartbeatsHeader drains the stored
 * records into a gzip-compressed JSON header in URL-safe Base64, which decode unpacks. Recording
 * needs at least one subscriber and an unlocked user. Storage tests use millis near the epoch so
 * that the days are known.
 */
package heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a3.D_2;
import a3.c_2;

import android.content.Context;
import android.os.UserManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import l3.b_2;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatControllerTest {
  static final long DAY = 24 * 3600 * 1000L;
  final Context context = RuntimeEnvironment.getApplication();
  /**
   * Tasks run on the calling thread, so asynchronous work happens inline.
   */
  final Executor direct = Runnable::run;
  final HeartbeatStorage storage = new HeartbeatStorage(context, "test");

  /**
   * The stub returns the application context for Context and an X2.e_2 for other types. For sets
   * it returns the given subscribers, for providers a lambda yielding a u3.i_2 that returns
   * "agent/1", and for executors the direct one.
   */
  HeartbeatController built(Set<HeartbeatSubscriber> subscribers) {
    return HeartbeatController.createComponent().factory.a(new c_2.d_2() {
      public <T> T a(Class<T> type) {
        return (T) (type == Context.class ? context : new X2.e_2("test"));
      }

      public <T> Set<T> g(Class<T> type) {
        return (Set<T>) subscribers;
      }

      public <T> b_2<T> b(Class<T> type) {
        return () -> (T) (u3.i_2) () -> "agent/1";
      }

      public <T> T d(D_2<T> type) {
        return (T) direct;
      }
    });
  }

  static JSONObject decode(String header) throws Exception {
    // These flags match how the header is encoded: URL-safe alphabet, no padding and no line
    // wraps.
    byte[] gzip = Base64.decode(header, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
      return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
    }
  }

  @Test
  public void recordsAndDrainsHeartbeatsIntoHeader() throws Exception {
    HeartbeatController controller = built(Set.of(new HeartbeatSubscriber() {}));
    controller.recordHeartbeatAsync().get();
    JSONObject json = decode(controller.getHeartbeatsHeader().get());
    assertEquals("2", json.getString("version"));
    JSONObject entry = json.getJSONArray("heartbeats").getJSONObject(0);
    assertEquals("agent/1", entry.getString("agent"));
    assertEquals(HeartbeatStorage.day(System.currentTimeMillis()), entry.getJSONArray("dates").getString(0));
    // The first header read drained storage, so a second read lists no heartbeats.
    assertEquals(0, decode(controller.getHeartbeatsHeader().get()).getJSONArray("heartbeats").length());
    // The first query reports GLOBAL and the second reports NONE, so a query also marks today's
    // global heartbeat as sent.
    assertEquals(HeartbeatPolicy.HeartbeatScope.GLOBAL, controller.getHeartbeatScope("sdk"));
    assertEquals(HeartbeatPolicy.HeartbeatScope.NONE, controller.getHeartbeatScope("sdk"));
  }

  @Test
  public void recordsNothingWithoutSubscribersOrWhenLocked() throws Exception {
    // With an empty subscriber set, recording stores nothing.
    built(Set.of()).recordHeartbeatAsync().get();
    assertEquals(List.of(), storage.getHeartbeats());

    // With the user locked, recording writes nothing and the header is an empty string. A
    // heartbeat stored directly is not drained by that read.
    shadowOf(context.getSystemService(UserManager.class)).setUserUnlocked(false);
    HeartbeatController locked = built(Set.of(new HeartbeatSubscriber() {}));
    locked.recordHeartbeatAsync().get();
    assertEquals(List.of(), storage.getHeartbeats());
    storage.storeHeartbeat(0, "agent/1");
    assertEquals("", locked.getHeartbeatsHeader().get());
    assertEquals(1, storage.getHeartbeats().size());
  }

  @Test
  public void storageKeepsEachDayOncePerAgentAcrossInstances() {
    // DAY+5 and DAY+9 fall on the same UTC day, so agent "a" keeps two dates. Records come back
    // sorted by agent, "a" before "b".
    storage.storeHeartbeat(DAY + 5, "a");
    storage.storeHeartbeat(DAY + 9, "a");
    storage.storeHeartbeat(2 * DAY, "a");
    storage.storeHeartbeat(DAY, "b");
    // A fresh instance on the same key reads the same stored data.
    List<HeartbeatRecord> records = new HeartbeatStorage(context, "test").getHeartbeats();
    assertEquals(2, records.size());
    assertEquals(List.of("1970-01-02", "1970-01-03"), records.get(0).getDates());
    assertEquals(List.of("1970-01-02"), records.get(1).getDates());
    assertEquals("b", records.get(1).getUserAgent());
    new HeartbeatStorage(context, "test").clearHeartbeats();
    assertEquals(List.of(), storage.getHeartbeats());
  }

  @Test
  public void globalHeartbeatIsDueOncePerDay() {
    long now = System.currentTimeMillis();
    assertTrue(storage.shouldSendGlobalHeartbeat(now));
    storage.recordGlobalHeartbeat();
    assertFalse(new HeartbeatStorage(context, "test").shouldSendGlobalHeartbeat(now));
    // Recording today does not cover the next day, which is due again.
    assertTrue(storage.shouldSendGlobalHeartbeat(now + DAY));
  }
}
