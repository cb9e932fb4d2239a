/*
 * Binder interface whose one call starts sign-in with a ResolveAccountResponse and result
 * callbacks.
 */
package app.signin2;

import android.os.IInterface;
import android.os.RemoteException;

// Google play service internal
public interface SignInService extends IInterface {
    void startSignIn(ResolveAccountResponse response, SignInCallbacks callbacks) throws RemoteException;
}
