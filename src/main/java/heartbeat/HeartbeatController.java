/*
 * Records usage heartbeats (a timestamp plus a user-agent string) into storage and later drains
 * them into a gzip-compressed, base64 header string, and also decides whether a global heartbeat
 * is due right now. Storage comes from a provider on each use. Every storage access runs while
 * holding this controller's monitor: the executor tasks lock it explicitly and getHeartbeatScope
 * is synchronized, so a record, a drain and a scope check never interleave. Both asynchronous
 * methods return an already-completed task, without touching storage, when
 * UserManagerCompat.isUserUnlocked(context) is false.
 */
package heartbeat;

import H2.i_2;
import H2.l_2;

import X2.e_2;

import a3.D_2;
import a3.c_2;
import a3.q_2;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import l3.b_2;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartbeatController implements HeartbeatHeaderProvider, HeartbeatPolicy {
  public final b_2<HeartbeatStorage> storageProvider;
  public final Set<HeartbeatSubscriber> subscribers;
  public final Executor executor;
  public final b_2<u3.i_2> userAgentProvider;
  public final Context context;

  public HeartbeatController(
      Context context,
      String persistenceKey,
      Set<HeartbeatSubscriber> subscribers,
      b_2<u3.i_2> userAgentProvider,
      Executor executor) {
    // The provider lambda builds a new HeartbeatStorage for persistenceKey on every get() call.
    this(
        () -> new HeartbeatStorage(context, persistenceKey),
        subscribers,
        executor,
        userAgentProvider,
        context);
  }

  public HeartbeatController(
      b_2<HeartbeatStorage> storageProvider,
      Set<HeartbeatSubscriber> subscribers,
      Executor subscriberExecutor,
      b_2<u3.i_2> userAgentProvider,
      Context context) {
    this.storageProvider = storageProvider;
    this.subscribers = subscribers;
    this.executor = subscriberExecutor;
    this.userAgentProvider = userAgentProvider;
    this.context = context;
  }

  public static c_2<HeartbeatController> createComponent() {
    // Requesting the Executor under the Z2.a_2 qualifier makes the container hand over that
    // specific executor, not an arbitrary Executor binding.
    D_2<Executor> qualified = D_2.a(Z2.a_2.class, Executor.class);
    return c_2.f(HeartbeatController.class, HeartbeatHeaderProvider.class, HeartbeatPolicy.class)
        .b(q_2.k(Context.class))
        .b(q_2.k(e_2.class))
        .b(q_2.m(HeartbeatSubscriber.class))
        .b(q_2.l(u3.i_2.class))
        .b(q_2.j(qualified))
        .e(
            container ->
                new HeartbeatController(
                    container.a(Context.class),
                    container.a(e_2.class).n(),
                    container.g(HeartbeatSubscriber.class),
                    container.b(u3.i_2.class),
                    container.d(qualified)))
        .d();
  }

  @Override
  public i_2<String> getHeartbeatsHeader() {
    // When UserManagerCompat.isUserUnlocked(context) is false, the result is a completed task
    // holding an empty string, and nothing stored is read or cleared.
    if (!UserManagerCompat.isUserUnlocked(this.context)) {
      return l_2.e("");
    }
    return l_2.c(
        this.executor,
        () -> {
          synchronized (HeartbeatController.this) {
            HeartbeatStorage storage = storageProvider.get();
            List<HeartbeatRecord> heartbeats = storage.getHeartbeats();
            // Clearing right after reading drains storage, so each stored heartbeat goes into at
            // most one header string.
            storage.clearHeartbeats();
            JSONArray array = new JSONArray();
            for (int i = 0; i < heartbeats.size(); i++) {
              HeartbeatRecord record = heartbeats.get(i);
              JSONObject object = new JSONObject();
              object.put("agent", record.getUserAgent());
              JSONArray dateArray = new JSONArray(record.getDates());
              object.put("dates", dateArray);
              array.put(object);
            }
            JSONObject object2 = new JSONObject();
            object2.put("heartbeats", array);
            // The resulting JSON looks like
            // {"heartbeats":[{"agent":"ua","dates":["…"]}],"version":"2"}.
            object2.put("version", "2");
            ByteArrayOutputStream bufferedOutput = new ByteArrayOutputStream();
            // Base64 flags: no padding, no wrap, URL safe
            try (Base64OutputStream encoderStream = new Base64OutputStream(
                    bufferedOutput, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(encoderStream)) {
              // Bytes pass from gzip into the base64 encoder and then into the buffer. Closing the
              // try block closes gzip first, which writes its trailer and lets the encoder flush
              // its final bytes, so the buffer is complete only after the block ends.
              gzipOutputStream.write(object2.toString().getBytes("UTF-8"));
            }
            // The buffer holds only base64 characters, so decoding it as UTF-8 loses nothing.
            return bufferedOutput.toString("UTF-8");
          }
        });
  }

  /**
   * The SDK name argument is ignored. GLOBAL is returned only when storage says one is due, and
   * recording it right away makes the next call return NONE until storage allows another.
   */
  @Override
  public synchronized HeartbeatScope getHeartbeatScope(String str) {
    long currentTime = System.currentTimeMillis();
    HeartbeatStorage storage = this.storageProvider.get();
    if (storage.shouldSendGlobalHeartbeat(currentTime)) {
      storage.recordGlobalHeartbeat();
      return HeartbeatScope.GLOBAL;
    }
    return HeartbeatScope.NONE;
  }

  public i_2<Void> recordHeartbeatAsync() {
    // With no subscribers, nothing is recorded and a completed null task is returned.
    if (this.subscribers.size() <= 0) {
      return l_2.e(null);
    }
    if (!UserManagerCompat.isUserUnlocked(this.context)) {
      return l_2.e(null);
    }
    return l_2.c(
        this.executor,
        () -> {
          synchronized (HeartbeatController.this) {
            HeartbeatStorage storage = storageProvider.get();
            long currentTime = System.currentTimeMillis();
            // The user agent is read inside the task, so it reflects the value at the moment of
            // recording.
            String userAgent = userAgentProvider.get().a();
            storage.storeHeartbeat(currentTime, userAgent);
            return null;
          }
        });
  }
}
