/*
 * Base for data types read from exercise session records: it fixes the record type, sums values in
 * aggregates, lists the common, session and exercise-specific fields to fetch, and reports kcal as
 * the source unit. Subclasses only name the property, so a subclass reading a field other than
 * calories keeps kcal unless it overrides getOriginalUnit.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver.AggregateRequest;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import kotlin.collections.ArraysKt;

public abstract class SHealthAbstractExerciseDataType extends SHealthAbstractDataType {

    public SHealthAbstractExerciseDataType(Context context, HealthDataStore store) {
        super(context, store);
    }

    @Override
    public String getType() {
        return "com.samsung.health.exercise";
    }

    @Override
    public AggregateRequest.AggregateFunction getAggregateFunction() {
        return AggregateRequest.AggregateFunction.SUM;
    }

    /**
     * Concatenation order is common fields, then start_time, end_time and time_offset, then the
     * exercise fields.
     */
    @Override
    public String[] getProperties() {
        return ArraysKt.plus(ArraysKt.plus(commonHealthRecordProperties(), sessionManagementRecordProperties()), new String[] {"exercise_type",
                       "exercise_custom_type", "distance", "calorie", "duration", "altitude_gain",
                        "altitude_loss", "count", "count_type", "max_speed", "mean_speed",
                        "max_caloricburn_rate", "mean_caloricburn_rate", "max_cadence",
                        "mean_cadence", "max_heart_rate", "mean_heart_rate",
                        "min_heart_rate", "max_altitude", "min_altitude", "incline_distance",
                        "decline_distance", "max_power", "mean_power", "mean_rpm", "max_rpm",
                        "live_data", "location_data", "comment", "additional"});
    }

    @Override
    public String getOriginalUnit() {
       return "kcal";
    }
}
