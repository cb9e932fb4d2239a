/*
 * Binds the dietary_fiber property of nutrition records to the shared nutrition behaviour, with
 * milligrams replacing the inherited gram unit.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthDietaryFiberDataType extends SHealthNutritionDataType {
    public SHealthDietaryFiberDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public String getOriginalUnit() {
        return "mg";
    }

    @Override
    public String getPropertyName() {
        return "dietary_fiber";
    }
}
