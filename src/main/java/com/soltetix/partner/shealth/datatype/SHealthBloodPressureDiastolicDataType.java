/*
 * Reads the diastolic field of blood pressure records, averaged in aggregates and reported in
 * millimetres of mercury.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthBloodPressureDiastolicDataType extends SHealthBloodPressureDataType {
    public SHealthBloodPressureDiastolicDataType(Context context, HealthDataStore store) {
        super(context, store);
    }

    @Override
    public String getPropertyName() {
        return "diastolic";
    }
}
