/*
 * Describes oxygen saturation records for reading. Values are averaged when aggregated and
 * labelled with the plain unit "pct". They are read with the shared record fields, the session
 * management fields, spo2 and heart_rate.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import kotlin.collections.ArraysKt;

public final class SHealthOxygenSaturationDataType extends SHealthAbstractDataType {
    public SHealthOxygenSaturationDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction() {
        return HealthDataResolver.AggregateRequest.AggregateFunction.AVG;
    }

    @Override
    public String getOriginalUnit() {
        return "pct";
    }

    /**
     * Adds the session management fields where the other single-value types add discrete
     * measurement fields.
     */
    @Override
    public String[] getProperties() {
        return ArraysKt.plus(ArraysKt.plus(commonHealthRecordProperties(), sessionManagementRecordProperties()), new String[]{"spo2", "heart_rate"});
    }

    @Override
    public String getPropertyName() {
        return "spo2";
    }

    @Override
    public String getType() {
        return "com.samsung.health.oxygen_saturation";
    }
}
