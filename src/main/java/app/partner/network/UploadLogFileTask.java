/*
 * Uploads a list of log and database files, plus cached health records held in HealthDataRegistry,
 * one POST at a time on a background thread. doInBackground parses the JSON list of names, appends
 * the registry's record names and calls uploadLogFile for each. uploadLogFile picks a source
 * stream by name and writes it as the request body. On status 200 it reads the reply and, when
 * deleteAfterUpload is set, deletes any file or record that a response header echoes back.
 */
package app.partner.network;

import android.content.Context;
import android.os.AsyncTask;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;

import app.util.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.entity.InputStreamEntity;
import org.json.JSONArray;
import org.json.JSONException;

import app.partner.HealthDataRegistry;

public class UploadLogFileTask extends AsyncTask<String, String, String> {

	String   userId;
	String 	 authToken;
	JSONArray fileList;
	String 	 fileListJson;
	URL server = null;
	/**
	 * The field is static and reassigned by every constructor, so getOutputLogFile resolves names
	 * against the data directory of the most recently constructed task.
	 */
	private static String logDirectory= "";
	private Context context;
	boolean deleteAfterUpload;
	public MainActivity activity;
	
	public UploadLogFileTask(Context context, boolean deleteAfterUpload) {
		this.context = context;
		// getDataDir gives no trailing separator, so one is appended here for the later
		// concatenation with file names.
		logDirectory = context.getDataDir() + "/";	
		activity = (MainActivity) context;
		this.deleteAfterUpload = deleteAfterUpload;
		
	}
	
	private static File getOutputLogFile(String fileName){
		if (fileName == null) { 
			AppLogger.debug("UploadLogFile" , "getOutputLogFile has null parameter");
			DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: UploadLogFile :: getOutputLogFile :: filename is null");
			return null;
		}
		
        File mediaFile = null;
        // Names containing .log or .db anywhere map into the data directory, so app.log becomes
        // <dataDir>/app.log. Any other name is appended directly to the photo directory string,
        // with no separator added.
        if(fileName.contains(".log") || fileName.contains(".db")) {
        	mediaFile = new File(logDirectory + fileName);  
        	AppLogger.debug("ErrorLogUpdate"," if loop "+ mediaFile);
        } 
        else {
        	mediaFile = new File(DataManager.getInstance().getPhotoDir() + fileName);
        	AppLogger.debug("ErrorLogUpdate"," else loop "+ mediaFile);
        }

	    return mediaFile;
	}
	
	@Override
	protected String doInBackground(String... arg) {
		
		if (arg == null){
			AppLogger.debug("UploadLogFile", "Null parameters received in doInBackground method");
			return null;
		}
		
		String address = null;
		String response = "";
	
		// Reads the address, token, user id and file-list JSON from indices 0, 2, 3 and 4, so at
		// least five arguments are required.
		address = arg[0];
		authToken =  arg[2];
		userId =  arg[3];
		fileListJson = arg[4];
		
		try {
			if(fileListJson != null){
				// A null list is treated as an empty array, so in that case only registry records
				// are uploaded.
				fileList = new JSONArray(fileListJson);
			}else{
				fileList = new JSONArray();
			}
			
			// add the cached SamsungHealth records to the upload list
			List<String> cachedFiles =  HealthDataRegistry.registry.listRecordNames("SamsungHealth");
			if(cachedFiles != null && cachedFiles.size() > 0){
				for(String file:cachedFiles){
					fileList.put(file);
				}
			}
			
			for(int i = 0; i < fileList.length(); i++){
				
				// Items are sent one after another and response is overwritten each time, so the
				// task returns the last item's result. For [a.log, b.db] it returns the result for
				// b.db, and with no items it returns the initial empty string.
				response = uploadLogFile(fileList.getString(i) , address);
				
				AppLogger.debug("UploadLogFile", " Server Response to Logfile: " + fileList.getString(i) + " is::: " + response );
				
				if(response == null)
					DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: UploadLogFile :: doInBackground :: Null response encountered");	
			}

		} catch (JSONException e) {
			if (AppLogger.logsEnabled) e.printStackTrace();
			
			// A JSONException, such as one from malformed list JSON, stops the loop and returns
			// null, which discards the results of uploads already made.
			return null;
		}
		
		return response;
	}
	
	private String uploadLogFile(String filename , String address){
		AppLogger.debug("","UploadDBFiles : uploadLogFile filename : "+ filename);
		URL server = null;
	
		try {
			server = new URL(address);
		} catch (MalformedURLException e) {
			if (AppLogger.logsEnabled) e.printStackTrace();
			return null;
		}

		HttpsURLConnection conn = NetworkUtility.openHttpsConnection(context, server);
		
		File file = null;
		
		InputStream isStream = null;
		try {
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data");
			
			// Names starting with the registry prefix are read from HealthDataRegistry as a UTF-8
			// string and sent with the record name in the file-name header. Every other name is
			// read from disk through getOutputLogFile.
			if (filename.startsWith("SamsungHealth")){
				String jsonStr = HealthDataRegistry.registry.readRecord(filename);
				isStream = new ByteArrayInputStream(jsonStr.getBytes(StandardCharsets.UTF_8));
				conn.setRequestProperty("onyx_filename" , filename);
			} else {
				file = getOutputLogFile(filename);
				isStream = new FileInputStream(file);
				conn.setRequestProperty("onyx_filename" , file.getName());
			}
			
			InputStreamEntity reqEntity = new InputStreamEntity(isStream, -1);
			// These headers are set before getOutputStream opens the connection, because header
			// changes are rejected after that.
			conn.setRequestProperty("Authorization", authToken);
			conn.setRequestProperty("UserId", userId);
			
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
						if (AppLogger.logsEnabled) e.printStackTrace();
						DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29, "SYNC :: UploadLogFile :: uploadLogFile :: Exception:: Failed to close File InputStream ");
					
				}
			}
		}

		InputStream is = null;
		InputStreamReader reader = null;
		StringBuilder builder = new StringBuilder();
		int data;
		String postResult = null;
		boolean toReturn=false;
		try {
			// The body has already been written at this point. This check only governs whether the
			// status and reply are read, and when it fails the method returns error JSON instead
			// of null.
			if(NetworkUtility.isNetworkAvailable(context) && NetworkUtility.isServerReachable()){
				conn.connect();
				DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: UploadLogFile :: doInBackground :: Response from Contour cloud server : "+conn.getResponseCode());
				AppLogger.debug("", "UploadDBFiles : UploadLogFiles Response : "+ conn.getResponseCode());
				AppLogger.debug("", "UploadDBFiles : UploadLogFiles fileName : "+ conn.getRequestProperty("onyx_filename"));
				if(conn.getResponseCode() == 200){
					AppLogger.info("Uploaded File", filename+"=Response=="+conn.getResponseCode());
					Map<String, List<String>> map = conn.getHeaderFields();
					// A file counts as acknowledged when the first value of any response header
					// contains its name. Only then, and only with deleteAfterUpload, is the
					// registry record or the regular file deleted.
					for (String key : map.keySet()) {		
						AppLogger.info("upload log file", "uploadlogfile header_name"+key);
						String val = map.get(key).get(0);
						AppLogger.info("upload log file", "uploadlogfile header_val"+val);
						if(val != null){			
							if (val.contains(filename)) {
								AppLogger.debug("upload log file", "deleted filename "+filename);
								if(deleteAfterUpload){
									if (filename.contains("SamsungHealth")) {
										HealthDataRegistry.registry.deleteRecord(filename);
									} else {
										File f = getOutputLogFile(filename);							
										if (f != null &&  f.isFile()  ) {	
											f.delete();	
										}
									}
	
								}
							}
						
						}
					}
					is = conn.getInputStream();
					reader = new InputStreamReader(is);
					// Reads the reply one char at a time, using the platform default charset,
					// until read returns -1.
					data = reader.read();
				
					while (data != -1) {
						final char current = (char) data;
						data = reader.read();
						builder.append(current);
					}
					
					AppLogger.debug("upload log file**Server-Response**", "upload log file Response"+ builder.toString());
					postResult = builder.toString();
					toReturn = true;
					// The && short-circuits, so UpdateAppMointoringStatus(2) runs only when
					// deleteAfterUpload is set; otherwise the failure text is logged without any
					// update.
					AppLogger.debug("UploadLogFile" , (deleteAfterUpload&& activity.UpdateAppMointoringStatus(2)==1)?"DB File Uploaded & App Monitoring Status updation successful !":"DB File Uploaded & App Monitoring Status updation Failure ! ");
				}
				// Non-200 replies call the status update with 3 under the same deleteAfterUpload
				// condition, and they leave toReturn false, so the method returns null.
				if(conn.getResponseCode() != 200){
					AppLogger.debug("UploadLogFile" , (deleteAfterUpload&& activity.UpdateAppMointoringStatus(3)==1)?"DB File not Uploaded & App Monitoring Status Updation successful !":"DB File not Uploaded & App Monitoring Status updation Failure ! ");
				}
			
			}else{
				DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "SYNC :: UploadLogFile :: uploadLogFile :: No internet error");
				return NetworkUtility.buildErrorResponse(-9999, "Unable to connect to internet. Please try again later", "NoInternetError");
			}	
		} catch (SocketTimeoutException e) {
			// Timeouts and other I/O errors leave toReturn false, so the method returns null,
			// while the finally block still disconnects.
			AppLogger.debug("UploadLogFile" , "SocketTimeoutException" );
		} catch (IOException e) {
			if (AppLogger.logsEnabled) e.printStackTrace();
			AppLogger.debug("UploadLogFile" , "IOException" );
		} 
		finally {
			conn.disconnect();
			try {
				if (is != null) {
					is.close();
				}
				if (reader != null)
					reader.close();
			} catch (IOException e) {
					// a failed close discards the server response
					toReturn = false;
  					AppLogger.debug("UploadLogFile" , "UploadLogFile :: IOException" );
					if (AppLogger.logsEnabled) e.printStackTrace();
			}
		}
		if(!toReturn)
			return null;
		return postResult;
	}

}
