/*
 * A Parcelable argument passed to SignInService.startSignIn, holding a version and an f0_2 value.
 * The public constructor fixes the version at 1. writeToParcel uses labels 1 and 2, which
 * ResolveAccountResponseCreator switches on when it rebuilds the object.
 */
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import o2.f0_2;

public final class ResolveAccountResponse extends p2.a_2 {
    public static final Parcelable.Creator<ResolveAccountResponse> CREATOR = new ResolveAccountResponseCreator();
    private final f0_2 connectionResult;
    private final int version;

    ResolveAccountResponse(int version, f0_2 connectionResult) {
        this.version = version;
        this.connectionResult = connectionResult;
    }

    public ResolveAccountResponse(f0_2 connectionResult) {
        this(1, connectionResult);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int i = p2.c_2.a(parcel);
        p2.c_2.j(parcel, 1, version);
        p2.c_2.n(parcel, 2, connectionResult, flags, false);
        p2.c_2.b(parcel, i);
    }
}
