/*
 * Exposes the heart_rate property through the heart base class, labelled with the plain unit
 * "bpm".
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthHeartRateDataType extends SHealthAbstractHeartDataType {
    public SHealthHeartRateDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public String getOriginalUnit() {
        return "bpm";
    }

    @Override
    public String getPropertyName() {
        return "heart_rate";
    }
}
