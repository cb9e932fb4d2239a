/*
 * A Parcelable result carrying a version, an l2.b_2 value and a g0_2 value across a Binder call.
 * SignInCallbacksStub delivers it to onAuthAccount. writeToParcel and AuthAccountResultCreator
 * must agree on labels 1 to 3 for version, connectionResult and accountData.
 */
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import o2.g0_2;

public final class AuthAccountResult extends p2.a_2 {
    public static final Parcelable.Creator<AuthAccountResult> CREATOR = new AuthAccountResultCreator();
    private final l2.b_2 connectionResult;
    private final int version;
    private final g0_2 accountData;

    public AuthAccountResult(int i) {
        this(new l2.b_2(8, null), null);
    }

    /**
     * Used by AuthAccountResultCreator to rebuild an instance from whatever it read. That can
     * include version 0 and nulls when a label was absent from the parcel.
     */
    AuthAccountResult(int version, l2.b_2 connectionResult, g0_2 accountData) {
        this.version = version;
        this.connectionResult = connectionResult;
        this.accountData = accountData;
    }

    private AuthAccountResult(l2.b_2 connectionResult, g0_2 accountData) {
        this(1, connectionResult, null);
    }

    public final l2.b_2 getConnectionResult() {
        return connectionResult;
    }

    public final g0_2 getAccountData() {
        return accountData;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value from p2.c_2.a is handed back to p2.c_2.b only after all three labelled writes.
        int i = p2.c_2.a(parcel);
        p2.c_2.j(parcel, 1, version);
        p2.c_2.n(parcel, 2, connectionResult, flags, false);
        p2.c_2.n(parcel, 3, accountData, flags, false);
        p2.c_2.b(parcel, i);
    }
}
