/*
 * Rebuilds a ScopeListResult by reading labelled entries up to the limit from p2.b_2.v. Label 1
 * becomes the scope list through p2.b_2.e, and label 2 becomes the message through p2.b_2.d. If
 * label 2 is missing, the message stays null, which makes ScopeListResult.a return Status.D.
 */
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ScopeListResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = p2.b_2.v(parcel);
        ArrayList<String> scopes = null;
        String message = null;
        while (parcel.dataPosition() < i) {
            int j = p2.b_2.o(parcel);
            switch (p2.b_2.i(j)) {
                case 1:
                    scopes = p2.b_2.e(parcel, j);
                    break;
                case 2:
                    message = p2.b_2.d(parcel, j);
                    break;
                default:
                    p2.b_2.u(parcel, j);
            }
        }
        p2.b_2.h(parcel, i);
        return new ScopeListResult(scopes, message);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ScopeListResult[i];
    }
}
