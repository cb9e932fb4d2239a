/*
 * Gives the network check a Companion object, so callers reach it as
 * NetworkUtil.Companion.isNetworkAvailable; the call goes straight to NetworkUtility.
 */
package app.util;

import android.content.Context;

import app.partner.network.NetworkUtility;

/**
 * The network check under the name the web screens use; it is NetworkUtility's.
 */
public final class NetworkUtil {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public boolean isNetworkAvailable(Context context) {
            return NetworkUtility.isNetworkAvailable(context);
        }
    }
}
