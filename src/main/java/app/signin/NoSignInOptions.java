/*
 * Options type for the internal sign-in API. InternalClientBuilder casts its options argument to
 * this type and takes the client bundle from createBundle.
 */
package app.signin;

import android.os.Bundle;

import app.apiexception.Api;

public final class NoSignInOptions implements Api.ApiOptions{

    public static Bundle createBundle() {

        throw new NoSuchMethodError();
    }

    public final boolean equals(Object o){
        throw new NoSuchMethodError();
    }

    public final int hashCode(){
        throw new NoSuchMethodError();
    }

}
