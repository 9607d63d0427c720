/*
 * Builds an ongoing, custom-view notification for a game in progress from a loosely typed data
 * map. buildNotification first parses the map into an immutable Payload, then fills a compact and
 * an expanded RemoteViews from it, then configures the supplied builder and returns the built
 * Notification. Both views rely on bindClockRow, which chooses between a live countdown
 * chronometer, a static time string, or nothing. The expanded view's avatar is decoded from a file
 * path and kept in two instance fields, so repeated builds for the same path reuse one bitmap
 * instead of decoding it again.
 */
package app.notification;

import template.NotificationTemplate;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import kotlin.coroutines.Continuation;

import java.util.Map;
import java.util.Objects;

/**
 * Ongoing notification showing opponent details, the current move, and both players'
 * clocks.
 *
 * Compact view (collapsed): opponent name · user's clock.
 * Expanded view:
 *   - Row 1: icon · "You" · user's clock
 *   - Row 2: opponent avatar (or default avatar) · opponent name · opponent's clock
 *   - Row 3: "Your move" / "<name>'s move" / "<name> is thinking…" (single TextView)
 *   - Row 4: "On <platform>"
 *
 * Avatar images are downsampled toward 144 px before being placed in the RemoteViews.
 *
 * Data keys expected in the data map:
 *   mode                   String (optional, default "sp")
 *   isPlayerTurn           Boolean
 *   opponentName           String
 *   platformName           String
 *   playerSide             "white" | "black"
 *   whoseTurn              "white" | "black"
 *   userClockMs            Number — user's remaining time in ms (optional, default 0)
 *   opponentClockMs        Number — opponent's remaining time in ms (optional, default 0)
 *   userTurnDeadlineMs     Number — epoch ms when user's turn ends (optional)
 *   opponentTurnDeadlineMs Number — epoch ms when opponent's turn ends (optional)
 *   opponentImagePath      String — local file path to opponent avatar (optional)
 */
public final class GameNotification extends NotificationTemplate {

    public final Context context;
    /**
     * Path of the file behind cachedAvatar; loadAvatar compares it with the requested path to
     * decide whether the cached bitmap can be reused.
     */
    public String lastAvatarPath;
    /**
     * Last decoded avatar, possibly null when decoding failed; it lives across buildNotification
     * calls on the same instance.
     */
    public Bitmap cachedAvatar;

    public GameNotification(Context ctx) {
        super(ctx);
        this.context = ctx;
    }

    // ── Template implementation ─────────────────────────────────────────────

    @Override
    public Object buildNotification(
            Notification.Builder builder,
            String id,
            Map data,
            Continuation cont) {

        // Parsing happens once up front, so every binding step below reads the same defaulted
        // values and never touches the raw map.
        var payload = Payload.Companion.fromMap(data);

        // The compact view is shown when the notification is collapsed; the expanded one is set as
        // the big content view below.
        var compactView = new RemoteViews(context.getPackageName(), LayoutIds.compactLayout);
        bindCompactView(compactView, payload);

        var expandedView = new RemoteViews(context.getPackageName(), LayoutIds.expandedLayout);
        bindExpandedView(expandedView, payload);

        var launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());

        // The launch intent can be null when the package has no launcher activity, in which case
        // the notification is built without a tap action.
        if (launchIntent != null) {
            // NEW_TASK is needed because the activity is started from outside an activity context
            // when the user taps the notification.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent and
        // refresh its intent, and FLAG_IMMUTABLE keeps receivers from altering it, which newer
        // Android versions require an explicit mutability flag for.
        PendingIntent pendingIntent = launchIntent != null
                ? PendingIntent.getActivity(
                        context,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : null;

        builder.setSmallIcon(DrawableIds.smallIcon);
        builder.setColor(ContextCompat.getColor(context, ColorIds.accentColor));
        // Ongoing keeps the notification from being swiped away, and only-alert-once stops each
        // clock update under the same ID from sounding or vibrating again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(false);
        // The decorated style keeps the system header, icon and accent color around the two custom
        // views, so the layouts only hold game content.
        builder.setStyle(new Notification.DecoratedCustomViewStyle());
        builder.setCustomContentView(compactView);
        builder.setCustomBigContentView(expandedView);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }

    // ── Clock helpers ────────────────────────────────────────────────────────

    /**
     * Shows a running countdown Chronometer when [deadlineMs] is set,
     * or a static time string when [clockMs] > 0,
     * or hides both views when there is no time data.
     */
    public void bindClockRow(
            RemoteViews rv,
            int textId,
            int chronometerId,
            long clockMs,
            long deadlineMs) {

        // Zero or negative values in both arguments count as no time data, which is also what
        // Payload uses as its default for missing clocks.
        boolean hasClock = clockMs > 0 || deadlineMs > 0;

        if (!hasClock) {
            rv.setViewVisibility(textId, View.GONE);
            rv.setViewVisibility(chronometerId, View.GONE);
            return;
        }

        if (deadlineMs > 0) {
            // The deadline is in wall-clock epoch ms while Chronometer bases use elapsedRealtime,
            // so only the remaining duration is carried over; a deadline already in the past
            // clamps to zero instead of counting upward.
            long remainingMs = Math.max(
                    deadlineMs - System.currentTimeMillis(), 0L);
            // A counting-down chronometer displays base minus now, so a deadline 90 000 ms ahead
            // gives base = elapsedRealtime + 90 000 and the view starts at 1:30 and keeps ticking
            // without further builds.
            long base = android.os.SystemClock.elapsedRealtime() + remainingMs;
            rv.setViewVisibility(textId, View.GONE);
            rv.setViewVisibility(chronometerId, View.VISIBLE);
            rv.setChronometer(chronometerId, base, null, true);
            rv.setChronometerCountDown(chronometerId, true);
        } else {
            rv.setViewVisibility(textId, View.VISIBLE);
            rv.setViewVisibility(chronometerId, View.GONE);
            // The static text is a snapshot taken when the notification is built and only changes
            // when it is rebuilt.
            rv.setTextViewText(textId, formatClock(clockMs));
        }
    }

    /** Formats milliseconds as M:SS or H:MM:SS. */
    public String formatClock(long ms) {
        // Example: 3 725 000 ms gives total 3725 s, hours 1, minutes 125 / 60 = 2, seconds 5, so
        // "1:02:05"; 65 000 ms has no hours and gives "1:05". Sub-second remainders are truncated.
        long total   = ms / 1000;
        long hours   = total / 3600;
        long minutes = (total % 3600) / 60;
        long seconds = total % 60;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
    }

    // ── View binding ─────────────────────────────────────────────────────────

    public void bindCompactView(RemoteViews rv, Payload p) {
        // The collapsed view always shows the user's clock, using the user deadline whatever the
        // turn, unlike the expanded view below.
        rv.setTextViewText(ViewIds.compactNameText, p.getOpponentName());
        bindClockRow(rv,
                ViewIds.compactClockText, ViewIds.compactClockChronometer,
                p.getUserClockMs(), p.getUserTurnDeadlineMs());
    }

    public void bindExpandedView(RemoteViews rv, Payload p) {
        // Turn-dependent visibility and which clock runs are decided by comparing the side
        // strings, not by the isPlayerTurn entry; with both defaults at "white" this is true.
        var isPlayerTurn = p.getWhoseTurn().equals(p.getPlayerSide());

        // Row 1 — user clock
        rv.setImageViewResource(ViewIds.turnIcon, DrawableIds.turnIcon);
        rv.setTextViewText(ViewIds.youLabel, "You");
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift
        // when the turn changes.
        rv.setViewVisibility(
                ViewIds.youMarker,
                isPlayerTurn ? View.VISIBLE : View.INVISIBLE);
        rv.setImageViewResource(ViewIds.youMarker, DrawableIds.youMarkerIcon);
        // Only the side to move receives its deadline, so at most one chronometer runs at a time
        // and the other clock falls back to static remaining time or is hidden.
        bindClockRow(rv,
                ViewIds.userClockText, ViewIds.userClockChronometer,
                p.getUserClockMs(),
                isPlayerTurn ? p.getUserTurnDeadlineMs() : 0L);

        // Row 2 — opponent avatar + name + clock
        Bitmap avatarBitmap = null;
        var imagePath = p.getOpponentImagePath();
        // Payload already turns empty paths into null; the empty check keeps this method correct
        // for Payloads built directly through the constructor.
        if (imagePath != null && !imagePath.isEmpty()) {
            avatarBitmap = loadAvatar(imagePath);
        }

        // A missing path or a failed decode both fall back to the default avatar resource.
        if (avatarBitmap != null) {
            rv.setImageViewBitmap(ViewIds.avatarImage, avatarBitmap);
        } else {
            rv.setImageViewResource(ViewIds.avatarImage, DrawableIds.defaultAvatar);
        }

        rv.setTextViewText(ViewIds.nameText, p.getOpponentName());
        // The opponent's turn label mirrors the user's marker: exactly one of the two is visible.
        rv.setViewVisibility(
                ViewIds.opponentTurnLabel,
                isPlayerTurn ? View.INVISIBLE : View.VISIBLE);

        bindClockRow(rv,
                ViewIds.opponentClockText, ViewIds.opponentClockChronometer,
                p.getOpponentClockMs(),
                isPlayerTurn ? 0L : p.getOpponentTurnDeadlineMs());

        // Whose move
        rv.setTextViewText(ViewIds.moveText, turnLabel(p));

        // Platform
        rv.setTextViewText(ViewIds.platformText, "On " + p.getPlatformName());
    }

    /**
     * The row 3 text depends on the isPlayerTurn entry and mode; in "sp" mode the opponent's turn
     * reads "<name> is thinking…", in any other mode "<name>'s move".
     */
    public String turnLabel(Payload p) {
        if ("sp".equals(p.getMode())) {
            return p.isPlayerTurn() ? "Your move" : p.getOpponentName() + " is thinking\u2026";
        }
        return p.isPlayerTurn() ? "Your move" : p.getOpponentName() + "'s move";
    }

    /** Returns the cached avatar for the same path while it is still usable, else decodes it again. */
    public Bitmap loadAvatar(String path) {
        // The recycled check matters because a recycled bitmap can no longer be drawn, so a bitmap
        // recycled elsewhere forces a fresh decode.
        if (path.equals(lastAvatarPath) && cachedAvatar != null && !cachedAvatar.isRecycled()) {
            return cachedAvatar;
        }
        // A failed decode stores null together with the path, so the next call with the same path
        // tries decoding again instead of returning the cached null.
        cachedAvatar = decodeSampledBitmap(path, 144);
        lastAvatarPath = path;
        return cachedAvatar;
    }

    /**
     * Decodes a bitmap file, downsampled by the largest power of two that keeps
     * its larger side at least [targetSizePx] pixels. Returns null on failure.
     */
    public Bitmap decodeSampledBitmap(String path, int targetSizePx) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass only reads the image dimensions into opts without allocating pixels, so
        // the sample size can be chosen before the full decode.
        opts.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeFile(path, opts);
        } catch (Throwable t) {
            return null;
        }

        // Non-positive dimensions mean the file could not be read as an image.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;

        // Example with a 1000×600 file and target 144: 1000/2 = 500 and 1000/4 = 250 are both at
        // least 144, 1000/8 = 125 is not, so inSampleSize ends at 4 and the decode is about
        // 250×150. Images whose larger side is already under 2 × target keep sample size 1.
        int inSampleSize = 1;
        for (int largest = Math.max(opts.outWidth, opts.outHeight);
                largest / (inSampleSize * 2) >= targetSizePx;
                inSampleSize *= 2) {}

        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = inSampleSize;
        // ARGB_8888 keeps full color and alpha for the avatar at the cost of four bytes per pixel.
        decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Any decode error, including running out of memory, is turned into null so the caller
        // shows the default avatar.
        try {
            return BitmapFactory.decodeFile(path, decodeOpts);
        } catch (Throwable t) {
            return null;
        }
    }

    // ── Payload parsing ──────────────────────────────────────────────────────

    /**
     * Immutable snapshot of the notification data map.
     * Missing or mistyped values fall back to defaults so the notification
     * always renders.
     */
    public static final class Payload {

        /**
         * Single shared instance through which callers reach fromMap as Payload.Companion.fromMap.
         */
        public static final Companion Companion = new Companion();

        /**
         * Every field is final and set once in the constructor, so a Payload never changes after
         * fromMap returns it.
         */
        private final String               mode;
        private final boolean              isPlayerTurn;
        private final String               opponentName;
        private final String               platformName;
        private final String               playerSide;
        private final String               whoseTurn;
        private final long                 userClockMs;
        private final long                 opponentClockMs;
        private final long                 userTurnDeadlineMs;
        private final long                 opponentTurnDeadlineMs;
        /**
         * The only field that is null by design; fromMap stores null for a missing or empty path.
         */
        private final String               opponentImagePath;


        public String getOpponentImagePath() {
            return opponentImagePath;
        }

        public long getOpponentClockMs() {
            return opponentClockMs;
        }

        public long getUserClockMs() {
            return userClockMs;
        }

        public long getOpponentTurnDeadlineMs() {
            return opponentTurnDeadlineMs;
        }

        public long getUserTurnDeadlineMs() {
            return userTurnDeadlineMs;
        }

        public String getOpponentName() {
            return opponentName;
        }

        public String getPlatformName() {
            return platformName;
        }

        public String getPlayerSide() {
            return playerSide;
        }

        public String getWhoseTurn() {
            return whoseTurn;
        }

        public String getMode() {
            return mode;
        }

        public boolean isPlayerTurn() {
            return isPlayerTurn;
        }

        /**
         * Stores every value as given; defaults and type checks live in fromMap, not here.
         */
        public Payload(
                String mode,
                boolean isPlayerTurn,
                String opponentName,
                String platformName,
                String playerSide,
                String whoseTurn,
                long userClockMs,
                long opponentClockMs,
                long userTurnDeadlineMs,
                long opponentTurnDeadlineMs,
                String opponentImagePath) {

            this.mode                   = mode;
            this.isPlayerTurn           = isPlayerTurn;
            this.opponentName           = opponentName;
            this.platformName           = platformName;
            this.playerSide             = playerSide;
            this.whoseTurn              = whoseTurn;
            this.userClockMs            = userClockMs;
            this.opponentClockMs        = opponentClockMs;
            this.userTurnDeadlineMs     = userTurnDeadlineMs;
            this.opponentTurnDeadlineMs = opponentTurnDeadlineMs;
            this.opponentImagePath      = opponentImagePath;
        }

        /**
         * Compares all eleven fields, null-tolerant for the strings, so two Payloads from equal
         * maps are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Payload)) return false;
            Payload other = (Payload) obj;
            if (!Objects.equals(mode, other.mode)) return false;
            if (isPlayerTurn != other.isPlayerTurn) return false;
            if (!Objects.equals(opponentName, other.opponentName)) return false;
            if (!Objects.equals(platformName, other.platformName)) return false;
            if (!Objects.equals(playerSide, other.playerSide)) return false;
            if (!Objects.equals(whoseTurn, other.whoseTurn)) return false;
            if (userClockMs != other.userClockMs) return false;
            if (opponentClockMs != other.opponentClockMs) return false;
            if (userTurnDeadlineMs != other.userTurnDeadlineMs) return false;
            if (opponentTurnDeadlineMs != other.opponentTurnDeadlineMs) return false;
            return Objects.equals(opponentImagePath, other.opponentImagePath);
        }

        /**
         * Combines the fields in declaration order with the usual multiplier 31; only
         * opponentImagePath is guarded against null here.
         */
        @Override
        public int hashCode() {
            int result = mode.hashCode();
            result = 31 * result + Boolean.hashCode(isPlayerTurn);
            result = 31 * result + opponentName.hashCode();
            result = 31 * result + platformName.hashCode();
            result = 31 * result + playerSide.hashCode();
            result = 31 * result + whoseTurn.hashCode();
            result = 31 * result + Long.hashCode(userClockMs);
            result = 31 * result + Long.hashCode(opponentClockMs);
            result = 31 * result + Long.hashCode(userTurnDeadlineMs);
            result = 31 * result + Long.hashCode(opponentTurnDeadlineMs);
            result = 31 * result + (opponentImagePath != null ? opponentImagePath.hashCode() : 0);
            return result;
        }

        /**
         * Lists every field by name, including the image path, in declaration order.
         */
        @Override
        public String toString() {
            return "Payload(mode=" + mode + ", isPlayerTurn=" + isPlayerTurn + ", opponentName=" + opponentName +
                ", platformName=" + platformName + ", playerSide=" + playerSide + ", whoseTurn=" + whoseTurn +
                ", userClockMs=" + userClockMs + ", opponentClockMs=" + opponentClockMs +
                ", userTurnDeadlineMs=" + userTurnDeadlineMs + ", opponentTurnDeadlineMs=" + opponentTurnDeadlineMs +
                ", opponentImagePath=" + opponentImagePath + ")";
        }

        /**
         * Holds the map-parsing factory separately from the Payload fields.
         */
        public static final class Companion {

            public Companion() {}

            /**
             * Parses the raw [data] map. Values of the wrong type or missing keys
             * fall back to defaults so the notification always renders.
             */
            public Payload fromMap(Map data) {
                Object rawMode                   = data.get("mode");
                Object rawIsPlayerTurn           = data.get("isPlayerTurn");
                Object rawOpponentName           = data.get("opponentName");
                Object rawPlatformName           = data.get("platformName");
                Object rawPlayerSide             = data.get("playerSide");
                Object rawWhoseTurn              = data.get("whoseTurn");
                Object rawUserClockMs            = data.get("userClockMs");
                Object rawOpponentClockMs        = data.get("opponentClockMs");
                Object rawUserTurnDeadlineMs     = data.get("userTurnDeadlineMs");
                Object rawOpponentTurnDeadlineMs = data.get("opponentTurnDeadlineMs");
                Object rawOpponentImagePath      = data.get("opponentImagePath");

                // Each entry is accepted only when it has the expected runtime type; anything
                // else, including a missing key, takes the default on the right.
                var mode                   = rawMode instanceof String ? (String) rawMode : "sp";
                // A missing or non-Boolean value counts as false, so the turn label then shows the
                // opponent's move.
                var isPlayerTurn           = rawIsPlayerTurn instanceof Boolean && (Boolean) rawIsPlayerTurn;
                var opponentName           = rawOpponentName instanceof String ? (String) rawOpponentName : "Opponent";
                var platformName           = rawPlatformName instanceof String ? (String) rawPlatformName : "WhitePawn";
                var playerSide             = rawPlayerSide instanceof String ? (String) rawPlayerSide : "white";
                var whoseTurn              = rawWhoseTurn instanceof String ? (String) rawWhoseTurn : "white";
                // Any Number subtype is accepted and narrowed with longValue, so integer or
                // floating values from the caller both work; fractions of a millisecond are
                // dropped.
                var userClockMs            = rawUserClockMs instanceof Number ? ((Number) rawUserClockMs).longValue() : 0L;
                var opponentClockMs        = rawOpponentClockMs instanceof Number ? ((Number) rawOpponentClockMs).longValue() : 0L;
                var userTurnDeadlineMs     = rawUserTurnDeadlineMs instanceof Number ? ((Number) rawUserTurnDeadlineMs).longValue() : 0L;
                var opponentTurnDeadlineMs = rawOpponentTurnDeadlineMs instanceof Number ? ((Number) rawOpponentTurnDeadlineMs).longValue() : 0L;
                // Empty strings become null so later code sees one representation for "no image".
                String opponentImagePath   = rawOpponentImagePath instanceof String && ((String) rawOpponentImagePath).length() > 0
                        ? (String) rawOpponentImagePath
                        : null;

                return new Payload(mode, isPlayerTurn, opponentName, platformName, playerSide, whoseTurn,
                        userClockMs, opponentClockMs, userTurnDeadlineMs, opponentTurnDeadlineMs, opponentImagePath);
            }

        }

    }

}
