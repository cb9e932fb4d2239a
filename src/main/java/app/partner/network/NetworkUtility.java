/*
 * Opens URL connections for the cloud tasks and remembers each URL per thread, so a later
 * reachability check on that thread probes the same server. isNetworkAvailable asks the system for
 * an active, connected network, while isServerReachable only tries a TCP connect.
 * getOutputMediaFile resolves names against DataManager's photo folder.
 */
package app.partner.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soltetix.contour.DataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Connections and checks for the cloud tasks. The server checked by isServerReachable is the one
 * of the connection last opened on the calling thread; the tasks open it first.
 */
public final class NetworkUtility {

    /**
     * A ThreadLocal lets concurrent tasks each check their own server; a thread that has opened
     * nothing gets false.
     */
    private static final ThreadLocal<URL> server = new ThreadLocal<>();

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isServerReachable() {
        URL url = server.get();
        if (url == null) return false;
        try (Socket socket = new Socket()) {
            // A plain TCP connect, limited to 10 s, to the URL's port or, when none is given, the
            // scheme default such as 443 for https. No HTTP request is sent.
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort()), 10000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Null when the connection cannot be opened. */
    public static HttpURLConnection openHttpConnection(Context context, URL url) {
        // Set before opening, so the URL is recorded even when opening fails.
        server.set(url);
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // doOutput lets the caller write a request body, and doInput lets it read the
            // response.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            return conn;
        } catch (IOException e) {
            DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29,
                    "SYNC :: NetworkUtility :: openHttpConnection :: Error while creating URLConnection");
            return null;
        }
    }

    public static HttpsURLConnection openHttpsConnection(Context context, URL url) {
        // The URL must be https for the cast to succeed; a failed open still comes back as null.
        return (HttpsURLConnection) openHttpConnection(context, url);
    }

    public static String buildErrorResponse(int errorCode, String errorDescription, String errorName) {
        // Hands the name to toErrorJson before the description, the reverse of this method's
        // parameter order.
        return PartnerNetworkUtility.toErrorJson(errorCode, errorName, errorDescription);
    }

    /** A file in the photo folder; an absolute path is taken as it is. */
    public static File getOutputMediaFile(String name) throws FileNotFoundException {
        String photoDir = DataManager.getInstance().getPhotoDir();
        // Throws even for an absolute name when DataManager has no photo folder.
        if (photoDir == null) throw new FileNotFoundException("No photo folder");
        return new File(name).isAbsolute() ? new File(name) : new File(photoDir, name);
    }
}
