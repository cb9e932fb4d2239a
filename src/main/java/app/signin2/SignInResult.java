/*
 * A Parcelable sign-in outcome holding a version, a result code and an optional Intent. It is
 * delivered to onSignInComplete together with an l2.b_2 value. Labels 1 to 3 in writeToParcel
 * match the cases in SignInResultCreator.
 */
package app.signin2;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class SignInResult extends p2.a_2 implements m2.k_2 {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
    private final int version;
    private int resultCode;
    private Intent resultIntent;

    public SignInResult() {
        this(0, null);
    }

    /**
     * Used by SignInResultCreator with the values it read, so absent labels arrive here as 0 or
     * null.
     */
    SignInResult(int version, int resultCode, Intent resultIntent) {
        this.version = version;
        this.resultCode = resultCode;
        this.resultIntent = resultIntent;
    }

    private SignInResult(int resultCode, Intent resultIntent) {
        this(2, 0, null);
    }

    /**
     * A resultCode of 0 selects Status.z; any other value, for example -1, selects Status.D.
     */
    @Override
    public final Status a() {
        if (resultCode == 0) {
            return Status.z;
        }
        return Status.D;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int i = p2.c_2.a(parcel);
        p2.c_2.j(parcel, 1, version);
        p2.c_2.j(parcel, 2, resultCode);
        p2.c_2.n(parcel, 3, resultIntent, flags, false);
        p2.c_2.b(parcel, i);
    }
}
