/*
 * A Parcelable holding a list of scope strings and a message, which SignInCallbacksStub delivers
 * to onScopeList. Labels 1 and 2 in writeToParcel match the cases in ScopeListResultCreator.
 */
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class ScopeListResult extends p2.a_2 implements m2.k_2 {
    public static final Parcelable.Creator<ScopeListResult> CREATOR = new ScopeListResultCreator();
    private final String message;
    private final List<String> scopes;

    public ScopeListResult(List<String> scopes, String message) {
        this.scopes = scopes;
        this.message = message;
    }

    /**
     * A null message selects Status.D; any non-null message, even an empty string, selects
     * Status.z.
     */
    @Override
    public final Status a() {
        if (message == null)
            return Status.D;
        return Status.z;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int i = p2.c_2.a(parcel);
        p2.c_2.p(parcel, 1, scopes, false);
        p2.c_2.o(parcel, 2, message, false);
        p2.c_2.b(parcel, i);
    }
}
