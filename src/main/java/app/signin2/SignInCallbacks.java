/*
 * Callback interface for sign-in results. SignInCallbacksStub turns each incoming Binder
 * transaction into a call on one of these six methods, and SignInServiceProxy sends an
 * implementation along with each startSignIn request.
 */
package app.signin2;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public interface SignInCallbacks extends IInterface {
    void onAuthAccount(AuthAccountResult authAccountResult);
    void onStatus(Status status);
    void onSignInComplete(l2.b_2 connectionResult, SignInResult signInResult);
    void onRevoke(Status status);
    void onAccountSignedIn(Status status, GoogleSignInAccount googleSignInAccount);
    void onScopeList(ScopeListResult scopeListResult);
}
