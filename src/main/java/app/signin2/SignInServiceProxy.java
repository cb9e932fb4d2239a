/*
 * Client-side proxy for SignInService. startSignIn writes the response and then the callbacks into
 * a Parcel obtained from a(), and sends the Parcel through e with code 12.
 */
package app.signin2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SignInServiceProxy extends y2.b_2 implements SignInService {
    SignInServiceProxy(IBinder iBinder) {
        super(iBinder,"com.google.android.gms.signin.internal.ISignInService");
    }

    @Override
    public final void startSignIn(ResolveAccountResponse response, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = a();
        y2.c_2.c(parcel, response);
        y2.c_2.b(parcel, callbacks);
        e(12, parcel);
    }
}
