/*
 * Sign-in client contract: an API client that can also sign out and accept callbacks.
 */
package app.signin;

import app.apiexception.Api;
import app.signin2.SignInCallbacks;

public interface SignInClient extends Api.Client {
    void signOut();
    void setCallbacks(SignInCallbacks callbacks);
}
