/*
 * Downloads one file over HTTP or HTTPS on a background thread and stores it under the app's data
 * directory. doInBackground takes the URL in params[0] and the target file name in params[1],
 * checks that the name stays inside that directory, streams the response body into a fixed temp
 * file, and then renames the temp file to the requested name. The result string has three
 * outcomes: null when validation, connection or the HTTP status fails; an empty string when
 * writing or renaming fails; and the file name on success. onPostExecute passes that string to the
 * optional callback on the main thread.
 */
package app.partner.network;

import android.content.Context;
import android.os.AsyncTask;

import app.util.AppLogger;

import com.soltetix.contour.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<String, String, String> {

    private Context context;
    private DownloadCallback callback;

    /**
     * The callback may be null, in which case the result is dropped.
     */
    public FileDownloadTask(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {

        // params[1] is read as well, so callers must pass at least the URL and the file name.
        String fileURL = params[0];

        String internalPath = null;
        String hexPath = null;
        File file,hexFile = null;

        // The condition compares two different literals, so the base path always comes from
        // Context.getDataDir.
        internalPath = ("No".equals("YES")) ? ("/storage/emulated/0/Download/OnyxDB") : (context.getDataDir().getPath());

        // Checking the name before any path is built keeps a value such as "../x" from writing
        // outside the data directory.
        if (!isInsideDir(new File(internalPath), params[1])) {
            DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownloadFromURL :: doInBackground :: Invalid file name ");
            return null;
        }

        hexPath = internalPath + File.separator + params[1];//file name with the same directory

        // The body goes to a fixed temp name first, and only a finished copy is renamed onto the
        // target, so a partial download never takes the target's name.
        internalPath += File.separator + "EulaPPTemp.pdf";

        file = new File(hexPath);//exact download file
        hexFile = new File(internalPath);//temp file name
        // Clears any temp file left over from an earlier run before this download writes it.
        if(hexFile.exists()){
            hexFile.delete();
        }

        boolean errorOccured=false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(fileURL);//url where file located

            if(fileURL.contains("https://")){
                conn = NetworkUtility.openHttpsConnection( context, url );
            }else {
                conn = NetworkUtility.openHttpConnection( context, url );
            }
            // The connection object is created before reachability is checked; an offline device
            // returns null without ever connecting.
            if (!NetworkUtility.isNetworkAvailable(context) || !NetworkUtility.isServerReachable()) {
                DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: FileDownloadFromURL :: doInBackgroung :: No internet error");
                return null;
            }
            conn.connect();

            int response = conn.getResponseCode();
            // Any status other than 200 ends the task with null before the temp file is created.
            if (response != HttpURLConnection.HTTP_OK) {
                return null;
            }
            AppLogger.info("Downloaded File", params[1] + " Response " + conn.getResponseCode());
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: FileDownloadFromURL :: doInBackgroung :: Response Code from Contour Server : " +conn.getResponseCode());
        } catch (MalformedURLException e) {
            // Each of these catches logs the error and returns null, the same result as a failed
            // status check.
            AppLogger.error("FileDownloadFromURL", "doInBackground : MalformedURLException : " + e.getMessage());
            DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownloadFromURL :: doInBackground :: MalformedURLException ");
            return null;
        }catch(IOException e){
            AppLogger.error("IOException", "doInBackground : IOException : " + e.getMessage());
            DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownloadFromURL :: doInBackground :: IOException ");
            return null;
        } catch(Exception e){
            AppLogger.error("Exception", "doInBackground : Exception : " + e.getMessage());
            DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownloadFromURL :: doInBackground :: Exception ");
            return null;
        }

        // opens input stream from the HTTP connection
        InputStream inputStream = null;
        String saveFilePath = internalPath;

        // opens an output stream to save into file
        FileOutputStream outputStream = null;

        try {
            // Reading starts only after the 200 check, so only a successful response body is
            // written.
            inputStream = conn.getInputStream();
            outputStream = new FileOutputStream(saveFilePath,false);

            int bytesRead = -1;
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read returns -1 at the end of the stream; a 10,000-byte
            // body takes writes of 4096, 4096 and 1808 bytes.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

        } catch (IOException e) {
            // A failure mid-stream leaves a partial temp file, and the flag makes the step after
            // the finally block delete it instead of renaming it.
            errorOccured=true;
            AppLogger.error("IOException", "doInBackground : IOException : " + e.getMessage());
            DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownloadFromURL :: doInBackground :: IOException ");
        } finally {
            // Each stream closes in its own try, so a failure closing the output still lets the
            // input close; a close failure also marks the download as failed.
            try {
                if(outputStream!=null){
                    outputStream.close();
                }
            }catch (IOException e) {
                errorOccured=true;
                AppLogger.error("IOException", "doInBackground : IOException : " + e.getMessage());
                DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownloadFromURL :: doInBackground :: IOException ");
            }

            try {
                if(inputStream!=null){
                    inputStream.close();
                }
            }catch (IOException e) {
                errorOccured=true;
                AppLogger.error("IOException", "doInBackground : IOException : " + e.getMessage());
                DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownloadFromURL :: doInBackground :: IOException ");
            }
            // conn is non-null here, because any path that could not open it returned earlier
            // through a catch.
            conn.disconnect();
        }

        // A missing temp file, for example when the output stream could not be created, also
        // counts as failure.
        if(hexFile.exists()){
            if (errorOccured) {
                if (hexFile.delete())
                    AppLogger.error("FileDownload", "doInBackground : Temp_File_Deleted : ");
                else
                    AppLogger.error("FileDownload", "doInBackground : Temp_File_Not_Deleted : ");
            } else {
                // renameTo reports failure by returning false rather than throwing; the temp file
                // is then deleted and the task reports failure.
                if(!hexFile.renameTo(file)){
                    errorOccured=true;
                    if (hexFile.delete())
                        AppLogger.error("FileDownload", "doInBackground : Temp_File_Deleted : ");
                    else
                        AppLogger.error("FileDownload", "doInBackground : Temp_File_Not_Deleted : ");
                }
            }
        }else{
            errorOccured=true;
        }
        // An empty string rather than null marks a failure after the connection succeeded, so the
        // callback can tell write errors apart from connection errors.
        return errorOccured?"":params[1];
    }

    /**
     * Resolves both paths canonically, which collapses "..", "." and symlinks, then requires the
     * target to start with the base plus a separator. With base /d/app, "f.pdf" gives /d/app/f.pdf
     * and passes, "../x" gives /d/x and fails, and "." gives /d/app itself and fails. The added
     * separator also stops /d/app2/f from matching /d/app. A null name or an I/O error while
     * resolving returns false.
     */
    private static boolean isInsideDir(File dir, String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on the main thread after doInBackground finishes; without a callback, the result is
     * discarded.
     */
    @Override
    protected void onPostExecute(String response) {
        if(callback!=null){
            callback.onResult(response);
        }
    }
}
