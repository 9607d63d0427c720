/*
 * Stand-in for the sign-in service's account class: the values the creator reads, in public final
 * fields. It writes fields 2 to 12 in the safe-parcel format, and its CREATOR is the project's
 * GoogleSignInAccountCreator.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

import signin.GoogleSignInAccountCreator;

public class GoogleSignInAccount implements Parcelable {
  public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new GoogleSignInAccountCreator();

  /**
   * These are public fields, unlike in the library class, which exposes these values only through
   * getters.
   */
  public final String id;
  public final String idToken;
  public final String email;
  public final String displayName;
  public final Uri photoUrl;
  public final String serverAuthCode;
  public final long expirationTime;
  public final String obfuscatedId;
  public final List<Scope> grantedScopes;
  public final String givenName;
  public final String familyName;

  public GoogleSignInAccount(String id, String idToken, String email, String displayName,
      Uri photoUrl, String serverAuthCode, long expirationTime, String obfuscatedId,
      List<Scope> grantedScopes, String givenName, String familyName) {
    this.id = id;
    this.idToken = idToken;
    this.email = email;
    this.displayName = displayName;
    this.photoUrl = photoUrl;
    this.serverAuthCode = serverAuthCode;
    this.expirationTime = expirationTime;
    this.obfuscatedId = obfuscatedId;
    this.grantedScopes = grantedScopes;
    this.givenName = givenName;
    this.familyName = familyName;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // No field 1 is written here, unlike the library class, which writes its version code as field
    // 1 ahead of fields 2 to 12.
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 2, id, false);
    SafeParcelWriter.writeString(parcel, 3, idToken, false);
    SafeParcelWriter.writeString(parcel, 4, email, false);
    SafeParcelWriter.writeString(parcel, 5, displayName, false);
    SafeParcelWriter.writeParcelable(parcel, 6, photoUrl, flags, false);
    SafeParcelWriter.writeString(parcel, 7, serverAuthCode, false);
    SafeParcelWriter.writeLong(parcel, 8, expirationTime);
    SafeParcelWriter.writeString(parcel, 9, obfuscatedId, false);
    SafeParcelWriter.writeTypedList(parcel, 10, grantedScopes, false);
    SafeParcelWriter.writeString(parcel, 11, givenName, false);
    SafeParcelWriter.writeString(parcel, 12, familyName, false);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
