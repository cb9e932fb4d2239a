/*
 * A concrete SignInCallbacks whose callbacks are all final and empty. Every transaction that
 * SignInCallbacksStub decodes is answered, but its result is discarded, and subclasses cannot
 * override any of the callbacks.
 */
package app.signin2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public class SignInCallbacksAdapter extends SignInCallbacksStub {
    @Override
    public final void onAuthAccount(AuthAccountResult authAccountResult) {

    }

    @Override
    public final void onStatus(Status status) {

    }

    @Override
    public final void onScopeList(ScopeListResult scopeListResult) {

    }

    @Override
    public final void onRevoke(Status status) {

    }

    @Override
    public final void onSignInComplete(l2.b_2 connectionResult, SignInResult signInResult) {

    }

    @Override
    public final void onAccountSignedIn(Status status, GoogleSignInAccount signInAccount) {

    }
}
