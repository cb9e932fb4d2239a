/*
 * Binds the polysaturated_fat property of nutrition records to the shared nutrition behaviour; the
 * string matches the key in the inherited property list.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthDietaryPolyunsaturatedFatDataType extends SHealthNutritionDataType {
    public SHealthDietaryPolyunsaturatedFatDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public String getPropertyName() {
        return "polysaturated_fat";
    }
}
