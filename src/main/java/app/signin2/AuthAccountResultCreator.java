/*
 * Rebuilds an AuthAccountResult from a Parcel. It reads labelled entries until the parcel position
 * reaches the limit returned by p2.b_2.v, and stores each entry by the label that p2.b_2.i
 * extracts from its header.
 */
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import o2.g0_2;

public final class AuthAccountResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = p2.b_2.v(parcel);
        // Defaults kept when a label is missing: version 0 and both objects null.
        int version = 0;
        l2.b_2 connectionResult = null;
        g0_2 resolveAccountResponse = null;
        while (parcel.dataPosition() < i) {
            int j = p2.b_2.o(parcel);
            switch (p2.b_2.i(j)) {
                case 3:
                    resolveAccountResponse = p2.b_2.c(parcel, j, g0_2.CREATOR);
                    break;
                case 1:
                    version = p2.b_2.q(parcel, j);
                    break;
                case 2:
                    connectionResult = p2.b_2.c(parcel, j, l2.b_2.CREATOR);
                    break;
                // Labels other than 1 to 3 go to p2.b_2.u instead of being stored, so extra labels
                // leave the result unchanged.
                default:
                    p2.b_2.u(parcel, j);
                    break;
            }
        }
        p2.b_2.h(parcel, i);
        return new AuthAccountResult(version, connectionResult, resolveAccountResponse);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthAccountResult[size];
    }
}
