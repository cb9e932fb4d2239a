/*
 * Checks and requests runtime permissions and shows one configurable dialog for permissions the
 * user has denied. One instance is kept per process, holding the first activity it was given, and
 * isPermissionGranted and the Bluetooth check use that activity. For the location-pairing dialog
 * types, locationGranted, serviceEnabled and pairingStatus are computed when the dialog is built
 * and read later by its button listeners, so building a newer dialog changes what an older
 * dialog's buttons see. Settings screens are opened through DataManager's logger, and each of
 * those calls is skipped when the logger is null.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsProxy;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;

import java.util.ArrayList;

public final class PermissionHelper {
    /**
     * This is the activity from the first getInstance call; activities passed in later are
     * ignored.
     */
    private Activity activity;
    private static PermissionHelper instance;
    private ArrayList<String> pendingPermissions = new ArrayList<String>();
    private boolean locationGranted = false;
    private boolean serviceEnabled = false;
    private int pairingStatus = 0;

    private PermissionHelper(Activity mainActivity) {
        this.activity = mainActivity;
    }

    private void doRequestPermissions(Activity activity, int requestId, String ... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestId);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the argument counts
     * only on the very first call.
     */
    public static synchronized PermissionHelper getInstance(Activity mainActivity) {

        if (instance == null) {
            instance = new PermissionHelper(mainActivity);
        }

        return instance;
    }

    /**
     * Returns true if any listed permission needs a rationale; an empty list gives false.
     */
    public boolean shouldShowRationale(Activity activity, String ... permissions) {
        boolean should = false;

        for(String permission: permissions) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) == true) {
                should = true;
            }
        }

        return should;
    }

    // Location service state
    public boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Below API level M no provider is checked and location always counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean gps_enabled = false;
            boolean network_enabled = false;

            // A provider lookup that throws counts as off, so the result is true only if GPS or
            // network is confirmed enabled.
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            if (!gps_enabled && !network_enabled) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public boolean isPermissionGranted(String permission) {
        if(ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean hasBluetoothPermissions() {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API level S, so
        // older versions pass without a check; from S on, both must be granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        else{ // Need android permissions
            if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    public boolean hasStoragePermission() {
        // From API level TIRAMISU the check uses READ_MEDIA_IMAGES and before that
        // WRITE_EXTERNAL_STORAGE; requestStoragePermission picks its permission by the same rule,
        // so the check and the request stay matched.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            return isPermissionGranted(android.Manifest.permission.READ_MEDIA_IMAGES);
        }
        else {
            return isPermissionGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public void requestStoragePermission(Activity caller, int requestId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            requestPermissions(caller, requestId, android.Manifest.permission.READ_MEDIA_IMAGES);
        }
        else {
            requestPermissions(caller, requestId, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Asks the system without checking the current state first; the answer arrives in the caller's
     * onRequestPermissionsResult together with requestId.
     */
    public void requestPermissions(Activity caller, int requestId, String ... requestedPermissions) {
        // Start the permission request
        doRequestPermissions(caller, requestId, requestedPermissions);
    }

    /**
     * dialogType chooses the title and message; a type not handled below keeps the text from the
     * layout.
     */
    public void showPermissionDeniedDialog(final Context context,final int dialogType)
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.editview_permission_denied);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // With outside touches and back ignored, only the dialog's own buttons can close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setTitle(null);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView message = (TextView) dialog.findViewById(R.id.message);

        LinearLayout radioButtonsLayout = (LinearLayout) dialog.findViewById(R.id.radioButtonsLayout);
        // Every optional widget starts hidden, and only types 1708, 9 and 12 show some of them
        // again.
        radioButtonsLayout.setVisibility(View.GONE);

        LinearLayout permissionPopupSeperator = (LinearLayout) dialog.findViewById(R.id.permissionPopupSeperator);
        permissionPopupSeperator.setVisibility(View.GONE);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButtonPermission);
        cancelButton.setVisibility(View.GONE);

        LinearLayout permissionPopupSeperator_1 = (LinearLayout) dialog.findViewById(R.id.permissionPopupSeperator_1);
        permissionPopupSeperator_1.setVisibility(View.GONE);

        Button learnButton = (Button) dialog.findViewById(R.id.learnButtonPermission);
        learnButton.setVisibility(View.GONE);

        Button continueButton = (Button) dialog.findViewById(R.id.continueButtonPermission);

        if (dialogType == 1)
        {
            title.setText(context.getResources().getString(R.string.editviewcamraccsshdr));
            message.setText(context.getResources().getString(R.string.editviewcamraccsstxt));
        }
        else if(dialogType == 2)
        {
            title.setText(context.getResources().getString(R.string.editviewphtaccsshdr));
            message.setText(context.getResources().getString(R.string.storageaccessunable));
        }
        else if(dialogType == 4)
        {
            title.setText(context.getResources().getString(R.string.accesscontactsunable));
            message.setText(context.getResources().getString(R.string.accesscontactssettings));
        }
        else if(dialogType == 5)
        {
            title.setText(context.getResources().getString(R.string.accesscalls));
            message.setText(context.getResources().getString(R.string.accesscallssettings));
        }

        else if(dialogType == 7 || dialogType == 8 || dialogType == 10 || dialogType == 11){
            title.setText(context.getResources().getString(R.string.accessstorageunable));
            message.setText(context.getResources().getString(R.string.accessstoragesettings));
        }
        else if (dialogType == 1708) {
            title.setText(context.getResources().getString(R.string.bluetoothpermissiontitle));
            message.setText(context.getResources().getString(R.string.bluetoothpermission));

            // For type 1708, cancel simply closes the dialog.
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });
        }
        else if(dialogType == 3){
            title.setText(context.getResources().getString(R.string.editviewlocaccsshdr));
            message.setText(context.getResources().getString(R.string.editviewlocaccsstxt));
            continueButton.setText(context.getResources().getString(R.string.comm_okbtn));
        }
        else if(dialogType == 9 || dialogType == 12) {
            // Reset before the checks so that values left by an earlier dialog do not carry over.
            locationGranted = false;
            serviceEnabled = false;
            pairingStatus = 2;
            title.setText(context.getResources().getString(R.string.locationpairing));
            message.setText(context.getResources().getString(R.string.devicepairing));

            final RadioButton radioLocationPermission = (RadioButton) dialog.findViewById(R.id.radiolocationPermission);
            final RadioButton radioLocationService = (RadioButton) dialog.findViewById(R.id.radiolocationService);

            // The font is loaded from the app's assets each time such a dialog is built.
            Typeface typefaceMedium = Typeface.createFromAsset(context.getAssets(),"fonts/Avenir-Medium.ttf");
            cancelButton.setTypeface(typefaceMedium);
            radioLocationPermission.setTypeface(typefaceMedium);
            radioLocationService.setTypeface(typefaceMedium);

            radioButtonsLayout.setVisibility(View.VISIBLE);
            permissionPopupSeperator.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            learnButton.setVisibility(View.VISIBLE);
            permissionPopupSeperator_1.setVisibility(View.VISIBLE);

            radioLocationPermission.setEnabled(false);
            radioLocationService.setEnabled(false);
            radioLocationPermission.setChecked(false);
            radioLocationService.setChecked(false);

            // pairingStatus starts at 2, becomes 1 when both location permissions are granted,
            // becomes 2 when the service is on, and becomes 3 when both hold; so permission alone
            // gives 1, service alone or neither gives 2, and both give 3.
            if(isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION) && isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                radioLocationPermission.setChecked(true);
                locationGranted = true;
                pairingStatus = 1; // Location Permission Granted.
            }

            if(isLocationEnabled(context)) {
                radioLocationService.setChecked(true);
                serviceEnabled = true;
                pairingStatus = 2; // Location service is ON.
                if(locationGranted)
                {
                    pairingStatus = 3; // Location Permission&Service Granted and ON.
                }
            }

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The status is reported only when the permission or the service is missing.
                    if((DataManager.getInstance().getLogger() != null && !locationGranted) || (DataManager.getInstance().getLogger() != null && !serviceEnabled)) {
                        DataManager.getInstance().getLogger().sendPairingPermissionServiceStatus(pairingStatus);
                    }
                    dialog.dismiss();
                }
            });
        }
        continueButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf"));
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Type 3 also logs an analytics event; every type then opens the settings screen
                // with code 16 through the logger, closes the dialog, and may take a further step
                // depending on the type.
                if (dialogType == 3) {
                    AnalyticsProxy.sendEventWithProperties(context, "EditEntry", "Location", "UnableToAccessLocationPopup> OK");
                }
                if(DataManager.getInstance().getLogger() != null){
                    DataManager.getInstance().getLogger().openAppSettingsScreen(16,"");
                }
                dialog.dismiss();

                if (dialogType == 9) {
                    // For type 9 a missing permission is requested from the system again with
                    // request code 9, which requires the context to be a MainActivity; only when
                    // the permission is granted and the service is off are location settings
                    // opened.
                    if(DataManager.getInstance().getLogger() != null && !locationGranted) {
                        requestPermissions((MainActivity) context, 9, android.Manifest.permission.ACCESS_COARSE_LOCATION, android
                                .Manifest.permission.ACCESS_FINE_LOCATION);
                    } else if(DataManager.getInstance().getLogger() != null && !serviceEnabled) {
                        DataManager.getInstance().getLogger().openLocationSettingsScreen(12);
                    }
                } else if (dialogType == 12) {
                    // For type 12 a missing permission leads to the app settings screen with code
                    // 11 rather than to a new request.
                    if(DataManager.getInstance().getLogger() != null && !locationGranted) {
                        DataManager.getInstance().getLogger().openAppSettingsScreen(11, "");
                    } else if(DataManager.getInstance().getLogger() != null && !serviceEnabled) {
                        DataManager.getInstance().getLogger().openLocationSettingsScreen(12);
                    }
                } else if (dialogType == 1708) {
                    // setAction replaces the action given in the constructor, so the intent opens
                    // this app's details page in system settings; FLAG_ACTIVITY_NEW_TASK is needed
                    // because it is started from the Application rather than from an activity.
                    Intent ourIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    ourIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ourIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri ourUri = Uri.fromParts("package", context.getPackageName(), null);
                    ourIntent.setData(ourUri);
                    activity.getApplication().startActivity(ourIntent);
                }

            }
        });
        learnButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                if(DataManager.getInstance().getLogger() != null){
                    DataManager.getInstance().getLogger().openAppSettingsScreen(15,"");
                }
            }
        });
        // This popup should only be shown when either LocationPermission and/or LocationService is not Set/Enabled.
        if((dialogType == 9 ||
                dialogType == 12 ) && (serviceEnabled == true && locationGranted == true))
        {
            // The listeners are already attached at this point, but the dialog is never shown.
            return;
        }
        dialog.show();
    }
}
