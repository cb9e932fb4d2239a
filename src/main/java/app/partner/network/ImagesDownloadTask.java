/*
 * Downloads a batch of images into the app's photo directory on a background thread and reports
 * which ones arrived. The varargs are read as triples of URL, authorization token and file name.
 * Each file is streamed into a Temp subfolder, copied into the photo directory by moveFile when no
 * file of that name is there yet, and its name is recorded once present. Names already in the
 * photo directory count as downloaded without a copy. A finished run returns JSON of the form
 * {"Images":[...]}, while a failed connection, a non-200 status or an exception ends the whole
 * batch early with null or an error string, which onPostExecute hands to the callback.
 */
package app.partner.network;

import android.content.Context;
import android.os.AsyncTask;

import app.util.AppLogger;

import com.soltetix.contour.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagesDownloadTask extends AsyncTask<String, String, String> {

    /**
     * Sent as the UserId request header on every image request in the batch.
     */
    private String userId;
    private Context context;
    private DownloadCallback callback;

    public ImagesDownloadTask(Context context, String userId, DownloadCallback callback) {
        this.context = context;
        this.userId = userId;
        this.callback = callback;
    }

    /**
     * Copies inputPath/inputFile to a file of the same name under outputPath and leaves the source
     * in place, so the caller deletes it. Any failure is only logged, so the caller confirms
     * success by checking that the copy exists with the same length.
     */
    private void moveFile(String inputPath, String inputFile, String outputPath) {

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {

            //create output directory if it doesn't exist
            File dir = new File (outputPath);
            // mkdirs also creates missing parents; its result is not checked, so a failure
            // surfaces as FileNotFoundException when the output stream opens.
            if (!dir.exists()) { dir.mkdirs(); }


            inputStream = new FileInputStream(inputPath + File.separator + inputFile);
            // Opening without the append flag truncates any existing file of that name.
            outputStream = new FileOutputStream(outputPath + File.separator + inputFile);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (FileNotFoundException fnfe1) {
            AppLogger.error("FileDownload", "moveFile : FileNotFoundException : " + fnfe1.getMessage());
            DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownLoadTask :: moveFile :: FileNotFoundException ");
        }  catch (Exception e) {
            AppLogger.error("FileDownload", "moveFile : Exception : " + e.getMessage());
            DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownLoadTask :: moveFile :: Exception " + e.getMessage());

        } finally {
            // The two streams close in separate try blocks, so a failed input close does not skip
            // closing the output.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownLoadTask :: moveFile :: Exception:: Failed to close input stream ");
                }
            }
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownLoadTask :: moveFile :: Exception:: Failed to close output stream ");
                }
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {

        // A null varargs array returns null and does no work.
        if (params != null) {
            JSONArray imagesArray = new JSONArray();
            // mkdir creates only this one level, so the photo directory itself must already exist
            // for Temp to be made.
            File tempDir = new File(DataManager.getInstance().getPhotoDir() + File.separator + "Temp");
            if (!tempDir.exists()) { tempDir.mkdir(); }
            // Integer division drops a trailing partial triple: seven params give two images, and
            // the seventh string is ignored.
            for (int i = 0; i < params.length / 3; i++) {
                // params[i * 3 + 1] => Authorization token
                // params[i * 3 + 2] => Image File Name
                // params[i * 3 + 0] => URL

                String fileName = params[i * 3 + 2];
                String fileURL = params[i * 3 + 0];
                // The name is used under Temp for the download and under the photo directory for
                // the move, so it must resolve inside both; a name that fails is skipped while the
                // rest of the batch continues.
                if (!isInsideDir(tempDir, fileName) || !isInsideDir(new File(DataManager.getInstance().getPhotoDir()), fileName)) {
                    DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownLoadTask :: doInBackground :: Invalid file name ");
                    continue;
                }
                URL url = null;
                try {
                    url = new URL(fileURL);
                } catch (MalformedURLException e) {
                    if (AppLogger.logsEnabled)
                        e.printStackTrace();
                    // A malformed URL stops the whole batch with null, dropping names already
                    // recorded in this run.
                    return null;
                }
                HttpURLConnection conn = null;

                if(fileURL.contains("https://")){
                    conn = NetworkUtility.openHttpsConnection( context, url );
                }else {
                    conn = NetworkUtility.openHttpConnection( context, url );
                }
                InputStream inputStream = null;
                FileOutputStream outputStream= null;
                boolean closeFailed = false;
                try {
                    // Headers are set before connect, because HttpURLConnection refuses new
                    // request properties once connected.
                    conn.setRequestProperty("Authorization", params[i * 3 + 1]);
                    conn.setRequestProperty("UserId", userId);

                    // Unlike the other failures, an offline device gets the structured error from
                    // NetworkUtility.buildErrorResponse with code -9999; the finally block still
                    // disconnects.
                    if (!NetworkUtility.isNetworkAvailable(context) || !NetworkUtility.isServerReachable()) {
                        DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: FileDownloadTask :: doInBackgroung :: No internet error");
                        return NetworkUtility.buildErrorResponse(-9999, "Unable to connect to internet. Please try again later", "NoInternetError");
                    }

                    conn.connect();

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        AppLogger.info("Downloaded File", fileName + " Response " + conn.getResponseCode());
                        DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: FileDownLoadTask :: doInBackgroung :: Response Code from Contour Server : " +conn.getResponseCode());
                        inputStream = conn.getInputStream();
                        // Concatenating tempDir uses its path, so the file lands at
                        // photoDir/Temp/fileName.
                        String saveFilePath = tempDir + File.separator + fileName;
                        outputStream = new FileOutputStream(saveFilePath, false);

                        DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: FileDownLoadTask :: doInBackground :: Starting Connection stream read and writing to filename: " +fileName);
                        int bytesRead = -1;
                        byte[] buffer = new byte[4096];
                        // Copies the body in 4 KB chunks until read returns -1.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        AppLogger.debug("", "FileDownloadTask :: [" + i + "]Downloaded File: " + fileName);
                        File downloadedFile = NetworkUtility.getOutputMediaFile(saveFilePath);
                        // Files of 1024 bytes or less are treated as failed: they are neither
                        // moved nor recorded, and their temp copy stays in Temp.
                        if (downloadedFile.exists() && downloadedFile.length() > 1024) {
                            File finalFile = NetworkUtility.getOutputMediaFile(fileName);
                            // An image already present in the photo directory is recorded without
                            // copying, so the existing file is kept over the new download.
                            if (!finalFile.exists()) {
                                moveFile(DataManager.getInstance().getPhotoDir() + File.separator + "Temp", fileName, DataManager.getInstance().getPhotoDir());
                                finalFile = NetworkUtility.getOutputMediaFile(fileName);
                                // The name is recorded only when the copy exists and matches the
                                // temp file's length; for example, a 50,000-byte download must
                                // yield a 50,000-byte copy. moveFile swallows its own errors, so
                                // this check is what detects them.
                                if (finalFile.exists() && downloadedFile.length() == finalFile.length()) {
                                    imagesArray.put(fileName);
                                }
                            } else {
                                imagesArray.put(fileName);
                            }
                            // The temp copy is deleted whether or not the move succeeded.
                            downloadedFile.delete();
                        }
                    } else {
                        // A non-200 status returns a plain text message rather than JSON and
                        // abandons the remaining images.
                        String err = "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage();
                        return err;
                    }

                } catch (Exception e) {
                    // Any exception, including an I/O error during the stream copy, aborts the
                    // batch with null.
                    AppLogger.debug("", "FileDownloadTask :: [" + i + "]Downloaded File: Exception");
                    DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileDownLoadTask :: doInBackground :: Exception ");
                    return null;
                } finally {
                    try{
                        // Both closes share one try, so a throw from the output close skips the
                        // input close and sets closeFailed.
                        if(outputStream!=null) {
                            outputStream.close();
                        }
                        if(inputStream!=null) {
                            inputStream.close();
                        }
                    }catch (IOException e){
                        closeFailed = true;
                        AppLogger.debug("", "FileDownloadTask :: IOException");
                    }
                    // Disconnects after every image, including early returns from inside the try.
                    if (conn != null)
                        conn.disconnect();
                }
                // a stream that fails to close after a completed download aborts the task
                if (closeFailed) {
                    return null;
                }
            }

            // With two valid triples where only the first file arrives, the result is
            // {"Images":["a.jpg"]}; if none arrive, it is {"Images":[]}.
            JSONObject downloadedImages = new JSONObject();
            try {
                downloadedImages.put("Images", imagesArray);
            } catch (JSONException e) {
                // put declares JSONException, and this handler treats it like the other failures
                // by returning null.
                if (AppLogger.logsEnabled)
                    e.printStackTrace();
                return null;
            }
            return downloadedImages.toString();
        }
        return null;
    }

    /**
     * Uses the same canonical-path containment test as the single-file task. Against base /p/Temp,
     * "../x.jpg" resolves to /p/x.jpg and fails, even though it would pass against /p; a null name
     * or an I/O error returns false.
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
     * The callback receives one of four shapes: null, the -9999 error response, a "Server returned
     * HTTP" message, or the Images JSON.
     */
    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        if(callback!=null){
            callback.onResult(response);
        }
    }
}
