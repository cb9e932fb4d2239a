/*
 * Runs one HTTP GET or POST on an AsyncTask worker thread and hands the outcome to a subclass
 * through deliverResult, which doInBackground calls itself rather than on the UI thread. The
 * constructor stores the header maps and the network-required flag. execute is then given a URL, a
 * method code and an optional body. doInBackground opens the connection through NetworkUtility,
 * applies the request headers, checks reachability and reads the body into a ten-slot String
 * array. Slot 0 holds the body or a built error response, slot 1 a task name from a response
 * header, and slots 4 to 6 an extra header value.
 */
package app.partner.network;

import android.content.Context;
import android.os.AsyncTask;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;

import app.util.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses implement only deliverResult, and each return in doInBackground is preceded by
 * exactly one call to it.
 */
public abstract class CloudCallTask extends AsyncTask<String, String, String[]> {

    /**
     * Copied onto the connection as request properties; stays null when the constructor receives
     * null.
     */
    private HashMap<String, String> requestHeaders = null;
    /**
     * Values from this map are never sent to the server; they are copied into result slots 4 to 6.
     */
    private HashMap<String, String> extraHeaders = null;

    /**
     * Filled from execute's parameters inside doInBackground; postBody stays empty unless a POST
     * gets a third parameter.
     */
    String urlString = "";
    String method = "";
    String postBody = "";

    /**
     * Same object as context after a cast, so the constructor throws ClassCastException when
     * context is not a MainActivity.
     */
    private MainActivity activity = null;
    private Context context = null;
    private boolean requireNetwork;

    /**
     * Constructor for network call task
     *
     * @param context        calling activity context
     * @param requestHeaders request headers
     * @param extraheaders   extra headers
     * @param requirenetwork network require flag
     */
    public CloudCallTask(Context context, HashMap<String, String> requestHeaders, HashMap<String, String> extraheaders, boolean requirenetwork) {

        activity = (MainActivity) context;
        this.context = context;
        this.requireNetwork = requirenetwork;

        if (requestHeaders != null) {
            this.requestHeaders = requestHeaders;
        }
        if (extraheaders != null) {
            this.extraHeaders = extraheaders;
        }
    }

    /**
     * When the flag is false the server check is skipped, so only
     * NetworkUtility.isNetworkAvailable gates the request.
     */
    private boolean checkConnectivity() {

        if (requireNetwork) {
            return NetworkUtility.isServerReachable();
        } else {
            return true;
        }
    }

    @Override
    protected String[] doInBackground(String... params) {

        HttpURLConnection httpUrlConnection = null;
        URL urlToRequest = null;
        InputStreamReader reader = null;
        InputStream in = null;
        // Callers read fixed indexes: 0 for the body or error, 1 for the task, 4 to 6 for the
        // extra header value.
        String[] responseStrResult = new String[10];

        if (params != null) {
            // With fewer than two parameters the index access throws. The catch then delivers the
            // all-null array but returns a separate fresh array.
            try {
                urlString = params[0];
                method = params[1];
            } catch (Exception ex) {
                deliverResult(responseStrResult);
                return new String[10];
            }

            // A malformed URL leaves urlToRequest null, which leads to the logged branch that
            // delivers the array with every slot null.
            try {
                urlToRequest = new URL(urlString);
            } catch (MalformedURLException e) {
                if (AppLogger.logsEnabled) {
                    e.printStackTrace();
                }
            }

            if (urlToRequest != null) {
                /** Keeps persistant connection **/
                System.setProperty("http.keepAlive", "true");

                if (urlString.contains("https://")) {
                    httpUrlConnection = NetworkUtility.openHttpsConnection(context, urlToRequest);
                } else {
                    httpUrlConnection = NetworkUtility.openHttpConnection(context, urlToRequest);
                }

                Set<String> ketSetRequestHeaders = requestHeaders.keySet();
                Set<String> ketSetExtraHeaders = extraHeaders.keySet();

                for (String key : ketSetRequestHeaders) {
                    httpUrlConnection.setRequestProperty(key, requestHeaders.get(key));
                }

                // Each pass writes the same value to slots 4, 5 and 6. With several keys they end
                // up holding the value of whichever key the HashMap yields last, and with an empty
                // map they stay null.
                for (String key : ketSetExtraHeaders) {
                    responseStrResult[4] = extraHeaders.get(key);
                    responseStrResult[5] = extraHeaders.get(key);
                    responseStrResult[6] = extraHeaders.get(key);
                }

                // "1" selects GET and "0" selects POST. Any other code sets no method, leaving
                // HttpURLConnection's default of GET.
                if (method.equals("1")) {

                    try {
                        httpUrlConnection.setRequestMethod("GET");
                    } catch (ProtocolException e) {

                        if (AppLogger.logsEnabled) {
                            e.printStackTrace();
                        }
                    }

                } else if (method.equals("0")) {

                    System.setProperty("http.keepAlive", "true");

                    // The body is optional; for example, execute(url, "0") posts an empty string.
                    if (2 < params.length) {
                        postBody = params[2];
                    }
                    PrintWriter pw = null;
                    try {
                        httpUrlConnection.setRequestMethod("POST");
                        // The body is written and the writer closed here, before the reachability
                        // check, so a POST sends its stream before connect is called below.
                        pw = new PrintWriter(httpUrlConnection.getOutputStream());
                        pw.print(postBody);
                    } catch (ProtocolException e) {
                        if (AppLogger.logsEnabled) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        if (AppLogger.logsEnabled) {
                            e.printStackTrace();
                        }
                    } finally {
                        if (pw != null)
                            pw.close();
                    }

                }
            } else {
                DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 1, "urlToRequest is null while CallOnyxCloudSvc. urlToRequest = null");
                deliverResult(responseStrResult);
                return responseStrResult;
            }

            // Both checks must pass. Otherwise slot 0 gets the -9999 error and the method returns
            // without connecting.
            if (NetworkUtility.isNetworkAvailable(activity) && checkConnectivity()) {
                try {
                    // A new CookieManager replaces the process-wide default handler on every call,
                    // so cookies held by an earlier handler are not used for this request.
                    CookieManager manager = new CookieManager();
                    java.net.CookieHandler.setDefault(manager);
                    httpUrlConnection.connect();
                    /** Check response code **/
                    int responseCode = httpUrlConnection.getResponseCode();
                    // Only 200 counts as success. A code from 400 to 505, such as 404, puts an
                    // error response in slot 0. Any other non-200 code, such as 204 or 302, leaves
                    // slot 0 null. In both cases the body is not read.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        if (responseCode >= 400 && responseCode <= 505) {
                            DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: CallOnyxCloudSvc :: doInBackground :: Connect Response with server is not 200 / HTTP_OK, HTTP Response code received is :: " + responseCode);
                            responseStrResult[0] = NetworkUtility.buildErrorResponse(responseCode, "Unable to connect to server. Please try again later", "NetworkError");
                        } else {
                            DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: CallOnyxCloudSvc :: doInBackground :: Connect Response with server is not 200 / HTTP_OK, HTTP Response code received is :: " + responseCode);
                            responseStrResult[0] = null;
                        }
                    } else {
                        DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: CallOnyxCloudSvc :: doInBackground :: Server connection Successful");
                        /**
                         * Get the task information from response object. This is at header part
                         */
                        Map<String, List<String>> headerpart = httpUrlConnection.getHeaderFields();
                        // The "Response" header must hold a JSON object with a "Task" entry.
                        // Unparsable JSON or a missing key throws JSONException, which gives an
                        // empty task rather than null.
                        if (headerpart.containsKey("Response")) {
                            String task = null;
                            try {
                                JSONObject jsonObject = new JSONObject(headerpart.get("Response").get(0));
                                task = (String) jsonObject.get("Task");

                            } catch (JSONException e) {
                                if (AppLogger.logsEnabled) {
                                    e.printStackTrace();
                                }
                                task = "";
                            }
                            responseStrResult[1] = task; // task
                        }

                        int charInts;

                        in = httpUrlConnection.getInputStream();
                        reader = new InputStreamReader(in);

                        DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: CallOnyxCloudSvc :: doInBackground :: Starting Connection stream read");
                        // Reads one character at a time with the platform default charset until
                        // read returns -1, then joins them into the body.
                        charInts = reader.read();
                        StringBuilder builder = new StringBuilder();
                        while (charInts != -1) {
                            builder.append((char) charInts);
                            charInts = reader.read();
                        }
                        /** Assign response body **/
                        responseStrResult[0] = builder.toString();
                    }
                } catch (SocketTimeoutException e) {
                    // Timeouts get code 701 and other I/O failures get 702. This catch has to come
                    // before the IOException one because SocketTimeoutException is its subclass.
                    AppLogger.debug("CallOnyxCloudSvc", "SocketTimeoutException");
                    // Clearing slot 1 drops any task already read from the headers, so a failed
                    // call never reports a task.
                    responseStrResult[0] = "";
                    responseStrResult[1] = "";
                    DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: CallOnyxCloudSvc :: doInBackground :: Connect Response caused SocketTimeoutExceptions :: 701");
                    responseStrResult[0] = NetworkUtility.buildErrorResponse(701, "Unable to connect to server. Please try again later", "SocketException");
                    if (AppLogger.logsEnabled) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    AppLogger.debug("CallOnyxCloudSvc", "IOException");
                    responseStrResult[0] = "";
                    responseStrResult[1] = "";
                    DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: CallOnyxCloudSvc :: doInBackground :: Connect Response caused IOException :: 702");
                    responseStrResult[0] = NetworkUtility.buildErrorResponse(702, "Unable to connect to server. Please try again later", "IOException");
                    if (AppLogger.logsEnabled) {
                        e.printStackTrace();
                    }
                } finally {
                    // Runs after success, HTTP errors and caught exceptions alike, so the
                    // connection is always released before the result is delivered.
                    if (httpUrlConnection != null) {
                        httpUrlConnection.disconnect();
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        AppLogger.debug("CallOnyxCloudSvc", "CallOnyxCloudSvc :: IOException");
                        if (AppLogger.logsEnabled) {
                            e.printStackTrace();
                        }
                        // A failed close discards the collected result
                        responseStrResult = null;
                    }
                    // This message is logged even when a close failure has just nulled the result.
                    DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: CallOnyxCloudSvc :: doInBackground :: Server Connection disconnected");
                }
            } else {
                // -9999 marks a missing network or an unreachable server, kept apart from HTTP
                // codes and from 701 and 702.
                responseStrResult[0] = NetworkUtility.buildErrorResponse(-9999, "Unable to connect to internet. Please try again later", "NoInternetError");
                DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: CallOnyxCloudSvc :: doInBackground :: No internet error");
                deliverResult(responseStrResult);
                return responseStrResult;
            }
        } else {
            // Here deliverResult receives null instead of an array, so implementations must accept
            // both.
            AppLogger.debug("CallOnyxCloudSvc", "doInBackground received null parameter");
            deliverResult(null);
            return null;
        }

        // Reached after success, an HTTP error or a caught exception; after a failed close the
        // array is null here.
        deliverResult(responseStrResult);
        return responseStrResult;
    }

    /**
     * Results reach callers only through deliverResult, so this override does nothing.
     */
    @Override
    protected void onPostExecute(String[] result) {}

    /**
     * Called on the background thread with the result array, or with null. Work that touches views
     * has to be posted to the UI thread by the implementation.
     */
    public abstract void deliverResult(String[] strRsults);
}
