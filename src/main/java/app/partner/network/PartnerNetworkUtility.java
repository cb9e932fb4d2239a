/*
 * Bridges partner-service requests to MainActivity. It opens an external browser for an
 * authorization URL and runs partner API calls on a PartnerCloudTask. Every outcome, including
 * failures turned into error JSON, goes back through updateResponseFromPartner. The ids stored by
 * getAuthCode stay in fields until reset sets both to -1.
 */
package app.partner.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;

import app.util.AppLogger;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerNetworkUtility {
	private MainActivity activity;

	private int operationId;
	private int subOperationId;

	public PartnerNetworkUtility(Context context) {
		// The context has to be a MainActivity; any other type throws ClassCastException here.
		this.activity = (MainActivity) context;
	}

	/**
	 * Builds a three-key JSON string; for example (-9999, "A", "B") gives error_code -9999,
	 * error_name A and error_description B. If a put fails, the keys already added are still
	 * returned.
	 */
	public static String toErrorJson(int errorCode, String errorName, String errorDescription){	
		
		JSONObject errorJsonObject = new JSONObject();
		try {
			errorJsonObject.put("error_code", errorCode);
			errorJsonObject.put("error_name", errorName);
			errorJsonObject.put("error_description", errorDescription);
		} catch (JSONException e) {
			if (AppLogger.logsEnabled) e.printStackTrace();
		}
		
		return errorJsonObject.toString();
	}
	
	protected static HttpsURLConnection openHttpsConnection(Context context,URL server) {
		HttpsURLConnection conn = null;
		try {
			// The URL has to use https, because another scheme yields a connection that is not an
			// HttpsURLConnection and this cast throws. On IOException the method logs and returns
			// null, so callers receive null rather than an exception.
			conn = (HttpsURLConnection) server.openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);
		} catch (IOException e) {
				if (AppLogger.logsEnabled)
					e.printStackTrace();
			DataManager.getInstance().getLogger().logMessage(4, "ANDROID", 29,
						"SYNC :: PartnerNetworkUtility :: getHttpsURLConnectionNoSSL :: Error while creating URLConnection");
			
		}
		return conn;
	}
	
	public void getAuthCode(String authUrl, int operationId, int subOperationId){	
		setOperationId(operationId);
		setSubOperationId(subOperationId);
		// Without a network the browser is not opened. Instead the location tag is cleared, the
		// caller's ids are reported with error JSON, and then the stored ids are cleared.
		if(NetworkUtility.isNetworkAvailable(activity)){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
			activity.startActivity(browserIntent);
			
		}else{
			activity.logMessage(5, "ANDROID", 29, "SYNC :: PartnerNetworkUtility :: getAuthCode :: No internet");
			DataManager.getInstance().setLocationTag(null);
			String error = toErrorJson(-9999, "No Interner", "Unable to connect to the internet");
			activity.updateResponseFromPartner(operationId, subOperationId, error);
			reset();
		}
	}
	
	public void callPartnerNetwork(final int operationId, final int subOperationId, String urlString, String queryString, String requestType, String contentType){
		
		// The ids are captured from the final parameters, not read from the fields, so overlapping
		// calls each report against their own operation.
		AsyncTask<String, String, String> task = new PartnerCloudTask(activity,true) {

			@Override
			public void onResult(String response) {
				
				
				AppLogger.debug("PartnerServices","PartnerNetworkUtility:: callPartnerNetworkTask onResponseReceived: "+response);
				// A null result is replaced with error JSON, so updateResponseFromPartner always
				// receives a non-null string.
				if(response == null){
					response = PartnerNetworkUtility.toErrorJson(-9999, "NULL RESPONSE ERROR", "Encountered error during network operation");
				}
				PartnerNetworkUtility.this.activity.logMessage(5, "ANDROID", 29, "PartnerServices :: PartnerNetworkUtility :: disconnectFromPartner ::"+(response != null?" not ":" null response received from partner api"));
				PartnerNetworkUtility.this.activity.updateResponseFromPartner(operationId, subOperationId, response);
				
			}
		};
		activity.logMessage(5, "ANDROID", 29, "PartnerServices :: PartnerNetworkUtility :: callPartnerNetworkTask :: About to send request to partner api:: subOperationID: "+subOperationId);
		// Passes the URL, query string, request type and content type, in that order, as the
		// task's arguments.
		task.execute(urlString, queryString, requestType, contentType);
	}
	
	public int getOperationId(){
		return operationId;
	}
	
	public int getSubOperationId(){
		return subOperationId;
	}
	
	public void setOperationId(int id){
		this.operationId = id;
	}
	
	public void setSubOperationId(int id){
		this.subOperationId = id;
	}
	
	public void reset(){
		operationId = -1;
		subOperationId = -1;
	}
}
