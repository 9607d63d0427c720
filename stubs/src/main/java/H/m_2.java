/*
 * Stand-in for androidx.core's UserManagerCompat: a is isUserUnlocked.
 */
package H;

import android.content.Context;

import androidx.core.os.UserManagerCompat;

public class m_2 {
  public static boolean a(Context context) {
    return UserManagerCompat.isUserUnlocked(context);
  }
}
