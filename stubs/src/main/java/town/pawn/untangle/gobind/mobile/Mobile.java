/*
 * Stand-in for the native game library's bindings. Each handle keeps the config it was created
 * with and the analysis events it was given, and every answer is made from them.
 */
package town.pawn.untangle.gobind.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Mobile {
  public static final String VERSION = "stand-in-1";

  /** One game: its config and the events given so far. */
  public static final class Game {
    public final String configJson;
    public final List<String> events = new ArrayList<>();

    public Game(String configJson) {
      this.configJson = configJson;
    }
  }

  public static final Map<Long, Game> games = new ConcurrentHashMap<>();
  public static final AtomicLong nextHandle = new AtomicLong(1);

  public static String getVersion() {
    return VERSION;
  }

  public static long new_(String configJson) {
    long handle = nextHandle.getAndIncrement();
    games.put(handle, new Game(configJson));
    return handle;
  }

  public static void dispose(long handle) {
    game(handle);
    games.remove(handle);
  }

  public static String currentGame(long handle) {
    return game(handle).configJson;
  }

  public static String fen(long handle) {
    try {
      return new JSONObject(game(handle).configJson).optString("fen");
    } catch (JSONException e) {
      throw new IllegalArgumentException("config is not a JSON object", e);
    }
  }

  public static synchronized String updateAnalysis(long handle, String eventJson) {
    Game game = game(handle);
    game.events.add(eventJson);
    return new JSONArray(game.events).toString();
  }

  public static synchronized String gameHistory(long handle) {
    return new JSONArray(game(handle).events).toString();
  }

  public static synchronized String moves(long handle) {
    JSONArray moves = new JSONArray();
    for (String event : game(handle).events) {
      try {
        JSONObject object = new JSONObject(event);
        if (object.has("move")) {
          moves.put(object.get("move"));
        }
      } catch (JSONException notAnObject) {
        // Events that are not JSON objects carry no move.
      }
    }
    return moves.toString();
  }

  public static Game game(long handle) {
    Game game = games.get(handle);
    if (game == null) {
      throw new IllegalArgumentException("unknown handle " + handle);
    }
    return game;
  }
}
