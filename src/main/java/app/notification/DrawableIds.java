/*
 * Holds drawable resource IDs that GameNotification passes to the builder and to image views in
 * its layouts.
 */
package app.notification;

/** Drawable resource IDs used by the game notification. */
public abstract class DrawableIds {

    public static int smallIcon    = 2131165300;
    public static int defaultAvatar = 2131165301;
    public static int youMarkerIcon  = 2131165304;
    public static int turnIcon       = 2131165322;

}
