/*
 * Shows a CSV or PDF file named by intent extras and lets the user share it or close the screen.
 * onCreate reads "filetype" (an index into FileType), "filename", "currentfeature" and per-type
 * recipient and text extras, wires the share icon and Done, and swaps in a different header and
 * footer for EULA or privacy policy documents. onStart opens PDF types through PdfFile and sets a
 * fresh ReportPagerAdapter on the ViewPager; onStop closes the reader, and getPdfFile exposes it
 * in between. Sharing builds an ACTION_SEND intent with a FileProvider URI and an HTML body, and
 * every analytics event is chosen from currentFeature and the file type.
 */
package com.soltetix.contour.reportview;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsProxy;
import app.util.AppLogger;
import app.util.AppUtils;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Displays the content of csv-files or pdf-files by loading them from disk.
 * Scrollable pages are generated for reports which can be shared by message,
 * mail, ...
 */
public class FileViewActivity extends FragmentActivity implements PdfFileProvider, ActivityCallbacks {

    /** Enumeration of the supported file types */
    public enum FileType {

        /**
         * Order matters: onCreate maps the integer extra "filetype" to values()[id], so CSV is 0,
         * PDF is 1 and PDFDIARY is 2; reordering or inserting constants changes what every
         * caller's integer means.
         */
        CSV, PDF, PDFDIARY
    };

    /** Path of the csv- or pdf-file containing the data to display */
    private String fileName;

    /**
     * Stays null when the "filetype" extra is missing or out of range; then getCount returns 0,
     * the share icon does nothing and Done only finishes.
     */
    private FileType fileType;
    /**
     * emailId and patientData are read only for PDF types, hcpName only for PDF and weekData only
     * for PDFDIARY; for other types they stay null.
     */
    private String emailId;
    private String patientData;
    private String weekData;
	private String hcpName;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private Fragment currentFragment;
    private ImageView uploadIcon;
    private TextView doneView;
    private TextView titleView;
    /**
     * Replaced by a new instance on each onStart for PDF types and closed in onStop; for CSV it
     * stays null, so onStop skips closing.
     */
    private PdfFile reportLoader;

    private final String logTag = "FileViewActiviy";
    private String label = null;
    /**
     * Never null after onCreate; the "" default matches none of the analytics branches, so no
     * event is sent for it.
     */
    private String currentFeature = "";
    
    private String[] shareAppPackages = new String[] {"com.facebook.katana","com.yammer.v1","com.google.android.apps.maps","com.google.android.apps.photos","com.google.android.apps.plus"};

    /**
     * Builds the pages of the ViewPager from fileType: one page for CSV, one page per PDF page for
     * both PDF types.
     */
    private class ReportPagerAdapter extends FragmentPagerAdapter {

    	/**
    	 * Constructor
    	 */
        public ReportPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Return the number of pages
         */
        @Override
		public int getCount() {
            if (fileType == FileType.CSV) {
                return 1;
            }
            if (fileType == FileType.PDF || fileType == FileType.PDFDIARY) {
                // Reads reportLoader, so the reader must exist before the adapter is attached;
                // onStart calls loadReport before setAdapter for this reason.
                return reportLoader.getPageCount();
            }
            return 0;
        }

        /**
         * Return the page fragment for the given position
         * 
         * @param position
         *            The index of the page which should be displayed
         */
        @Override
		public Fragment getItem(int position) {
        	// Logged at error level for every page the pager asks for, including pages built ahead
        	// of the visible one.
        	AppLogger.error("FileViewActivity", "getItem:" + position);
            if (fileType == FileType.CSV) {
                // The CSV fragment receives the full path and loads the file itself; position is
                // not used because getCount is 1.
                currentFragment = CsvFileFragment.newInstance(fileName);
            }
            else if (fileType == FileType.PDF || fileType == FileType.PDFDIARY) {
                // The title is set when the fragment for the first page is built, so it shows
                // before any page change is reported to the listener.
                if (position == 0) {
                	updatePageTitle(position + 1);
                }
                // Receives only the page index, not the file.
                currentFragment = PdfPageFragment.newInstance(position);
            }
            // Holds the last fragment built, which may be a neighbouring page the pager creates in
            // advance rather than the one on screen.
            return currentFragment;
        }
    }

    /**
     * Listener to change the title if the report view has changed to a new
     * page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // position is zero-based; adding one gives a one-based number, e.g. the third page
            // (position 2) gives 3.
            updatePageTitle(position + 1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Click listener of the share button; shares the file in the way that
     * fits its type.
     */
    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fileType == FileType.CSV) {
                sendCsvByEmail();
            } else if (fileType == FileType.PDF) {
                // The EULA or privacy policy document is shared without the email text. The same
                // test in onCreate and onKeyDown picks the EULA layout and analytics, so all three
                // use isEulaOrPrivacyPolicy.
                if (isEulaOrPrivacyPolicy()) {
                    sharePdfWithoutEmail();
                } else {
                    sendReportPdfByEmail();
                }
            } else if (fileType == FileType.PDFDIARY) {
                sendDiaryPdfByEmail();
            }
        }
    };

    /**
     * Click listener of Done for the file view. Triggered for all the file types on
     * clicking Done
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The event is chosen from currentFeature (compared ignoring case) and fileType, nine
            // combinations in all; any other feature value or a null fileType sends nothing, and
            // finish below still runs.
            if (currentFeature.equalsIgnoreCase("Reports") && fileType == FileType.PDF){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "Reports", "BloodSugarReport > ReportView > Done");
            }
            else if(currentFeature.equalsIgnoreCase("Reports") && fileType == FileType.PDFDIARY){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "Reports", "BloodSugarDiary > DiaryView > Done");
            }
            else if(currentFeature.equalsIgnoreCase("Reports") && fileType == FileType.CSV){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "Reports", "RawDataFile > ViewRawData > Done");
            }
            else  if(currentFeature.equalsIgnoreCase("AppointmentDetails") && fileType == FileType.PDF){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "AppointmentDetails > Reports", "BloodSugarReport > ReportView > Done");
            }
            else  if(currentFeature.equalsIgnoreCase("AppointmentDetails") && fileType == FileType.CSV){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "AppointmentDetails > Reports", "RawDataFile > ViewRawData > Done");
            }
            else  if(currentFeature.equalsIgnoreCase("AppointmentDetails") && fileType == FileType.PDFDIARY){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "AppointmentDetails > Reports", "BloodSugarDiary > DiaryView > Done");
            }
            else if(currentFeature.equalsIgnoreCase("HealthcareTeam") && fileType == FileType.PDF){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "HealthcareTeam > Reports", "BloodSugarReport > ReportView > Done");
            }
            else if(currentFeature.equalsIgnoreCase("HealthcareTeam") && fileType == FileType.CSV){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "HealthcareTeam > Reports", "RawDataFile > ViewRawData > Done");
            }
            else  if(currentFeature.equalsIgnoreCase("HealthcareTeam") && fileType == FileType.PDFDIARY){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "HealthcareTeam > Reports", "BloodSugarDiary > DiaryView > Done");
            }

            finish();
        }
    };

    /** Sends the received CSV file by email. */
    private void sendCsvByEmail() {
        Intent email = new Intent(Intent.ACTION_SEND);

        email.setType("application/*");
        email.putExtra(Intent.EXTRA_EMAIL, "");
        String subject = AppUtils.getLocalizedText(
                R.string.profilehcpreportdraftemailsubjecttxtcsv, this);
        final String bodytext = AppUtils.getLocalizedText(
                R.string.profilehcpreportdraftemailtxtcsv, this);
        final String emailcontent = AppUtils.getLocalizedText(
                R.string.profilehcpreportemailcontent, this);
        // The HTML body has three parts: info wraps the localized body text, app wraps the
        // localized footer line, and text puts a heading and rule before both; Html.fromHtml turns
        // the whole into styled text for EXTRA_TEXT.
        final String info = "<div width=\"100%\" align=\"left\" ><font size= \"3.5\" face=\"Arial\" color =\"#666666\">" + bodytext
                + "</font><br /><br /><br /><hr color =\"#F0B607\" height=\"2\" width=\"100%\"><br />";
        final String app = "<center><small><font color=\"#000000\" size=\"2\" face=\"Arial\">"
                + emailcontent + "</font><small></center></div>";
        final String text = "<center><h2><font face=\"sans-serif\" color=\"#071F5D\" size=\"25\">Contour</font>"
                + "<font face=\"arial\" color=\"#071F5D\" size=\"0.5\">&trade;</font><br />"
                + "<font face=\"arial\" color=\"#071F5D\" size=\"3\">diabetes app</font><br /><br /></h2></center>"
                + "<hr height=\"2\" color=\"#1BA98D\" width=\"100%\"><br />" + info + app;

        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

        // The authority must match the one declared for the FileProvider, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri pdfUri = FileProvider.getUriForFile(
                this, "com.soltetix.contour.provider", new File(fileName));
        email.putExtra(Intent.EXTRA_STREAM, pdfUri);

        // This broadcast carries the report type and feature to ApplicationSelectorReceiver; the
        // chooser fires it when the user picks a target.
        Intent intent = new Intent(this, ApplicationSelectorReceiver.class);
        intent.putExtra("reportType", "CSV_REPORT");
        intent.putExtra("currentfeature", currentFeature);
        // All three share methods use the same receiver and request code 0, so FLAG_CANCEL_CURRENT
        // replaces the previous PendingIntent and the extras of the latest share win; FLAG_MUTABLE
        // lets the system add the chosen component to the broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        try {
            if(currentFeature.equalsIgnoreCase("Reports")){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "Reports", "RawDataFile > ViewRawData > Share");
            }
            else if(currentFeature.equalsIgnoreCase("AppointmentDetails")){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "AppointmentDetails > Reports", "RawDataFile > ViewRawData > Share");
            }
            else if(currentFeature.equalsIgnoreCase("HealthcareTeam")){
                AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "HealthcareTeam > Reports", "RawDataFile > ViewRawData > Share");
            }
            // The three-argument createChooser with an IntentSender exists only from API level 22,
            // so on API level 21 a plain chooser is shown and the receiver is not notified.
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
                startActivity(Intent.createChooser(email, "Send Email"));
            } else {
                // Request code 100 brings control back to onActivityResult after the chooser
                // closes.
                startActivityForResult(Intent.createChooser(email, null, pendingIntent.getIntentSender()), 100);
            }
        } catch (android.content.ActivityNotFoundException ex) {
            // Only a missing chooser target is caught here; the share event above has already been
            // sent by then.
            AppLogger.error(logTag, "There is no email client installed.");
        }
    }

    /** Sends the received pdf file by email to the specified email id. */
    private void sendDiaryPdfByEmail() {

        String subject = AppUtils.getLocalizedText(R.string.profilehcpreportdraftemailsubjecttxtdiary, this);
        final String bodytext = AppUtils.getLocalizedText( R.string.profilehcpreportdraftemailtxtdiary, this);
        final String emailcontent = AppUtils.getLocalizedText( R.string.profilehcpreportemailcontent, this);
        //replacing %s with data
        final String info = "<div width=\"100%\" align=\"left\" ><font size= \"3.5\" face=\"Arial\" color =\"#666666\">"
                        + String.format(bodytext, patientData, weekData)
                        + "</font><br /><br /><br /><hr color =\"#F0B607\" height=\"2\" width=\"100%\"><br />";
        final String app = "<center><small><font color=\"#000000\" size=\"2\" face=\"Arial\">"
                        + emailcontent + "</font><small></center></div>";
        final String text = "<center><h2><font face=\"sans-serif\" color=\"#071F5D\" size=\"25\">Contour</font>"
                        + "<font face=\"arial\" color=\"#071F5D\" size=\"0.5\">&trade;</font><br />"
                        + "<font face=\"arial\" color=\"#071F5D\" size=\"3\">diabetes app</font><br /><br /></h2></center>"
                        + "<hr height=\"2\" color=\"#1BA98D\" width=\"100%\"><br />" + info + app;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        // EXTRA_EMAIL expects a String array; the single emailId from the intent pre-fills the
        // recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

        Uri pdfUri = FileProvider.getUriForFile(
                this, "com.soltetix.contour.provider", new File(fileName));
        intent.putExtra(Intent.EXTRA_STREAM, pdfUri);

        Intent rintent = new Intent(this, ApplicationSelectorReceiver.class);
        // PDF_DIARY tells the receiver which of the three share paths started the chooser.
        rintent.putExtra("reportType", "PDF_DIARY");
        rintent.putExtra("currentfeature", currentFeature);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, rintent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Unlike sendCsvByEmail, no ActivityNotFoundException is caught here, and the share event
        // is sent before the chooser starts.
        if(currentFeature.equalsIgnoreCase("Reports")){
            AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "Reports", "BloodSugarDiary > DiaryView > Share");
        } else if(currentFeature.equalsIgnoreCase("AppointmentDetails")){
            AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "AppointmentDetails > Reports", "BloodSugarDiary > DiaryView > Share");
        } else if(currentFeature.equalsIgnoreCase("HealthcareTeam")){
            AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "HealthcareTeam > Reports", "BloodSugarDiary > DiaryView > Share");
        }
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
            startActivity(Intent.createChooser(intent, "Send Email"));
        } else {
            startActivityForResult(Intent.createChooser(intent, null, pendingIntent.getIntentSender()), 100);
        }
    }

    /** Sends the received pdf file by email to the specified email id. */
    private void sendReportPdfByEmail() {

        String subject = AppUtils.getLocalizedText(R.string.profilehcpreportdraftemailsubjecttxt, this);
        String bodytext = AppUtils.getLocalizedText(R.string.profilehcpreportdraftemailtxt, this);
        final String emailcontent = AppUtils.getLocalizedText(R.string.profilehcpreportemailcontent, this);
        
        // Removing every "%s" shortens the text by two characters each, so the difference is twice
        // the placeholder count; e.g. "Dear %s, report of %s" gives 4, two placeholders.
        final int occurances = bodytext.length() - bodytext.replace("%s", "").length();
        //replacing %s with pt name 
        //replacing with pt name and HCP name
        if (occurances == 2) { 
        	// One placeholder takes the patient data; any count other than 2 or 4 leaves the text
        	// unformatted, literal %s included.
        	bodytext = String.format(bodytext, patientData);
        } else if (occurances == 4) {
        	// With two placeholders the HCP name comes first and the patient data second; the
        	// "<br><br>" prefix becomes two line breaks once Html.fromHtml parses the body.
        	bodytext = String.format(bodytext, hcpName, "<br><br>" + patientData);
        }        
        final String info = "<div width=\"100%\" align=\"left\" ><font size= \"3.5\" face=\"Arial\" color =\"#666666\">" + bodytext
                + "</font><br /><br /><br /><hr color =\"#F0B607\" height=\"2\" width=\"100%\"><br />";
        final String app = "<center><small><font color=\"#000000\" size=\"2\" face=\"Arial\">"
                + emailcontent + "</font><small></center></div>";
        final String text = "<center><h2><font face=\"sans-serif\" color=\"#071F5D\" size=\"25\">Contour</font>"
                + "<font face=\"arial\" color=\"#071F5D\" size=\"0.5\">&trade;</font><br />"
                + "<font face=\"arial\" color=\"#071F5D\" size=\"3\">diabetes app</font><br /><br /></h2></center>"
                + "<hr height=\"2\" color=\"#1BA98D\" width=\"100%\"><br />" + info + app;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        
        Uri pdfUri = FileProvider.getUriForFile(
                this, "com.soltetix.contour.provider", new File(fileName));
        intent.putExtra(Intent.EXTRA_STREAM, pdfUri);

        Intent rintent = new Intent(this, ApplicationSelectorReceiver.class);
        // HCP_REPORT is the report type this path reports to ApplicationSelectorReceiver.
        rintent.putExtra("reportType", "HCP_REPORT");
        rintent.putExtra("currentfeature", currentFeature);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, rintent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        if(currentFeature.equalsIgnoreCase("Reports")){
            AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "Reports", "BloodSugarReport > ReportView > Share");
        }
        else if(currentFeature.equalsIgnoreCase("AppointmentDetails")){
            AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "AppointmentDetails > Reports", "BloodSugarReport > ReportView > Share");
        }
        else if(currentFeature.equalsIgnoreCase("HealthcareTeam")){
            AnalyticsProxy.sendEventWithValue(FileViewActivity.this, "HealthcareTeam > Reports", "BloodSugarReport > ReportView > Share");
        }

        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
            startActivity(Intent.createChooser(intent, "Send Email"));
        } else {
            startActivityForResult(Intent.createChooser(intent, null, pendingIntent.getIntentSender()), 100);
        }
    }


    /** Returns whether the shown file is the EULA or privacy policy document. */
    private boolean isEulaOrPrivacyPolicy() {
        // Needs the "eupptitle" extra and a path containing "eula" or "pp" in any case; the test
        // runs on the whole path, not only the short name, e.g. "/docs/EULA_en.pdf" matches.
        return fileName != null && getIntent().hasExtra("eupptitle")
                && (fileName.toLowerCase().contains("eula") || fileName.toLowerCase().contains("pp"));
    }

    /** Method to share the EULA or privacy policy pdf without attaching to email **/
    private void sharePdfWithoutEmail(){
        // No recipient, subject, body or IntentSender is set, and startActivity is not for a
        // result, so neither onActivityResult nor ApplicationSelectorReceiver hears about this
        // share.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        Uri pdfUri = FileProvider.getUriForFile(this, "com.soltetix.contour.provider", new File(fileName));
        intent.putExtra(Intent.EXTRA_STREAM, pdfUri);

        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Extracts the short file name from the file name by taking the part
     * after the last '/'.
     * 
     * @param currentFileName
     *            The full path to the file containing the report data
     * @return The short file name
     */
    private String extractFileName(String currentFileName) {
        try {
            // The greedy ".*" runs to the last '/', so group 1 is the rest, e.g.
            // "/data/files/report.pdf" gives "report.pdf"; a name without '/' does not match and
            // is returned unchanged.
            Pattern pattern = Pattern.compile(".*/(.+)");
            Matcher matcher = pattern.matcher(currentFileName);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (PatternSyntaxException pse) {
            AppLogger.error("extractFileName::pattern problem <" + currentFileName + ">", pse.getMessage());
        }
        return currentFileName;
    }

    /** Loads the report file referenced by the current file name. */
    private void loadReport() {
        // The reader is assigned before open, so after an IOException it stays set but unopened,
        // and the error is printed only when logging is enabled.
        reportLoader = new PdfFile(this, fileName);
        try {
            reportLoader.open();
        } catch (IOException ioe) {
            if (AppLogger.logsEnabled)
                ioe.printStackTrace();
        }
    }

    /**
     * Changes the title of the view to display the short file name; the page
     * number is not shown.
     */
    private void updatePageTitle(int pageNumber) {
        // Same text onCreate sets, so every page keeps the short file name as title.
        String title = extractFileName(fileName);
        titleView.setText(title);
    }



    /** Returns the used pdf file reader object. */
    @Override
    public PdfFile getPdfFile() {
        // Null for CSV files and before the first onStart.
        return reportLoader;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The event depends only on currentFeature and fileType, using the same nine combinations
        // as Done, and is sent with the property Canceled.
        super.onActivityResult(requestCode, resultCode, data);

        if(currentFeature.equalsIgnoreCase("Reports") && fileType == FileType.PDF){
            AnalyticsProxy.sendEventWithProperties(FileViewActivity.this, "Reports", "BloodSugarReport > ReportView > Share", "Canceled");
        }
        else if(currentFeature.equalsIgnoreCase("Reports") && fileType == FileType.PDFDIARY){
            AnalyticsProxy.sendEventWithProperties(FileViewActivity.this, "Reports", "BloodSugarDiary > DiaryView > Share", "Canceled");
        }
        else if(currentFeature.equalsIgnoreCase("Reports") && fileType == FileType.CSV){
            AnalyticsProxy.sendEventWithProperties(FileViewActivity.this, "Reports", "RawDataFile > ViewRawData > Share", "Canceled");
        }
        else if(currentFeature.equalsIgnoreCase("AppointmentDetails") && fileType == FileType.PDF){
            AnalyticsProxy.sendEventWithProperties(FileViewActivity.this, "AppointmentDetails > Reports", "BloodSugarReport > ReportView > Share", "Canceled");
        }
        else if(currentFeature.equalsIgnoreCase("AppointmentDetails") && fileType == FileType.CSV){
            AnalyticsProxy.sendEventWithProperties(FileViewActivity.this, "AppointmentDetails > Reports", "RawDataFile > ViewRawData > Share", "Canceled");
        }
        else if(currentFeature.equalsIgnoreCase("AppointmentDetails") && fileType == FileType.PDFDIARY){
            AnalyticsProxy.sendEventWithProperties(FileViewActivity.this, "AppointmentDetails > Reports", "BloodSugarDiary > DiaryView > Share", "Canceled");
        }
        else if(currentFeature.equalsIgnoreCase("HealthcareTeam") && fileType == FileType.PDF){
            AnalyticsProxy.sendEventWithProperties(FileViewActivity.this, "HealthcareTeam > Reports", "BloodSugarReport > ReportView > Share", "Canceled");
        }
        else if(currentFeature.equalsIgnoreCase("HealthcareTeam") && fileType == FileType.CSV){
            AnalyticsProxy.sendEventWithProperties(FileViewActivity.this, "HealthcareTeam > Reports", "RawDataFile > ViewRawData > Share", "Canceled");
        }
        else if(currentFeature.equalsIgnoreCase("HealthcareTeam") && fileType == FileType.PDFDIARY){
            AnalyticsProxy.sendEventWithProperties(FileViewActivity.this, "HealthcareTeam > Reports", "BloodSugarDiary > DiaryView > Share", "Canceled");
        }

    }

    /** Initializes the layout, buttons and data from the intent bundle. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_view);

        Intent intent = getIntent();
        // The default of -1 fails the range check, leaving fileType null.
        int fileTypeID = intent.getIntExtra("filetype", -1);
        if (fileTypeID >= 0 && fileTypeID < FileType.values().length) {
            fileType = FileType.values()[fileTypeID];
        }
        fileName = intent.getStringExtra("filename");
        // A missing feature becomes "" so the equalsIgnoreCase calls elsewhere never meet null.
        currentFeature = intent.getStringExtra("currentfeature");
        if (currentFeature == null) {
            currentFeature = "";
        }
        if (fileType == FileType.PDF || fileType == FileType.PDFDIARY) {
            emailId = intent.getStringExtra("emailid");
            patientData = intent.getStringExtra("patientdata");
            if (fileType == FileType.PDF) {
                hcpName = intent.getStringExtra("hcpname");
            }
            if (fileType == FileType.PDFDIARY) {
                weekData = intent.getStringExtra("weekdata");
            }

        }
        // The ViewPager gets its adapter only in onStart, after the reader is opened.
        viewPager = (ViewPager)findViewById(R.id.fileview);
        //Initialising the send icon and adding click listener
        uploadIcon = (ImageView) findViewById(R.id.uploadicon);
        uploadIcon.setOnClickListener(emailClickListener);

        titleView = (TextView)findViewById(R.id.filetitle);
        doneView = (TextView)findViewById(R.id.txtdone);
        doneView.setOnClickListener(doneClickListener);

        titleView.setText(extractFileName(fileName));
        // Same file name test as the share button uses; it decides the alternate header, footer
        // and back button. A missing "filename" extra already fails in extractFileName above.
        if (isEulaOrPrivacyPolicy()) {
        	
        	// The document title shown in the alternate header comes from the same extra that
        	// isEulaOrPrivacyPolicy requires.
        	String title = getIntent().getStringExtra("eupptitle");
        	
        	RelativeLayout fileHeader = (RelativeLayout) findViewById(R.id.fileheader);
        	LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
    		RelativeLayout eulaPPheader = (RelativeLayout) findViewById(R.id.eula_pp_header);
        	RelativeLayout reportViewLayout =(RelativeLayout) findViewById(R.id.report_view_layout);
        	TextView eulaPPtitle = (TextView) findViewById(R.id.txt_eulapp_pdf_title);
        	
        	//Set padding programmatically
        	fileHeader.setPadding(0, AppUtils.dpToPxInt(30), 0, AppUtils.dpToPxInt(30)); 
        	eulaPPheader.setPadding(0, 0, AppUtils.dpToPxInt(30), 0); 
        	eulaPPtitle.setPadding(AppUtils.dpToPxInt(10), 0, AppUtils.dpToPxInt(10), 0); 
        	
        	eulaPPtitle.setText(title);
        	
        	reportViewLayout.setBackground(getResources().getDrawable(R.drawable.bg_blurred));
        	
    		// INVISIBLE hides the normal header but keeps its space in the layout, unlike GONE.
    		fileHeader.setVisibility(View.INVISIBLE);
    		footer.setVisibility(View.VISIBLE);
    		eulaPPheader.setVisibility(View.VISIBLE);
    		
            ImageView backImage = (ImageView) findViewById(R.id.backbuttoneula);

            backImage.setPadding(AppUtils.dpToPxInt(15), 0, 0, 0);
            
            backImage.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
                    // The array needs at least three entries; the first two always form the event,
                    // and a non-empty third is added as property.
                    String[] stringToSend = DataManager.getInstance().getUnitStrings();
                    if("".equals(stringToSend[2])){
                        AnalyticsProxy.sendEventWithValue(getApplicationContext(), stringToSend[0], stringToSend[1]);
                    }else{
                        AnalyticsProxy.sendEventWithProperties(getApplicationContext(), stringToSend[0], stringToSend[1], stringToSend[2]);
                    }
    				finish();
    			}
    		});          	
        } 
        
        // Registered last, after every view this listener's title update needs has been found.
        viewPager.addOnPageChangeListener(pageChangeListener);        
    }

    /** Cares for calls to the back button. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the EULA or privacy policy view the back key sends only the first two unit strings,
        // never the third one the back icon may add.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           if (isEulaOrPrivacyPolicy()) {
               String[] stringToSend = DataManager.getInstance().getUnitStrings();
               AnalyticsProxy.sendEventWithValue(getApplicationContext(), stringToSend[0], stringToSend[1]);
           }
            // The activity finishes and the key event is still passed on to the superclass.
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Cares for loading the report and creating the page adapter. */
    @Override
    protected void onStart() {
        // The reader is opened before the adapter is attached because getCount reads its page
        // count; each start builds a new reader and adapter, since onStop closed the previous
        // reader.
        if (fileType == FileType.PDF || fileType == FileType.PDFDIARY) {
            loadReport();
        }
        pagerAdapter = new ReportPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The superclass call comes last, after the pager already has its adapter.
        super.onStart();
    }

    /** Cares for releasing the used resources. */
    @Override
    protected void onStop() {
        // Null for CSV or unknown types, where no reader was opened; a failing close is printed
        // only when logging is enabled.
        if (reportLoader != null) {
            try {
                reportLoader.close();
            } catch (IOException ioe) {
                if (AppLogger.logsEnabled)
                    ioe.printStackTrace();
            }
        }
        super.onStop();
    }

}
