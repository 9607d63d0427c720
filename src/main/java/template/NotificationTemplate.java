/*
 * Base of the notifications the app builds from a data map: a subclass fills the supplied builder
 * for one notification id and returns what it built.
 */
package template;

import android.app.Notification;
import android.content.Context;

import kotlin.coroutines.Continuation;

import java.util.Map;

public abstract class NotificationTemplate {

    /** Subclasses keep the context they need themselves. */
    public NotificationTemplate(Context context) {}

    public abstract Object buildNotification(
            Notification.Builder builder,
            String id,
            Map data,
            Continuation cont);
}
