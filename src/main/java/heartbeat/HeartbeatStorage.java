/*
 * Keeps heartbeats in SharedPreferences named after the persistence key, so that every instance
 * made for the same key sees the same data: per user agent, the set of days (yyyy-MM-dd, UTC) a
 * heartbeat was stored on, and the day of the last global heartbeat.
 */
package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Each instance made for the same persistence key opens the same preferences file, so one
 * instance's writes are visible to another. The synchronized methods lock only this instance, not
 * the file.
 */
public class HeartbeatStorage {
  /**
   * getHeartbeats and clearHeartbeats select keys by this prefix, so neither ever returns or
   * removes the GLOBAL_KEY entry.
   */
  public static final String AGENT_PREFIX = "agent.";
  public static final String GLOBAL_KEY = "global";

  public final SharedPreferences preferences;

  public HeartbeatStorage(Context context, String persistenceKey) {
    this.preferences =
        context.getSharedPreferences("heartbeat-storage-" + persistenceKey, Context.MODE_PRIVATE);
  }

  /**
   * UTC and a US locale make the day string independent of the device's zone and language. For
   * example, millis 86_400_005 gives 1970-01-02.
   */
  public static String day(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  public synchronized void storeHeartbeat(long millis, String userAgent) {
    String key = AGENT_PREFIX + userAgent;
    // The stored set is copied before adding, because the set returned by getStringSet is not to
    // be modified in place.
    Set<String> dates = new HashSet<>(preferences.getStringSet(key, new HashSet<>()));
    // add returns false when the day is already present, so a second heartbeat on the same day
    // writes nothing. commit writes synchronously.
    if (dates.add(day(millis))) {
      preferences.edit().putStringSet(key, dates).commit();
    }
  }

  public synchronized List<HeartbeatRecord> getHeartbeats() {
    List<HeartbeatRecord> records = new ArrayList<>();
    // Copying into a TreeMap orders records by agent name. Each record's days are then sorted,
    // which for yyyy-MM-dd strings is chronological order.
    for (Map.Entry<String, ?> entry : new TreeMap<>(preferences.getAll()).entrySet()) {
      if (entry.getKey().startsWith(AGENT_PREFIX)) {
        List<String> dates = new ArrayList<>((Set<String>) entry.getValue());
        dates.sort(null);
        records.add(new HeartbeatRecord(entry.getKey().substring(AGENT_PREFIX.length()), dates));
      }
    }
    return records;
  }

  public synchronized void clearHeartbeats() {
    SharedPreferences.Editor editor = preferences.edit();
    // All removals share one editor and are committed together. The global day is left in place.
    for (String key : preferences.getAll().keySet()) {
      if (key.startsWith(AGENT_PREFIX)) {
        editor.remove(key);
      }
    }
    editor.commit();
  }

  public synchronized boolean shouldSendGlobalHeartbeat(long millis) {
    // A heartbeat is due whenever the stored day differs from the day of millis. That includes the
    // case where no day is stored, since null never equals a formatted day.
    return !day(millis).equals(preferences.getString(GLOBAL_KEY, null));
  }

  public synchronized void recordGlobalHeartbeat() {
    // This stores today's wall-clock day, not a day passed in. A check made with a different time
    // can therefore still report a heartbeat as due.
    preferences.edit().putString(GLOBAL_KEY, day(System.currentTimeMillis())).commit();
  }
}
