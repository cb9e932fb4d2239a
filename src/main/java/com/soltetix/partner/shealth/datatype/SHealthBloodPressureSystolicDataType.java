/*
 * Reads the systolic field of blood pressure records; record type, averaging and unit come from
 * the blood pressure base class.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthBloodPressureSystolicDataType extends SHealthBloodPressureDataType {
    public SHealthBloodPressureSystolicDataType(Context context, HealthDataStore store) {
        super(context, store);
    }

    @Override
    public String getPropertyName() {
        return "systolic";
    }
}
