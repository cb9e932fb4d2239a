/*
 * Declares the public and internal sign-in API entries. Each entry pairs a name with the builder
 * that creates its SignInClientImpl and with its own client key.
 */
package app.signin;

import com.google.android.gms.common.api.Scope;

import app.apiexception.Api;
import app.signin2.SignInClientImpl;

public final class SignInApi {
    /**
     * Two separate keys keep clients of the public API and the internal API apart, even though
     * both are SignInClientImpl.
     */
    private static final Api.ClientKey<SignInClientImpl> signInClientCache = new Api.ClientKey<>();
    private static final Api.ClientKey<SignInClientImpl> internalClientCache = new Api.ClientKey<>();
    public static final Api.AbstractClientBuilder<SignInClientImpl, SignInOptions> clientBuilder = new SignInClientBuilder();
    private static final Api.AbstractClientBuilder<SignInClientImpl, NoSignInOptions> internalClientBuilder = new InternalClientBuilder();

    private static final Scope PROFILE_SCOPE = new Scope("profile");
    private static final Scope EMAIL_SCOPE = new Scope("email");

    public static final Api<SignInOptions> SIGN_IN_API = new Api<SignInOptions>("SignIn.API", clientBuilder, signInClientCache);
    private static final Api<NoSignInOptions> INTERNAL_API = new Api<NoSignInOptions>("SignIn.INTERNAL_API", internalClientBuilder, internalClientCache);
}
