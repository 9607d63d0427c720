/*
 * The tests cover GoogleSignInAccountCreator, the Parcelable creator for GoogleSignInAccount. One
 * test is a full parcel round trip of every field. The other writes a SafeParcel object by hand,
 * with fields out of id order, an unknown id, a repeated id and data after the object, to check
 * how the reader walks the object's fields and where it stops.
 */
package signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInAccountCreatorTest {

  @Test
  public void accountSurvivesParcel() {
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(new GoogleSignInAccount("1", "tok", "a@b.c", "A B", Uri.parse("https://p/a.png"), "code",
        42L, "obf", List.of(new Scope("email"), new Scope("profile")), "A", "B"), 0);
    parcel.setDataPosition(0);
    GoogleSignInAccount back = parcel.readParcelable(getClass().getClassLoader());
    assertEquals(List.of("1", "tok", "a@b.c", "A B", "https://p/a.png", "code", "obf", "A", "B"),
        List.of(back.id, back.idToken, back.email, back.displayName, back.photoUrl.toString(), back.serverAuthCode,
            back.obfuscatedId, back.givenName, back.familyName));
    assertEquals(42L, back.expirationTime);
    assertEquals(List.of(new Scope("email"), new Scope("profile")), back.grantedScopes);
    // newArray returns an array of the requested length.
    assertEquals(2, new GoogleSignInAccountCreator().newArray(2).length);
  }

  @Test
  public void readsFieldsInAnyOrderSkippingUnknownAndKeepingLater() {
    Parcel parcel = Parcel.obtain();
    // The header records the object's size once finished, so the reader can stop at the object's
    // end. That is why "after" is still read correctly afterwards.
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 4, "a@b.c", false);
    SafeParcelWriter.writeString(parcel, 99, "unknown", false);
    // Field 2 is written twice, and the later value replaces the earlier one. Ids 99 and 50 match
    // no account field and are skipped, so expirationTime stays 0.
    SafeParcelWriter.writeString(parcel, 2, "first", false);
    SafeParcelWriter.writeLong(parcel, 50, 7L);
    SafeParcelWriter.writeString(parcel, 2, "later", false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
    parcel.writeString("after");
    parcel.setDataPosition(0);
    GoogleSignInAccount account = (GoogleSignInAccount) new GoogleSignInAccountCreator().createFromParcel(parcel);
    assertEquals("later", account.id);
    assertEquals("a@b.c", account.email);
    // Fields that were not written keep null or zero.
    assertNull(account.idToken);
    assertNull(account.photoUrl);
    assertNull(account.grantedScopes);
    assertEquals(0L, account.expirationTime);
    // Reading resumes right after the object, so the trailing string is intact.
    assertEquals("after", parcel.readString());
  }
}
