/*
 * Does the component runtime's part for HeartbeatController under Robolectric: builds the
 * controller through its component's factory with a container that resolves each declared
 * dependency, records heartbeats, and prints the headers (with their decoded JSON) and the scopes.
 */
package heartbeat;

import a3.D_2;
import a3.c_2;
import a3.q_2;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import l3.b_2;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatExample {

  /** Resolves dependencies from a map of qualified types to objects. */
  static class Container implements c_2.d_2 {
    /**
     * Lookups in d match only a key equal to one put in run, so each entry must be built with the
     * same D_2.a arguments.
     */
    final Map<D_2<?>, Object> objects = new HashMap<>();

    /**
     * Always builds the key with a null first argument, so the one entry added with a non-null
     * first argument is reachable only through d.
     */
    public <T> T a(Class<T> type) {
      return d(D_2.a(null, type));
    }

    /**
     * Returns a set of exactly one object; it fails the same way a does when the type is missing.
     */
    public <T> Set<T> g(Class<T> type) {
      return Set.of(a(type));
    }

    /**
     * The lambda calls a each time it is invoked, so the lookup happens then, not when b is
     * called.
     */
    public <T> b_2<T> b(Class<T> type) {
      return () -> a(type);
    }

    /**
     * A missing key throws instead of returning null, naming the key; the cast is unchecked.
     */
    public <T> T d(D_2<T> type) {
      if (!objects.containsKey(type)) {
        throw new IllegalStateException("unresolved dependency " + type);
      }
      return (T) objects.get(type);
    }
  }

  /**
   * Undoes URL-safe Base64 without padding or wrapping, then gunzips the bytes and reads them as
   * UTF-8.
   */
  static String decode(String header) throws IOException {
    byte[] gzip = Base64.decode(header, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
      return new String(in.readAllBytes(), "UTF-8");
    }
  }

  @Test
  public void run() throws Exception {
    // Held in a one-element array so the lambda registered below reads the current value after it
    // is changed later in run; a plain local would have to stay unchanged.
    String[] agent = {"game-app/1.0 android/35"};
    ExecutorService background = Executors.newSingleThreadExecutor();
    Container container = new Container();
    container.objects.put(D_2.a(null, Context.class), RuntimeEnvironment.getApplication());
    container.objects.put(D_2.a(null, X2.e_2.class), new X2.e_2("example-app"));
    container.objects.put(D_2.a(null, HeartbeatSubscriber.class), new HeartbeatSubscriber() {});
    container.objects.put(D_2.a(null, u3.i_2.class), (u3.i_2) () -> agent[0]);
    // This is the only entry whose key is built with a non-null first argument.
    container.objects.put(D_2.a(Z2.a_2.class, java.util.concurrent.Executor.class), background);

    c_2<HeartbeatController> component = HeartbeatController.createComponent();
    System.out.println("component provides " + component.types);
    // Resolving each declared dependency before calling the factory makes the first missing one
    // throw with its key.
    for (q_2 dependency : component.dependencies) {
      container.d(dependency.type);
      System.out.println("  resolves " + dependency);
    }
    HeartbeatController controller = component.factory.a(container);

    // get blocks until each record finishes, so the second record runs only after the agent string
    // has changed.
    controller.recordHeartbeatAsync().get();
    agent[0] = "game-app/1.1 android/35";
    controller.recordHeartbeatAsync().get();
    String header = controller.getHeartbeatsHeader().get();
    System.out.println("header: " + header);
    System.out.println("  json: " + decode(header));
    // The header is read twice in a row so both results can be compared.
    header = controller.getHeartbeatsHeader().get();
    System.out.println("header again: " + header);
    System.out.println("  json: " + decode(header));
    // The scope is also asked for twice with the same name.
    System.out.println("scope: " + controller.getHeartbeatScope("example"));
    System.out.println("scope again: " + controller.getHeartbeatScope("example"));
    background.shutdown();
  }
}
