// Stand-in for the Samsung Health Data SDK's HealthDeviceManager: the local device gets a UUID the first
// time it is asked for, kept on this device.
package com.samsung.android.sdk.healthdata;

import android.content.SharedPreferences;

import java.util.UUID;

public class HealthDeviceManager {

    private final HealthDataStore store;

    public HealthDeviceManager(HealthDataStore store) {
        this.store = store;
    }

    public HealthDevice getLocalDevice() {
        store.checkConnected();
        SharedPreferences prefs = store.context.getSharedPreferences("shealth_device", 0);
        String uuid = prefs.getString("local", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("local", uuid).apply();
        }
        return new HealthDevice(uuid);
    }
}
