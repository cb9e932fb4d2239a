/*
 * Reads the calorie field through the nutrition base class and reports its value with kcal as the
 * source unit before conversion.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthDietaryCalorieDataType extends SHealthNutritionDataType {
    public SHealthDietaryCalorieDataType(Context context, HealthDataStore store) {
        super(context, store);
    }

    @Override
    public String getPropertyName() {
        return "calorie";
    }

    @Override
    public String getOriginalUnit() {
        return "kcal";
    }
}
