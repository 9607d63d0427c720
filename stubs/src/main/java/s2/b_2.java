/*
 * Stand-in for play-services-basement's SafeParcelReader; each member hands on to it.
 */
package s2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Maps each short name onto one SafeParcelReader method with the same arguments and result, adding
 * no checks of its own.
 */
public class b_2 {
  public static int q(Parcel parcel) {
    return SafeParcelReader.validateObjectHeader(parcel);
  }

  public static int k(Parcel parcel) {
    return SafeParcelReader.readHeader(parcel);
  }

  public static int i(int header) {
    return SafeParcelReader.getFieldId(header);
  }

  public static String d(Parcel parcel, int header) {
    return SafeParcelReader.createString(parcel, header);
  }

  public static Parcelable c(Parcel parcel, int header, Parcelable.Creator creator) {
    return SafeParcelReader.createParcelable(parcel, header, creator);
  }

  public static long n(Parcel parcel, int header) {
    return SafeParcelReader.readLong(parcel, header);
  }

  public static ArrayList g(Parcel parcel, int header, Parcelable.Creator creator) {
    return SafeParcelReader.createTypedList(parcel, header, creator);
  }

  public static void p(Parcel parcel, int header) {
    SafeParcelReader.skipUnknownField(parcel, header);
  }

  public static void h(Parcel parcel, int end) {
    SafeParcelReader.ensureAtEnd(parcel, end);
  }
}
