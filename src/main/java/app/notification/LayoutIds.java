/*
 * Holds the two layout resource IDs GameNotification inflates into RemoteViews.
 */
package app.notification;

/** Layout resource IDs used by the game notification. */
public abstract class LayoutIds {

    public static int expandedLayout = 2131427363;
    public static int compactLayout = 2131427364;

}
