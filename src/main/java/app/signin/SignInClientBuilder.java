/*
 * Builds clients for the public sign-in API and is published as SignInApi.clientBuilder. It passes
 * the caller's SignInOptions to SignInClientImpl with the flag true.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import app.apiexception.Api;
import app.apiexception.ClientCallbacks;
import app.signin2.SignInClientImpl;

import common.ClientSettings;

final class SignInClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper,
                              ClientSettings clientSettings, Object object,
                              ClientCallbacks.ConnectionCallbacks callbacks,
                              ClientCallbacks.ConnectionFailedListener listener){
        SignInOptions signInOptions = (SignInOptions) object;
        // A missing options object falls back to DEFAULT_OPTIONS, so this method never passes null
        // options on.
        if(signInOptions == null){
            signInOptions = SignInOptions.DEFAULT_OPTIONS;
        }

        return new SignInClientImpl(context, looper, true, clientSettings, signInOptions, callbacks, listener);
    }
}
