/*
 * Does the host app's part for GameNotification under Robolectric: creates the notification
 * channel, builds two games' notifications from data maps, posts them, then applies their compact
 * and expanded views and prints what they show.
 */
package app.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class GameNotificationExample {

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The host app has a launcher activity, which the notification opens when tapped.
    ComponentName launcher = new ComponentName(context, "app.MainActivity");
    // Registering the component alone does not make it a launcher; the intent filter added below
    // gives it the MAIN action and LAUNCHER category, so a query for this package's launcher
    // activity can resolve to app.MainActivity.
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // The channel id "game" must match the id passed to Notification.Builder in show, or the
    // notification is posted to a channel that was never created; IMPORTANCE_LOW is the channel's
    // importance.
    manager.createNotificationChannel(new NotificationChannel("game", "Game", NotificationManager.IMPORTANCE_LOW));

    // Writes a real 400x300 PNG into the cache directory so the first notification's
    // opponentImagePath points at a decodable file; the try-with-resources closes the stream
    // before anything reads the file.
    File avatar = new File(context.getCacheDir(), "opponent.png");
    Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    // Color.rgb(200, 80, 40) is 0xffc85028 (c8 = 200, 50 = 80, 28 = 40), so an unscaled decode of
    // this image prints ffc85028 as its centre pixel in avatar.
    picture.eraseColor(Color.rgb(200, 80, 40));
    try (FileOutputStream out = new FileOutputStream(avatar)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    // A device decodes no image from a missing file.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    // One GameNotification serves both notifications; show passes it to each call.
    GameNotification gameNotification = new GameNotification(context);

    Map<String, Object> yourTurn = new HashMap<>();
    yourTurn.put("isPlayerTurn", true);
    yourTurn.put("opponentName", "Ann");
    yourTurn.put("platformName", "Club Server");
    yourTurn.put("playerSide", "black");
    yourTurn.put("whoseTurn", "black");
    // The two clocks use different boxed number types (Integer here, Long next line, Double in the
    // second map).
    yourTurn.put("userClockMs", 300_000);
    yourTurn.put("opponentClockMs", 3_725_000L);
    // int plus long widens to long, so the deadline is a long in milliseconds, 90 seconds after
    // now.
    yourTurn.put("userTurnDeadlineMs", System.currentTimeMillis() + 90_000);
    yourTurn.put("opponentImagePath", avatar.getPath());
    show(context, manager, gameNotification, 1, yourTurn);

    Map<String, Object> theirTurn = new HashMap<>();
    theirTurn.put("mode", "online");
    theirTurn.put("isPlayerTurn", false);
    theirTurn.put("opponentName", "Bo");
    theirTurn.put("playerSide", "white");
    theirTurn.put("whoseTurn", "black");
    theirTurn.put("userClockMs", 65_000.7);
    theirTurn.put("opponentClockMs", 42_000);
    // This file is never written, so no image can be decoded from it.
    theirTurn.put("opponentImagePath", new File(context.getCacheDir(), "missing.png").getPath());
    show(context, manager, gameNotification, 2, theirTurn);
  }

  /**
   * Builds the notification for one data map, posts it under id, reads back what the shadow
   * manager holds for that id and prints its flags, colour, tap target and the text of both
   * layouts.
   */
  static void show(Context context, NotificationManager manager, GameNotification gameNotification,
      int id, Map<String, Object> data) {
    // The builder is bound to the "game" channel, the second argument is "game-" plus the id, and
    // the cast assumes buildNotification returns a Notification.
    Notification notification = (Notification) gameNotification.buildNotification(
        new Notification.Builder(context, "game"), "game-" + id, data, null);
    manager.notify(id, notification);
    // Reading the notification back from the shadow manager prints what was posted under this id,
    // not the local object.
    Notification posted = shadowOf(manager).getNotification(id);
    // Ongoing is tested with a bit mask on flags; the tap target is the component class of the
    // intent saved in the shadow of contentIntent, or "nothing" when there is none.
    System.out.println("notification " + id + " posted: " + (posted != null)
        + ", ongoing " + ((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        + ", colour #" + Integer.toHexString(posted.color)
        + ", tap opens " + (posted.contentIntent == null ? "nothing"
            : shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName()));

    // RemoteViews.apply inflates the compact layout into real views under a throwaway FrameLayout
    // parent so findViewById can read them.
    View compact = posted.contentView.apply(context, new FrameLayout(context));
    System.out.println("  compact:  " + text(compact, ViewIds.compactNameText) + " | "
        + clock(compact, ViewIds.compactClockText, ViewIds.compactClockChronometer));

    // bigContentView is the expanded layout; the rows below read its views by the ViewIds
    // constants.
    View expanded = posted.bigContentView.apply(context, new FrameLayout(context));
    System.out.println("  row 1:    " + text(expanded, ViewIds.youLabel)
        + (expanded.findViewById(ViewIds.youMarker).getVisibility() == View.VISIBLE ? " (marker)" : "")
        + " | " + clock(expanded, ViewIds.userClockText, ViewIds.userClockChronometer));
    // The opponent's turn label is printed only when it is visible, in parentheses after the name.
    System.out.println("  row 2:    " + avatar(expanded) + " " + text(expanded, ViewIds.nameText)
        + (expanded.findViewById(ViewIds.opponentTurnLabel).getVisibility() == View.VISIBLE
            ? " (" + text(expanded, ViewIds.opponentTurnLabel) + ")" : "")
        + " | " + clock(expanded, ViewIds.opponentClockText, ViewIds.opponentClockChronometer));
    System.out.println("  row 3:    " + text(expanded, ViewIds.moveText));
    System.out.println("  row 4:    " + text(expanded, ViewIds.platformText));
  }

  static String text(View root, int id) {
    // String.valueOf makes a null text print as "null" instead of throwing.
    return String.valueOf(((TextView) root.findViewById(id)).getText());
  }

  /**
   * A visible chronometer wins over the text view: with a base 90,000 ms past elapsedRealtime it
   * prints 90 s, since the division truncates (89,999 ms gives 89).
   */
  static String clock(View root, int textId, int chronometerId) {
    Chronometer chronometer = root.findViewById(chronometerId);
    if (chronometer.getVisibility() == View.VISIBLE) {
      long seconds = (chronometer.getBase() - android.os.SystemClock.elapsedRealtime()) / 1000;
      return "running countdown from " + seconds + " s" + (chronometer.isCountDown() ? "" : " (counting up)");
    }
    TextView text = root.findViewById(textId);
    // With neither view visible the row reports "no clock".
    return text.getVisibility() == View.VISIBLE ? "static " + text.getText() : "no clock";
  }

  /**
   * Assumes the ImageView holds a BitmapDrawable and prints its size and centre pixel; for the
   * 400x300 file that pixel is (200, 150).
   */
  static String avatar(View root) {
    Drawable drawable = ((ImageView) root.findViewById(ViewIds.avatarImage)).getDrawable();
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    return "[avatar " + bitmap.getWidth() + "x" + bitmap.getHeight() + " #"
        + Integer.toHexString(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) + "]";
  }
}
