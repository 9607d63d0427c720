/*
 * The tests run GameNotification under Robolectric and cover several things: building and posting
 * a notification from a data map, parsing that map into a Payload with defaults, binding the clock
 * row, formatting the clock and turn text, and loading avatar images. RemoteViews are inflated
 * through apply, so assertions read the views a user would see. The @Before step makes bitmap
 * decoding reject invalid data, so the avatar checks depend on real PNG files that image writes
 * into the cache directory.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class GameNotificationTest {
  Context context = RuntimeEnvironment.getApplication();
  GameNotification notification = new GameNotification(context);
  GameNotification.Payload.Companion parser = GameNotification.Payload.Companion;

  @Before
  public void decodeAsADevice() {
    // With invalid data rejected, decoding a path that holds no image yields no bitmap rather than
    // a placeholder. The null check in the avatar test depends on this.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
  }

  File image(String name, int width, int height) throws Exception {
    File file = new File(context.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // This writes a blank PNG of the requested size. Only its width and height matter to the
      // tests.
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  View apply(RemoteViews views) {
    // The views are inflated into a fresh parent so that child views can be looked up by id.
    return views.apply(context, new FrameLayout(context));
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void buildsAndPostsGameNotification() {
    // A launcher activity with a MAIN/LAUNCHER filter is registered here. The content-intent
    // assertion later expects this component as the target.
    ComponentName launcher = new ComponentName(context, "app.Main");
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    // The map leaves out mode, image path and deadline, so those take their defaults. The result
    // is cast straight to Notification, so the call is expected to finish without suspending even
    // with a null continuation.
    Notification built = (Notification) notification.buildNotification(new Notification.Builder(context, "game"), "g1",
        Map.of("opponentName", "Ann", "isPlayerTurn", true, "userClockMs", 61_000), null);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.notify(1, built);
    Notification posted = shadowOf(manager).getNotification(1);
    assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(launcher, shadowOf(posted.contentIntent).getSavedIntent().getComponent());
    assertEquals(0xFF2E7D32, posted.color);
    assertEquals(DrawableIds.smallIcon, posted.getSmallIcon().getResId());
    assertEquals("Ann", text(apply(posted.contentView), ViewIds.compactNameText));
    View expanded = apply(posted.bigContentView);
    assertEquals("Your move", text(expanded, ViewIds.moveText));
    // 61_000 ms is shown as minutes and seconds, 1:01.
    assertEquals("1:01", text(expanded, ViewIds.userClockText));
    assertEquals("On WhitePawn", text(expanded, ViewIds.platformText));
    // With no opponentImagePath, the avatar shows the default drawable resource.
    assertEquals(DrawableIds.defaultAvatar,
        shadowOf(((ImageView) expanded.findViewById(ViewIds.avatarImage)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void fromMapDefaultsMissingAndMistypedValues() {
    // The expected defaults are listed in constructor order. In the second map every key has the
    // wrong type or an empty path, and the result still equals the defaults. So mistyped values
    // are ignored rather than converted, and the string "5" is not parsed.
    GameNotification.Payload defaults =
        new GameNotification.Payload("sp", false, "Opponent", "WhitePawn", "white", "white", 0, 0, 0, 0, null);
    assertEquals(defaults, parser.fromMap(Map.of()));
    assertEquals(defaults, parser.fromMap(Map.of("mode", 1, "isPlayerTurn", "true", "opponentName", 2,
        "userClockMs", "5", "opponentImagePath", "")));
    // Any Number type is accepted: the double 1.9 becomes 1 and the integer 7 stays 7.
    GameNotification.Payload numbers = parser.fromMap(Map.of("userClockMs", 1.9, "opponentTurnDeadlineMs", 7));
    assertEquals(1, numbers.getUserClockMs());
    assertEquals(7, numbers.getOpponentTurnDeadlineMs());
  }

  @Test
  public void bindClockRowHidesShowsTextOrRunsCountdown() {
    RemoteViews views = new RemoteViews(context.getPackageName(), LayoutIds.compactLayout);
    // A zero clock with no deadline hides both the text and the chronometer.
    int text = ViewIds.compactClockText, chrono = ViewIds.compactClockChronometer;
    notification.bindClockRow(views, text, chrono, 0, 0);
    View none = apply(views);
    assertEquals(View.GONE, none.findViewById(text).getVisibility());
    assertEquals(View.GONE, none.findViewById(chrono).getVisibility());

    // A clock of 65_000 with no deadline shows fixed text 1:05 and hides the chronometer.
    notification.bindClockRow(views, text, chrono, 65_000, 0);
    View fixed = apply(views);
    assertEquals("1:05", text(fixed, text));
    assertEquals(View.GONE, fixed.findViewById(chrono).getVisibility());

    // A future deadline switches the row to a countdown chronometer and hides the text. Its base
    // is the deadline mapped onto elapsedRealtime, so about 90 s remain. The 85 to 90 s window
    // allows for time spent running the test.
    notification.bindClockRow(views, text, chrono, 65_000, System.currentTimeMillis() + 90_000);
    View running = apply(views);
    Chronometer chronometer = running.findViewById(chrono);
    assertEquals(View.GONE, running.findViewById(text).getVisibility());
    assertTrue(chronometer.getVisibility() == View.VISIBLE && chronometer.isCountDown());
    long left = chronometer.getBase() - android.os.SystemClock.elapsedRealtime();
    assertTrue(left > 85_000 && left <= 90_000);
  }

  @Test
  public void formatsClockAndTurnLabel() {
    // 65_999 ms gives 1:05, so partial seconds are dropped, not rounded. 3_725_000 ms is 1 h 2 min
    // 5 s and gains an hours field.
    assertEquals("1:05", notification.formatClock(65_999));
    assertEquals("1:02:05", notification.formatClock(3_725_000));
    assertEquals("Your move", notification.turnLabel(parser.fromMap(Map.of("isPlayerTurn", true))));
    // With no mode given, the opponent's turn shows a thinking label. Mode "online" shows a
    // possessive move label instead.
    assertEquals("Bo is thinking\u2026", notification.turnLabel(parser.fromMap(Map.of("opponentName", "Bo"))));
    assertEquals("Bo's move", notification.turnLabel(parser.fromMap(Map.of("opponentName", "Bo", "mode", "online"))));
  }

  @Test
  public void avatarCacheReusesRetriesAndSamples() throws Exception {
    // A 1000x600 source comes back 250 wide, a reduction by a factor of 4. A repeat call returns
    // the cached instance. After that bitmap is recycled, a new one is decoded.
    String path = image("a.png", 1000, 600).getPath();
    Bitmap first = notification.loadAvatar(path);
    assertEquals(250, first.getWidth());
    assertSame(first, notification.loadAvatar(path));
    first.recycle();
    assertNotSame(first, notification.loadAvatar(path));

    // A path with no file returns null, and that null is not cached: once the file exists, the
    // next call decodes it at its full width of 287.
    String later = new File(context.getCacheDir(), "later.png").getPath();
    assertNull(notification.loadAvatar(later));
    image("later.png", 287, 100);
    assertEquals(287, notification.loadAvatar(later).getWidth());
    // For the 1000x600 file, a requested size of 600 keeps the full width of 1000, while 500
    // halves it to 500.
    assertEquals(1000, notification.decodeSampledBitmap(path, 600).getWidth());
    assertEquals(500, notification.decodeSampledBitmap(path, 500).getWidth());
  }
}
