// Stand-in for the Samsung Health Data SDK's HealthPermissionManager. The stand-in keeps the granted
// permissions on this device; a permission request grants the keys asked for (the user accepts), and
// any key never granted is refused.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager {

    public enum PermissionType { READ, WRITE }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PermissionKey && ((PermissionKey) o).dataType.equals(dataType)
                    && ((PermissionKey) o).permissionType == permissionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, permissionType);
        }

        @Override
        public String toString() {
            return dataType + "/" + permissionType;
        }
    }

    public static class PermissionResult extends HealthResultHolder.BaseResult {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            super(STATUS_SUCCESSFUL, resultMap.size());
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }

    private final HealthDataStore store;

    public HealthPermissionManager(HealthDataStore store) {
        this.store = store;
    }

    private static SharedPreferences grants(HealthDataStore store) {
        return store.context.getSharedPreferences("shealth_permissions", 0);
    }

    static void check(HealthDataStore store, String dataType, PermissionType type) {
        if (!grants(store).getBoolean(new PermissionKey(dataType, type).toString(), false))
            throw new SecurityException(type + " permission for " + dataType + " is not acquired");
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        store.checkConnected();
        Map<PermissionKey, Boolean> result = new HashMap<>();
        for (PermissionKey key : keys) result.put(key, grants(store).getBoolean(key.toString(), false));
        return result;
    }

    /**
     * The activity is never used and no screen appears here, unlike the SDK, which shows its
     * permission screen on that activity and lets the user grant or refuse each key.
     */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        store.checkConnected();
        SharedPreferences.Editor editor = grants(store).edit();
        Map<PermissionKey, Boolean> result = new HashMap<>();
        for (PermissionKey key : new HashSet<>(keys)) {
            editor.putBoolean(key.toString(), true);
            result.put(key, true);
        }
        editor.apply();
        return new HealthResultHolder<>(new PermissionResult(result));
    }
}
