/*
 * Rebuilds a SignInResult by reading labelled entries up to the limit from p2.b_2.v. Label 1 is
 * the version, label 2 is the result code, and label 3 is an Intent read with Intent.CREATOR.
 */
package app.signin2;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int i = p2.b_2.v(parcel);
        int version = 0;
        Intent intent = null;
        int resultCode = 0;
        while (parcel.dataPosition() < i) {
            int header = p2.b_2.o(parcel);
            switch (p2.b_2.i(header)) {
                // The default branch comes first but is still chosen only for unmatched labels.
                // Its continue and the other cases' breaks both just resume the loop, and case 3
                // needs no break because it is last.
                default:
                    p2.b_2.u(parcel, header);
                    continue;
                case 1:
                    version = p2.b_2.q(parcel, header);
                    break;
                case 2:
                    resultCode = p2.b_2.q(parcel, header);
                    break;
                case 3:
                    intent = p2.b_2.c(parcel, header, Intent.CREATOR);
            }
        }
        p2.b_2.h(parcel, i);
        return new SignInResult(version, resultCode, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
