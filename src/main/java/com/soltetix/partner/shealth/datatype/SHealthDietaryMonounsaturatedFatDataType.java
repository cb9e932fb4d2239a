/*
 * Binds the monosaturated_fat property of nutrition records to the shared nutrition behaviour; the
 * string matches the key in the inherited property list.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthDietaryMonounsaturatedFatDataType extends SHealthNutritionDataType {
    public SHealthDietaryMonounsaturatedFatDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public String getPropertyName() {
        return "monosaturated_fat";
    }
}
