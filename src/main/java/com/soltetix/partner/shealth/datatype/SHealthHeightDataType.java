/*
 * Describes height records for reading. Values are averaged when aggregated and reported in the
 * library's centimeter unit. They are read with the shared record fields, the discrete measurement
 * fields and height.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUnit;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

public final class SHealthHeightDataType extends SHealthAbstractDataType {
    public SHealthHeightDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction() {
        return HealthDataResolver.AggregateRequest.AggregateFunction.AVG;
    }

    /**
     * The unit name is read from HealthDataUnit.CENTIMETER on each call, and the null check throws
     * if the library returns null.
     */
    @Override
    public String getOriginalUnit() {
        String unitName = HealthDataUnit.CENTIMETER.getUnitName();
        Intrinsics.checkNotNullExpressionValue(unitName, "CENTIMETER.unitName");
        return unitName;
    }

    /**
     * Field order is the common record fields, then the discrete measurement fields, then height.
     */
    @Override
    public String[] getProperties() {
        return ArraysKt.plus(ArraysKt.plus(commonHealthRecordProperties(), discreteMeasurementProperties()), new String[]{"height"});
    }

    @Override
    public String getPropertyName() {
        return "height";
    }

    @Override
    public String getType() {
        return "com.samsung.health.height";
    }
}
