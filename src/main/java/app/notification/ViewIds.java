/*
 * Holds the IDs of views inside the compact and expanded layouts, which GameNotification fills
 * through RemoteViews setters.
 */
package app.notification;

/** View IDs used by the game notification layouts. */
public abstract class ViewIds {

    // Compact view
    public static int compactClockText = 2131230812;
    /**
     * Each clock has a text view and a chronometer that share one slot, and bindClockRow shows at
     * most one of the pair.
     */
    public static int compactClockChronometer = 2131230813;
    public static int compactNameText = 2131230814;

    // Expanded view
    public static int avatarImage = 2131230874;
    public static int moveText = 2131230840;
    public static int nameText = 2131230877;
    public static int opponentClockChronometer = 2131230876;
    public static int opponentClockText = 2131230875;
    public static int opponentTurnLabel = 2131230878;
    public static int platformText = 2131230881;
    public static int turnIcon  = 2131230882;
    public static int userClockChronometer = 2131230884;
    public static int userClockText = 2131230883;
    public static int youLabel = 2131230885;
    public static int youMarker = 2131230886;

}
