/*
 * Performs one HTTPS request off the main thread and hands the resulting text to a subclass
 * through onResult on the main thread. doInBackground reads the URL, body, method and content type
 * from its arguments, opens the connection through NetworkUtility and writes any POST body. Only
 * after that does it check network availability, plus server reachability when asked, before
 * connecting. A 200 response yields the body text, and any other status or a failed network check
 * yields an error JSON from PartnerNetworkUtility.toErrorJson. Bad arguments or an I/O failure
 * yield null.
 */
package app.partner.network;

import android.content.Context;
import android.os.AsyncTask;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;

import app.util.AppLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract public class PartnerCloudTask extends
        AsyncTask<String, String, String> {

    private Context context;
    /**
     * Holds the same object as context, so the task can only be built from a MainActivity; any
     * other Context throws ClassCastException in the constructor.
     */
    private MainActivity activity;
    /**
     * When false, hasConnection skips the reachability probe and only device network availability
     * is checked.
     */
    private boolean checkConnection;

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread with null, a response body or an error JSON, so onResult must
        // handle all three.
        onResult(result);

    }


    abstract public void onResult(String res);

    public PartnerCloudTask(Context context, boolean checkConnection) {
        activity = (MainActivity) context;
        this.context = context;
        this.checkConnection = checkConnection;
    }

    /**
     * Called from doInBackground, so whatever isServerReachable does runs on the background
     * thread.
     */
    private boolean hasConnection() {

        if (checkConnection) {
            return NetworkUtility.isServerReachable();

        } else {
            return true;
        }
    }


    @Override
    protected String doInBackground(String... params) {

        // Callers must pass at least four strings in the order URL, body, method, content type; a
        // shorter array throws ArrayIndexOutOfBoundsException. Only the body may be null.
        if (params == null) {
            AppLogger.debug("CallPartnerCloudSvc",
                    "doInBackground received null parameter");
            return null;
        }

        String urlString = params[0];
        String queryString = params[1];
        String requestType = params[2];
        String contentType = params[3];

        if (urlString == null || requestType == null
                || contentType == null)
            return null;

        activity.logMessage(5, "ANDROID", 29,"PartnerServices :: PartnerNetworkUtility :: " +
                "CallPartnerCloudSvc :: sent request to partner api:: " +
                "urlString : "+urlString);
        activity.logMessage(5, "ANDROID", 29,"PartnerServices :: PartnerNetworkUtility :: " +
                "CallPartnerCloudSvc :: sent request to partner api:: " +
                "requestType : "+requestType);
        activity.logMessage(5, "ANDROID", 29,"PartnerServices :: PartnerNetworkUtility :: " +
                "CallPartnerCloudSvc :: sent request to partner api:: " +
                "contentType : "+contentType);


        HttpsURLConnection urlConnection=null;
		URL url = null;
        String output = null;
        try {
            // A malformed URL is only printed, and the null url is still passed to
            // openHttpsConnection.
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            if(AppLogger.logsEnabled) e.printStackTrace();
        }

        urlConnection = NetworkUtility.openHttpsConnection(context,url);

        // Methods are compared case-sensitively. Any value other than GET or POST sets no method
        // or Content-Type, leaving HttpURLConnection's default GET.
        if (requestType.equals("GET")) {
            try {
                urlConnection.setRequestMethod("GET");
            } catch (ProtocolException e1) {
                if(AppLogger.logsEnabled) e1.printStackTrace();
            }
        } else if (requestType.equals("POST") ) {
            // This sets a process-wide system property, not a setting for this connection alone.
            System.setProperty("http.keepAlive", "true");
            try {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type",
                        contentType);

                if (queryString != null) {
                    activity.logMessage(5, "ANDROID", 29,"PartnerServices :: PartnerNetworkUtility :: " +
                            "CallPartnerCloudSvc :: sent request to partner api:: " +
                            "queryString : "+queryString);
                    // getOutputStream implicitly connects, so the body goes out before the network
                    // checks below. writeBytes keeps only the low eight bits of each char, so a
                    // body such as "a=1&b=2" must already be ASCII.
                    DataOutputStream outputStream = new DataOutputStream(
                            urlConnection.getOutputStream());
                    outputStream.writeBytes(queryString);

                    outputStream.close();
                }
            } catch (ProtocolException e) {
                if(AppLogger.logsEnabled) e.printStackTrace();
            } catch (IOException e) {
                if(AppLogger.logsEnabled) e.printStackTrace();
            }
        }

        int response = 0;
        InputStream in = null;
        InputStreamReader inputstream = null;
        BufferedReader bufferedreader=null;
		// If either check fails, connect is never called and the -9999 error JSON below is
		// returned.
		if (NetworkUtility.isNetworkAvailable(activity) && hasConnection()) {
            try {
				// A new process-wide default CookieManager is installed before every request, so
				// cookies from earlier requests are not carried over.
				CookieHandler.setDefault(new CookieManager());
                urlConnection.connect();
				response = urlConnection.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    DataManager.getInstance()
                            .getLogger()
                            .logMessage(
                                    5,
                                    "ANDROID",
                                    29,
                                    "SYNC :: CallPartnerCloudSvc :: doInBackground :: "
                                            + "Server connection Successful");
                    inputstream = new InputStreamReader(
                            urlConnection.getInputStream());

                    bufferedreader = new BufferedReader(inputstream);
                    StringBuilder stringbuilder = new StringBuilder();
                    String line;
                    // readLine strips line terminators, so each line is rejoined with '\n'. A body
                    // "a\r\nb" becomes "a\nb\n", and an empty body gives an empty string.
                    while ((line = bufferedreader.readLine()) != null) {
                        stringbuilder.append(line).append('\n');
                    }

                    output = stringbuilder.toString();
                    activity.logMessage(5, "ANDROID", 29, "PartnerServices :: PartnerNetworkUtility :: " +
                            "CallPartnerCloudSvc :: sent request to partner api:: " +
                            "status : "+response+" , mResponse : "+output);

                } else {
                    DataManager
                            .getInstance()
                            .getLogger()
                            .logMessage(
                                    4,
                                    "ANDROID",
                                    29,
                                    "SYNC :: CallPartnerCloudSvc :: doInBackground :: "
                                            + "Connect Response with server is not 200 / HTTP_OK, Response received is : "
                                            + response);

                    StringBuilder stringbuilder = new StringBuilder();
                    in = urlConnection.getErrorStream();
                    bufferedreader = null;
                    if(in != null){
                        bufferedreader = new BufferedReader(
                                new InputStreamReader(in));
                        String line;
                        while ((line = bufferedreader.readLine()) != null) {
                            stringbuilder.append(line + "\n");
                        }
                    }
                    // Without an error body the error text is empty
                    output =PartnerNetworkUtility.toErrorJson(response, stringbuilder.toString(), stringbuilder.toString());
                    activity.logMessage(5, "ANDROID", 29, "PartnerServices :: PartnerNetworkUtility :: " +
                            "CallPartnerCloudSvc :: sent request to partner api:: " +
                            "status : "+response+" , mResponse: "+output);

                }

            } catch (SocketTimeoutException e1) {
                // A timeout or other I/O failure leaves output null, so onResult gets null instead
                // of an error JSON.
                AppLogger.debug("CallPartnerCloudSvc",
                        "SocketTimeoutException");
                if(AppLogger.logsEnabled) e1.printStackTrace();
            } catch (IOException ex) {
                AppLogger.debug("CallPartnerCloudSvc", "IOException");
                if(AppLogger.logsEnabled) ex.printStackTrace();
            } finally {
                // Closing the BufferedReader also closes the reader it wraps. Closing that reader
                // again afterwards has no further effect.
                if (bufferedreader != null) {
                    try {
                        bufferedreader.close();
                    } catch (IOException e) {
                        DataManager
                                .getInstance()
                                .getLogger()
                                .logMessage(
                                        5,
                                        "ANDROID",
                                        29,
                                        "SYNC :: CallPartnerCloudSvc :: doInBackground :"
                                                + ":Failed to close buffer reader");
                    }
                }
                if (inputstream != null) {
                    try {
                        inputstream.close();
                    } catch (IOException e) {
                        DataManager
                                .getInstance()
                                .getLogger()
                                .logMessage(
                                        5,
                                        "ANDROID",
                                        29,
                                        "SYNC :: CallPartnerCloudSvc :: doInBackground :"
                                                + ":Failed to close input stream reader");
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        DataManager
                                .getInstance()
                                .getLogger()
                                .logMessage(
                                        5,
                                        "ANDROID",
                                        29,
                                        "SYNC :: CallPartnerCloudSvc :: doInBackground :"
                                                + ":Failed to close error stream ");
                    }
                }

                // Runs on every path that reached connect, including the exception paths.
                urlConnection.disconnect();
                DataManager
                        .getInstance()
                        .getLogger()
                        .logMessage(
                                5,
                                "ANDROID",
                                29,
                                "SYNC :: CallPartnerCloudSvc :: doInBackground ::"
                                        + " Server Connection disconnected");

            }

        } else {

					// The -9999 status marks a failed network or reachability check and cannot
					// collide with a real HTTP status.
					response=-9999;
                    output =PartnerNetworkUtility.toErrorJson(response, "No Interner", "Unable to connect to the internet");


		}

        // Null means bad arguments or an I/O failure; every other outcome is a body or an error
        // JSON.
        return output;
    }
}
