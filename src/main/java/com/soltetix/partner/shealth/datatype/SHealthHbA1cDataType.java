/*
 * Describes HbA1c records for reading. Values are averaged when aggregated and reported in the
 * library's HbA1c percent unit. They are read with the shared record and discrete measurement
 * fields plus hba1c and comment.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUnit;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

public final class SHealthHbA1cDataType extends SHealthAbstractDataType {
    public SHealthHbA1cDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction() {
        return HealthDataResolver.AggregateRequest.AggregateFunction.AVG;
    }

    @Override
    public String getOriginalUnit() {
        String unitName = HealthDataUnit.HBA1C_PERCENT.getUnitName();
        Intrinsics.checkNotNullExpressionValue(unitName, "HBA1C_PERCENT.unitName");
        return unitName;
    }

    /**
     * Field order is the common record fields, then the discrete measurement fields, then the two
     * HbA1c fields.
     */
    @Override
    public String[] getProperties() {
        return ArraysKt.plus(ArraysKt.plus(commonHealthRecordProperties(), discreteMeasurementProperties()), new String[]{"hba1c", "comment"});
    }

    @Override
    public String getPropertyName() {
        return "hba1c";
    }

    @Override
    public String getType() {
        return "com.samsung.health.hba1c";
    }
}
