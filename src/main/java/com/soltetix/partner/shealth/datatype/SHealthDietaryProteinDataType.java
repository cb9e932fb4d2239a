/*
 * Binds the protein property of nutrition records to the shared nutrition behaviour, keeping the
 * inherited gram unit and sum aggregation.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthDietaryProteinDataType extends SHealthNutritionDataType {
    public SHealthDietaryProteinDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public String getPropertyName() {
        return "protein";
    }
}
