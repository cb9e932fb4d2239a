/*
 * Uploads one local file as the raw body of a POST request on a background thread. doInBackground
 * resolves the file through NetworkUtility and opens an HTTP or HTTPS connection. It sets the
 * identity and authorization headers, streams the file into the request, and only then checks
 * connectivity before reading the status code. It returns null after an upload attempt or on any
 * failure, and returns a built error string only when the network or server check fails.
 */
package app.partner.network;

import android.content.Context;
import android.os.AsyncTask;

import app.util.AppLogger;

import com.soltetix.contour.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.entity.InputStreamEntity;

public class FileUploadTask extends AsyncTask<String, String, String>{

	private Context context;
	private String userId;
	
	public File file;

	public FileUploadTask(Context context, String userId) {
		this.context = context;
		this.userId = userId;
		
		
	}

	@Override
	protected String doInBackground(String... arg) {
		// Expects arg to hold the address, the authorization token and the file name in that
		// order; fewer than three entries throw an index exception.
		if (arg == null)
			return null;
		String address = arg[0];
		
		String token = arg[1];
		String fileName = arg[2];
		try {
			file = NetworkUtility.getOutputMediaFile(fileName);
		} catch (FileNotFoundException e) {
			file = null;
			return null;
			
		}
		URL server = null;

		try {
			server = new URL(address);
		} catch (MalformedURLException e) {
			if (AppLogger.logsEnabled) e.printStackTrace();
			return null;
		}
		HttpURLConnection conn = null;
		// Chooses the HTTPS helper whenever the text contains the scheme prefix anywhere, and
		// plain HTTP otherwise.
		if(address.contains("https://")){
			conn = NetworkUtility.openHttpsConnection(context, server);
		}else{
			conn = NetworkUtility.openHttpConnection(context, server);
		}

		FileInputStream isStream = null;
		try {
			// Every header has to be set before getOutputStream, because obtaining that stream
			// opens the connection and later setRequestProperty calls are rejected.
			conn.setRequestMethod("POST");
			conn.setRequestProperty("UserId", userId);
			conn.setRequestProperty("Content-Type", "multipart/form-data");
			isStream = new FileInputStream(file);
			// A length of -1 marks the content length as unknown, so writeTo copies the file
			// stream until it ends.
			InputStreamEntity reqEntity = new InputStreamEntity(isStream, -1);
			conn.setRequestProperty("onyx_filename", file.getName());
			conn.setRequestProperty("Authorization", token);
			reqEntity.setContentType("binary/octet-stream");
			reqEntity.writeTo(conn.getOutputStream());
		} catch (ProtocolException e1) {
			if (AppLogger.logsEnabled) e1.printStackTrace();
			return null;
		} catch (IOException e) {
			if (AppLogger.logsEnabled) e.printStackTrace();
			return null;
		}
		finally{
			if(null !=isStream){
				try {
					isStream.close();
				} catch (IOException e) {
					DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: FileUploadTask :: doInBackgroung :: Exception:: Failed to close input stream ");
				}
			}
		}

		// The body was already written, so this check only decides whether the status is read.
		// connect is ignored on an already open connection, and getResponseCode completes the
		// exchange.
		if(NetworkUtility.isNetworkAvailable(context) && NetworkUtility.isServerReachable()){
		
			String exceptionString = "IOException";
			try {
				conn.connect();
				if(conn.getResponseCode() == 200){
					AppLogger.info("Uploaded File", fileName+"=Response=="+conn.getResponseCode());
				}
				DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: FileUploadTask :: doInBackgroung :: Response code from Contour Server : "+
				conn.getResponseCode());
	
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is a subclass of IOException, so it has to be caught
				// first to be logged under its own label.
				exceptionString = "SocketTimeoutException";
				AppLogger.debug("CallOnyxCloudSvc", exceptionString);
			} catch (IOException e) {
				AppLogger.debug("CallOnyxCloudSvc", exceptionString);
			} finally {
				conn.disconnect();
			}
			
		}else{
			DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: FileUploadTask :: doInBackgroung :: No internet error");
			return NetworkUtility.buildErrorResponse(-9999, "Unable to connect to internet. Please try again later", "NoInternetError");
		}

		return null;
	}


}
