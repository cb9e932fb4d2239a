/*
 * Reads the body_fat field through the weight base class and reports its value with the source
 * unit "pct" before any requested conversion.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthBodyFatPercentageDataType extends SHealthWeightAbstractDataType {
    public SHealthBodyFatPercentageDataType(Context context, HealthDataStore store) {
        super(context, store);
    }

    @Override
    public String getPropertyName() {
        return "body_fat";
    }

    @Override
    public String getOriginalUnit() {
        return "pct";
    }
}
