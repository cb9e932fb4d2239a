/*
 * Binds the total_fat property of nutrition records to the shared nutrition behaviour, keeping the
 * inherited gram unit and sum aggregation.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthDietaryFatTotalDataType extends SHealthNutritionDataType {
    public SHealthDietaryFatTotalDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public String getPropertyName() {
        return "total_fat";
    }
}
