// Stand-in for the Samsung Health Data SDK's HealthConnectionErrorResult: why a connection failed. The
// stand-in store is always installed on this device, so nothing here can be resolved by the user.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

public class HealthConnectionErrorResult {

    private final int errorCode;

    HealthConnectionErrorResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Always false in this stub, unlike the Samsung SDK, where errors such as a missing or
     * outdated Samsung Health can be resolved.
     */
    public boolean hasResolution() {
        return false;
    }

    public void resolve(Activity activity) {
    }
}
