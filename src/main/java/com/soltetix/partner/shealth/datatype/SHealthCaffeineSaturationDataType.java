/*
 * Reads the amount field of caffeine intake records, summing it in aggregates with "MilliGram" as
 * the source unit. It fetches start and end times, but "CaffeineIntake" is not in the factory's
 * session list, so plain reads use the start time as the end time.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver.AggregateRequest;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import kotlin.collections.ArraysKt;

public final class SHealthCaffeineSaturationDataType extends SHealthAbstractDataType {
    public SHealthCaffeineSaturationDataType(Context context, HealthDataStore store) {
        super(context, store);
    }

    @Override
    public String getType() {
        return "com.samsung.health.caffeine_intake";
    }

    @Override
    public AggregateRequest.AggregateFunction getAggregateFunction() {
        return AggregateRequest.AggregateFunction.SUM;
    }

    @Override
    public String getOriginalUnit() {
        return "MilliGram";
    }

    @Override
    public String[] getProperties() {
        return ArraysKt.plus(ArraysKt.plus(commonHealthRecordProperties(), sessionManagementRecordProperties()), new String[] {
                "amount", "unit_amount", "comment"
        });
    }

    @Override
    public String getPropertyName() {
        return "amount";
    }
}
