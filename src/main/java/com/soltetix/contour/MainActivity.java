package com.soltetix.contour;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PermissionHelper;
import middleware.MeterCore;

/**
 * The launcher: starts the app's parts and shows the readings screen.
 */
public class MainActivity extends AppCompatActivity {

    public static Context appContext;

    /** Request code of the Bluetooth and location permissions (PermissionHelper's Bluetooth dialog type). */
    private static final int REQUEST_BLE_PERMISSIONS = 1708;
    private BleEventReceiver bleEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        startMeterPlugin();
    }

    /** Starts the meter plug-in, hands it the Bluetooth broadcasts and asks for its permissions. */
    private void startMeterPlugin() {
        new AndroidBLEManager().intializePlugin(this);
        bleEvents = new BleEventReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(bleEvents, BleEventReceiver.filter(), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleEvents, BleEventReceiver.filter());
        }
        String[] permissions = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        PermissionHelper.getInstance(this).requestPermissions(this, REQUEST_BLE_PERMISSIONS, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLE_PERMISSIONS && PermissionHelper.getInstance(this).hasBluetoothPermissions()) {
            AndroidBLEManager.StartLeScanDelayed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidBLEManager.updateAppBackgroundFlag(false);
    }

    @Override
    protected void onPause() {
        AndroidBLEManager.updateAppBackgroundFlag(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bleEvents);
        AndroidBLEManager.app_OnDestroy();
        super.onDestroy();
    }

    /** NativeBridge: a bonding result from the meter plug-in goes on to the core. */
    public int notifyBleBondingResult(String deviceId, int code, int result) {
        return MeterCore.get().notifyBleBondingResult(deviceId, code, result);
    }
}
