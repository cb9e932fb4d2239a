/*
 * Looks up the default signed-in account in a private SharedPreferences file through one
 * process-wide instance. getInstance creates that instance once under a static lock.
 * getDefaultSignInAccount reads the stored default account key, builds the per-account entry name
 * from it with buildKey, and parses that entry's JSON. Each preference read takes the instance
 * lock on its own, so the two reads are not held under one lock.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import common.ResultChecker;

import org.json.JSONException;

public class SignInAccountStore {
    @GuardedBy("sLk")
    private static SignInAccountStore instance;

    private final Lock lock = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences preferences;

    /**
     * Static lock around creation of the singleton in getInstance, so concurrent first calls still
     * build only one instance.
     */
    private static final Lock storeLock = new ReentrantLock();
    private SignInAccountStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; the constructor is private, so this file is read through
        // the single instance.
        this.preferences = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    @RecentlyNonNull
    public static SignInAccountStore getInstance(@RecentlyNonNull Context context) {
        ResultChecker.checkNotNull(context);
        storeLock.lock();
        try {
            if(instance == null){
                // Keeps the application context rather than the caller's, so the singleton does
                // not hold an Activity; later calls ignore their context argument.
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            return instance;

        } finally{
            storeLock.unlock();
        }
    }

    private final GoogleSignInAccount loadAccount(String accountKey){
        String accountJson;
        // Returns null when the key is null or empty, or when no entry named
        // googleSignInAccount:<key> exists; for key abc the entry read is googleSignInAccount:abc.
        if (!TextUtils.isEmpty(accountKey) && (accountJson = this.getPreference(SignInAccountStore.buildKey("googleSignInAccount", accountKey))) != null) {
            try {
                GoogleSignInAccount googleSignInAccount = GoogleSignInAccount.r(accountJson);
                return googleSignInAccount;
            }
            catch (JSONException e) {
                // A stored value that fails to parse is treated the same as a missing account.
                return null;
            }
        }
        return null;
    }

    private static String buildKey(String prefix, String suffix) {
        // Sizes the builder exactly as prefix length plus one for the colon plus suffix length;
        // String.valueOf makes a null part count as four characters, which matches the text append
        // writes for it.
        int capacity = String.valueOf(prefix).length() + 1 + String.valueOf(suffix).length();
        return new StringBuilder(capacity).append(prefix).append(":").append(suffix).toString();
    }

    private final String getPreference(String key) {
        this.lock.lock();
        try {
            return this.preferences.getString(key, null);
        }
        finally {
            this.lock.unlock();
        }
    }


    @RecentlyNullable
    public GoogleSignInAccount getDefaultSignInAccount() {
        // The default entry holds only an account key; if it is absent, loadAccount's empty-key
        // check returns null.
        return this.loadAccount(this.getPreference("defaultGoogleSignInAccount"));
    }
}
