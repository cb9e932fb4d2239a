/*
 * Shared by the systolic and diastolic types: it fixes the blood pressure record type, averages in
 * aggregates and reports the SDK's millimetre-of-mercury unit name as the source unit. Its
 * properties use the discrete start_time and time_offset set without end_time. Neither blood
 * pressure name is in the factory's session list, so plain reads report the start as the end.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver.AggregateRequest;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUnit;

import kotlin.collections.ArraysKt;

public abstract class SHealthBloodPressureDataType extends SHealthAbstractDataType {

    public SHealthBloodPressureDataType(Context context, HealthDataStore store) {
        super(context, store);
    }

    @Override
    public String getType() {
        return "com.samsung.health.blood_pressure";
    }

    @Override
    public AggregateRequest.AggregateFunction getAggregateFunction() {
        return AggregateRequest.AggregateFunction.AVG;
    }

    @Override
    public String getOriginalUnit() {
        String unit = HealthDataUnit.MILLIMETER_OF_MERCURY.getUnitName();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(unit, "MILLIMETER_OF_MERCURY.unitName");
        return unit;
    }

    @Override
    public String[] getProperties() {
        return ArraysKt.plus(ArraysKt.plus(commonHealthRecordProperties(), discreteMeasurementProperties()),
                new String[]{"systolic", "diastolic", "mean",
                        "pulse", "comment"
                });
    }
}
