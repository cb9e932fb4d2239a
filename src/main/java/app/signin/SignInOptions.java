/*
 * Options value for the public sign-in API. Every instance, DEFAULT_OPTIONS included, holds false
 * flags and null strings and timestamps. Equality and hashing are therefore built from those
 * constants rather than from the fields.
 */
package app.signin;

import androidx.annotation.RecentlyNonNull;

import app.apiexception.Api;

import common.Objects;

public final class SignInOptions implements Api.ApiOptions{
    @RecentlyNonNull
    public static final SignInOptions DEFAULT_OPTIONS;
    private final boolean allowProfile;
    private final boolean allowEmail;
    private final String accountName;
    private final boolean forceCodeForRefresh;
    private final boolean waitForAccess;
    private final String idToken;
    private final String serverClientId;
    private final Long expiry;
    private final Long issuedAt;

    static {
        new Builder();
        // The constructor is private and called only here, so DEFAULT_OPTIONS is the one instance
        // the class creates itself.
        DEFAULT_OPTIONS = new SignInOptions(false, false, null, false, null, null, false, null, null);
    }

    private SignInOptions(boolean allowProfile, boolean allowEmail, String accountName, boolean forceCodeForRefresh,
                          String idToken, String serverClientId, boolean waitForAccess, Long expiry, Long issuedAt) {
        // The arguments are ignored; every instance holds the defaults
        this.allowProfile = false;
        this.allowEmail = false;
        this.accountName = null;
        this.forceCodeForRefresh = false;
        this.waitForAccess = false;
        this.idToken = null;
        this.serverClientId = null;
        this.expiry = null;
        this.issuedAt = null;
    }

    public final boolean equals(Object other){
        if(other == this){
            return true;
        } else if(!(other instanceof SignInOptions)){
            return false;
        } else {
            SignInOptions signInOptions = (SignInOptions) other;
            // After the identity and type checks, the result depends only on Objects.equal(null,
            // null), so it is the same for any two SignInOptions whatever they hold.
            return Objects.equal(null, null) &&
                    Objects.equal(null, null) &&
                    Objects.equal(null, null) &&
                    Objects.equal(null, null) &&
                    Objects.equal(null, null);
        }
    }

    public final int hashCode(){
        // Hashes a fixed array of constants, so every instance shares one hash code; like equals,
        // this does not read the fields.
        return Objects.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE,
                null, null, null, null});
    }

    public static final class Builder{
    }
}
