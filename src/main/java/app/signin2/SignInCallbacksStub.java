/*
 * Receives sign-in callback transactions. For each known code, e0 reads the arguments from the
 * incoming Parcel through y2.c_2.a, using the matching CREATOR, and then calls the corresponding
 * SignInCallbacks method.
 */
package app.signin2;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends y2.a_2 implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    /**
     * Codes 3, 4, 6, 7, 8 and 9 are handled. Codes 3 and 7 read two values in sequence, so their
     * order must match the sender's. Unknown codes return false without touching the reply.
     * Handled codes call writeNoException on the reply and return true.
     */
    @Override
    protected final boolean e0(int code, Parcel parcel, Parcel reply, int flags) {
        switch (code) {
            case 3:
                onSignInComplete(y2.c_2.a(parcel, l2.b_2.CREATOR),
                        y2.c_2.a(parcel, SignInResult.CREATOR));
                break;
            case 4:
                onStatus(y2.c_2.a(parcel, Status.CREATOR));
                break;
            case 6:
                onRevoke(y2.c_2.a(parcel, Status.CREATOR));
                break;
            case 7:
                onAccountSignedIn(y2.c_2.a(parcel, Status.CREATOR),
                        y2.c_2.a(parcel, GoogleSignInAccount.CREATOR));
                break;
            case 8:
                onAuthAccount(y2.c_2.a(parcel, AuthAccountResult.CREATOR));
                break;
            case 9:
                onScopeList(y2.c_2.a(parcel, ScopeListResult.CREATOR));
                break;
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }
}
