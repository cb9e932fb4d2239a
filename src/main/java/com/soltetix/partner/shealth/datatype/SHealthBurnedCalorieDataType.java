/*
 * Reads the calorie field of exercise records; aggregates sum it, and the source unit is kcal from
 * the exercise base.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthBurnedCalorieDataType extends SHealthAbstractExerciseDataType {
    public SHealthBurnedCalorieDataType(Context context, HealthDataStore store) {
        super(context, store);
    }

    @Override
    public String getPropertyName() {
        return "calorie";
    }
}
