/*
 * Rebuilds a ResolveAccountResponse from a Parcel by reading labelled entries up to the position
 * limit from p2.b_2.v. Label 1 gives the version, label 2 gives the f0_2 value, and any other
 * label goes to p2.b_2.u. A missing label leaves version 0 or a null value in place.
 */
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import o2.f0_2;

public final class ResolveAccountResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = p2.b_2.v(parcel);
        int version = 0;
        f0_2 connectionResult = null;
        while (parcel.dataPosition() < i) {
            int j = p2.b_2.o(parcel);
            switch (p2.b_2.i(j)) {
                case 2:
                    connectionResult = p2.b_2.c(parcel, j, f0_2.CREATOR);
                    break;
                case 1:
                    version = p2.b_2.q(parcel, j);
                    break;
                default:
                    p2.b_2.u(parcel, j);
                    break;
            }
        }
        p2.b_2.h(parcel, i);
        return new ResolveAccountResponse(version, connectionResult);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResolveAccountResponse[size];
    }
}
