/*
 * Rebuilds a GoogleSignInAccount from a Parcel by reading header-tagged fields until the end
 * position from SafeParcelReader.validateObjectHeader. Each field goes into a local chosen by its
 * field number, 2 to 12, and all locals are then passed to the constructor. Fields may arrive in any order, and absent ones stay
 * null, or 0 for expirationTime.
 */
package signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;


public final class GoogleSignInAccountCreator implements Parcelable.Creator {
	@Override
	public final java.lang.Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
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
			int header = SafeParcelReader.readHeader(parcel);
			// The field number taken from each header picks the target local; a repeated field
			// overwrites the earlier value.
			switch (SafeParcelReader.getFieldId(header)) {
				case 2:
					id = SafeParcelReader.createString(parcel, header);
					break;
				case 3:
					idToken = SafeParcelReader.createString(parcel, header);
					break;
				case 4:
					email = SafeParcelReader.createString(parcel, header);
					break;
				case 5:
					displayName = SafeParcelReader.createString(parcel, header);
					break;
				case 6:
					photoUrl = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
					break;
				case 7:
					serverAuthCode = SafeParcelReader.createString(parcel, header);
					break;
				case 8:
					expirationTime = SafeParcelReader.readLong(parcel, header);
					break;
				case 9:
					obfuscatedId = SafeParcelReader.createString(parcel, header);
					break;
				case 10:
					grantedScopes = SafeParcelReader.createTypedList(parcel, header, Scope.CREATOR);
					break;
				case 11:
					givenName = SafeParcelReader.createString(parcel, header);
					break;
				case 12:
					familyName = SafeParcelReader.createString(parcel, header);
					break;
				// Unrecognized field numbers are handed to SafeParcelReader.skipUnknownField so the loop
				// continues past them.
				default:
					SafeParcelReader.skipUnknownField(parcel, header);
					break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new GoogleSignInAccount(id, idToken, email, displayName, photoUrl, serverAuthCode, expirationTime, obfuscatedId, grantedScopes, givenName, familyName);
	}

	@Override
	public final java.lang.Object[] newArray(int size) {
		// Supplies a typed array of the requested size for Parcelable array creation.
		return new GoogleSignInAccount[size];
	}
}
