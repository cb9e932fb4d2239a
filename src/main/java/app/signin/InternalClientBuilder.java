/*
 * Builds clients for the internal sign-in API. It creates a SignInClientImpl with the flag false,
 * and takes its bundle from NoSignInOptions.createBundle rather than from a SignInOptions value.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import app.apiexception.Api;
import app.apiexception.ClientCallbacks;
import app.signin2.SignInClientImpl;

import common.ClientSettings;

final class InternalClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object object,
                              ClientCallbacks.ConnectionCallbacks callbacks,
                              ClientCallbacks.ConnectionFailedListener listener){
        // The cast throws ClassCastException for an options object of any other type; null passes
        // it.
        NoSignInOptions noSignInOptions = (NoSignInOptions) object;
        return new SignInClientImpl(context, looper, false, clientSettings,
                NoSignInOptions.createBundle(), callbacks, listener);
    }
}
