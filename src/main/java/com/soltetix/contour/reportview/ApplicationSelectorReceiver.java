/*
 * Records which app a user picked to share a report with. When a broadcast arrives carrying a
 * report type, the originating screen and the chosen component, it looks up that app's display
 * label. It then sends one analytics event, whose category depends on the screen and whose action
 * depends on the report type. Finally it writes a "Send Report" JSON record through the logger
 * held by DataManager. A missing input ends the work silently.
 */
package com.soltetix.contour.reportview;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.analytics.AnalyticsProxy;
import app.model.NativeBridge;
import app.util.AppLogger;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;

import org.json.JSONObject;

public class ApplicationSelectorReceiver extends BroadcastReceiver implements ActivityCallbacks {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null context or intent, or missing extras, returns early with nothing recorded.
		if (context == null || intent == null) {
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		// Both extras must be present, or nothing is recorded. The screen value ("currentfeature")
		// and the report type are compared case-insensitively below.
		String reportType = extras.getString("reportType");
		String propertyValue = extras.getString("currentfeature");
		if(reportType != null && propertyValue!= null){
			// EXTRA_CHOSEN_COMPONENT is the extra the system chooser fills with the picked target.
			// If it is absent or of another type, all recording is skipped.
			Object chosenComponent = extras.get(Intent.EXTRA_CHOSEN_COMPONENT);
			if(chosenComponent instanceof ComponentName){
				ComponentName chosenName = (ComponentName)chosenComponent;
				PackageManager packageManager = context.getPackageManager();
				if(chosenName.getPackageName()==null){
					return;
				}

				String packageName = chosenName.getPackageName();
				ApplicationInfo app = null;
				String selectedAppName = null;
				try {
					// If the package is not found, the exception is logged at debug level and the
					// label stays null.
					app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
					selectedAppName = (String)packageManager.getApplicationLabel(app);
				}  catch (final PackageManager.NameNotFoundException e) {
					AppLogger.debug(ApplicationSelectorReceiver.class.getSimpleName(),"PackageManager.NameNotFoundException");
				}
				// An unresolved label becomes an empty string, so both the analytics event and the
				// JSON record still go out with empty app detail.
				if(selectedAppName == null) {
					selectedAppName = "";
				}
				// Nine screen and report pairs each map to one event. For example,
				// "healthcareteam" with "csv_report" sends category "HealthcareTeam > Reports" and
				// action "RawDataFile > ViewRawData > Share". Any other pair sends no analytics
				// event but still reaches the JSON record below.
				if(propertyValue.equalsIgnoreCase("Reports") && reportType.equalsIgnoreCase("HCP_REPORT")){
					AnalyticsProxy.sendEventWithProperties(context,"Reports","BloodSugarReport > ReportView > Share",selectedAppName);
				}
				else if(propertyValue.equalsIgnoreCase("Reports") && reportType.equalsIgnoreCase("CSV_REPORT")){
					AnalyticsProxy.sendEventWithProperties(context,"Reports","RawDataFile > ViewRawData > Share",selectedAppName);
				}
				else if(propertyValue.equalsIgnoreCase("Reports") && reportType.equalsIgnoreCase("PDF_DIARY")){
					AnalyticsProxy.sendEventWithProperties(context,"Reports","BloodSugarDiary > DiaryView > Share",selectedAppName);
				}
				else if(propertyValue.equalsIgnoreCase("AppointmentDetails") && reportType.equalsIgnoreCase("HCP_REPORT")){
					AnalyticsProxy.sendEventWithProperties(context,"AppointmentDetails > Reports","BloodSugarReport > ReportView > Share",selectedAppName);
				}
				else if(propertyValue.equalsIgnoreCase("AppointmentDetails") && reportType.equalsIgnoreCase("CSV_REPORT")){
					AnalyticsProxy.sendEventWithProperties(context,"AppointmentDetails > Reports","RawDataFile > ViewRawData > Share",selectedAppName);
				}
				else if(propertyValue.equalsIgnoreCase("AppointmentDetails") && reportType.equalsIgnoreCase("PDF_DIARY")){
					AnalyticsProxy.sendEventWithProperties(context,"AppointmentDetails > Reports","BloodSugarDiary > DiaryView > Share",selectedAppName);
				}
				else if(propertyValue.equalsIgnoreCase("HealthcareTeam") && reportType.equalsIgnoreCase("HCP_REPORT")){
					AnalyticsProxy.sendEventWithProperties(context,"HealthcareTeam > Reports","BloodSugarReport > ReportView > Share",selectedAppName);
				}
				else if(propertyValue.equalsIgnoreCase("HealthcareTeam") && reportType.equalsIgnoreCase("CSV_REPORT")){
					AnalyticsProxy.sendEventWithProperties(context,"HealthcareTeam > Reports","RawDataFile > ViewRawData > Share",selectedAppName);
				}
				else if(propertyValue.equalsIgnoreCase("HealthcareTeam") && reportType.equalsIgnoreCase("PDF_DIARY")){
					AnalyticsProxy.sendEventWithProperties(context,"HealthcareTeam > Reports","BloodSugarDiary > DiaryView > Share",selectedAppName);
				}
				// A failure while building or writing the record is only logged at debug level, so
				// onReceive does not throw from here.
				try {
					// An unrecognised report type leaves the title empty, so the record is written
					// with an empty EventName.
					String eventTitle = "";

					if(reportType.equalsIgnoreCase("HCP_REPORT")) {
						eventTitle = "Blood Sugar Report (PDF)";
					} else if(reportType.equalsIgnoreCase("CSV_REPORT")) {
						eventTitle = "Raw Data File (CSV)";
					} else if(reportType.equalsIgnoreCase("PDF_DIARY")) {
						eventTitle = "Blood Sugar Diary (PDF)";
					}

					JSONObject eventData = new JSONObject();
					eventData.put("EventType", "Send Report");
					eventData.put("EventName", eventTitle);
					eventData.put("EventDetail", selectedAppName);
					String eventJsonStr = eventData.toString();
					NativeBridge logger = DataManager.getInstance().getLogger();
					// If DataManager holds no logger, the record is dropped without error.
					if(logger != null) {
						logger.writeToFramework("record-user-event", eventJsonStr);
					}
				}catch (Exception e){
					AppLogger.debug(ApplicationSelectorReceiver.class.getSimpleName(), "Error while generating event record");
				}
			}
		}
	}

}
