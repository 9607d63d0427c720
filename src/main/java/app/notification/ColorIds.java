/*
 * Holds the notification's accent color resource ID, read by GameNotification.
 */
package app.notification;

/** Color resource IDs used by the game notification. */
public abstract class ColorIds {

    public static int accentColor = 2131034224;

}
