/*
 * Rebuilds a GoogleSignInAccount from a Parcel by reading header-tagged fields until the end
 * position from b_2.q. Each field goes into a local chosen by its field number, 2 to 12, and all
 * locals are then passed to the constructor. Fields may arrive in any order, and absent ones stay
 * null, or 0 for expirationTime.
 */
package signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import s2.b_2;

public final class GoogleSignInAccountCreator implements Parcelable.Creator {
	@Override
	public final java.lang.Object createFromParcel(Parcel parcel) {
		int end = b_2.q(parcel);
		String id = null;
		String idToken = null;
		String email = null;
		String displayName = null;
		Uri photoUrl = null;
		String serverAuthCode = null;
		String obfuscatedId = null;
		ArrayList grantedScopes = null;
		String givenName = null;
		String familyName = null;
		long expirationTime = 0L;
		while (parcel.dataPosition() < end) {
			int header = b_2.k(parcel);
			// The field number taken from each header picks the target local; a repeated field
			// overwrites the earlier value.
			switch (b_2.i(header)) {
				case 2:
					id = b_2.d(parcel, header);
					break;
				case 3:
					idToken = b_2.d(parcel, header);
					break;
				case 4:
					email = b_2.d(parcel, header);
					break;
				case 5:
					displayName = b_2.d(parcel, header);
					break;
				case 6:
					photoUrl = (Uri) b_2.c(parcel, header, Uri.CREATOR);
					break;
				case 7:
					serverAuthCode = b_2.d(parcel, header);
					break;
				case 8:
					expirationTime = b_2.n(parcel, header);
					break;
				case 9:
					obfuscatedId = b_2.d(parcel, header);
					break;
				case 10:
					grantedScopes = b_2.g(parcel, header, Scope.CREATOR);
					break;
				case 11:
					givenName = b_2.d(parcel, header);
					break;
				case 12:
					familyName = b_2.d(parcel, header);
					break;
				// Unrecognized field numbers are handed to b_2.p so the loop continues past them.
				default:
					b_2.p(parcel, header);
					break;
			}
		}
		b_2.h(parcel, end);
		return new GoogleSignInAccount(id, idToken, email, displayName, photoUrl, serverAuthCode, expirationTime, obfuscatedId, grantedScopes, givenName, familyName);
	}

	@Override
	public final java.lang.Object[] newArray(int size) {
		// Supplies a typed array of the requested size for Parcelable array creation.
		return new GoogleSignInAccount[size];
	}
}
