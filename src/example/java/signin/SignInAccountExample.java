/*
 * Does the sign-in service's part for GoogleSignInAccountCreator under Robolectric: writes accounts
 * into a Parcel with writeParcelable, reads them back with readParcelable (which finds the creator
 * through the account's CREATOR) and prints each field.
 */
package signin;

import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInAccountExample {

  /**
   * writeParcelable writes the class name and then the account, so readParcelable can find its
   * CREATOR through the class loader.
   */
  static void roundTrip(String label, GoogleSignInAccount account) {
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(account, 0);
    // The size is read right after writing, before rewinding, so it is the full written length.
    int size = parcel.dataSize();
    // Rewinding to 0 is needed, or the read starts past the written data.
    parcel.setDataPosition(0);
    GoogleSignInAccount back = parcel.readParcelable(GoogleSignInAccount.class.getClassLoader());
    // The parcel is recycled only after the account has been read back, and the read-back object
    // is used after that.
    parcel.recycle();
    System.out.println(label + " (" + size + " parcel bytes), read back:");
    System.out.println("  id=" + back.id + ", idToken=" + back.idToken + ", email=" + back.email
        + ", displayName=" + back.displayName);
    System.out.println("  photoUrl=" + back.photoUrl + ", serverAuthCode=" + back.serverAuthCode
        + ", expirationTime=" + back.expirationTime + ", obfuscatedId=" + back.obfuscatedId);
    System.out.println("  grantedScopes=" + back.grantedScopes + ", givenName=" + back.givenName
        + ", familyName=" + back.familyName);
  }

  @Test
  public void run() {
    // Every one of the eleven constructor arguments is set, including two scopes.
    roundTrip("full account", new GoogleSignInAccount("1170", "eyJ.token", "ada@example.org", "Ada Lovelace",
        Uri.parse("https://example.org/ada.png"), "auth-4711", 1_797_000_000_000L, "obf-1170",
        List.of(new Scope("email"), new Scope("profile")), "Ada", "Lovelace"));
    // Only id and email are set; the other fields are null and the expiration is 0, so the print
    // shows how they come back.
    roundTrip("id and email only", new GoogleSignInAccount("1171", null, "bob@example.org", null, null, null,
        0, null, null, null, null));
    // Prints only the length of the array the creator returns.
    System.out.println("newArray(3) length: " + new GoogleSignInAccountCreator().newArray(3).length);
  }
}
