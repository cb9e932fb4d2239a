/*
 * Binds the cholesterol property of nutrition records to the shared nutrition behaviour, reporting
 * it in milligrams.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthDietaryCholesterolDataType extends SHealthNutritionDataType {
    public SHealthDietaryCholesterolDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    /**
     * Replaces the gram unit inherited from the nutrition base class.
     */
    @Override
    public String getOriginalUnit() {
        return "mg";
    }

    @Override
    public String getPropertyName() {
        return "cholesterol";
    }
}
