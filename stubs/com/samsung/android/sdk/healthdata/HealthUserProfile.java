// Stand-in for the Samsung Health Data SDK's HealthUserProfile: the latest user_profile record kept on
// this device, read with the READ permission for it; empty values when none is stored.
package com.samsung.android.sdk.healthdata;

import java.util.List;

public class HealthUserProfile {

    private final HealthData data;

    private HealthUserProfile(HealthData data) {
        this.data = data;
    }

    public static HealthUserProfile getProfile(HealthDataStore store) {
        if (store == null) throw new IllegalArgumentException("store is null");
        store.checkConnected();
        String type = "com.samsung.health.user_profile";
        HealthPermissionManager.check(store, type, HealthPermissionManager.PermissionType.READ);
        List<HealthData> records = store.load(type);
        return new HealthUserProfile(records.isEmpty() ? new HealthData() : records.get(records.size() - 1));
    }

    public String getBirthDate() {
        String birthDate = data.getString("birth_date");
        return birthDate == null ? "" : birthDate;
    }

    public int getGender() {
        return data.getInt("gender");
    }

    public String getUserName() {
        String name = data.getString("name");
        return name == null ? "" : name;
    }

    public float getHeight() {
        return (float) data.getDouble("height");
    }

    public float getWeight() {
        return (float) data.getDouble("weight");
    }
}
