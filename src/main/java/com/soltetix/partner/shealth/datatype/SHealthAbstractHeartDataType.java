/*
 * Base for heart rate session types: it fixes the record type, averages values in aggregates and
 * lists the common, session and heart-rate fields. It defines neither a property name nor a source
 * unit, so a concrete subclass must supply both.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver.AggregateRequest;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import kotlin.collections.ArraysKt;

public abstract class SHealthAbstractHeartDataType extends SHealthAbstractDataType {

    public SHealthAbstractHeartDataType(Context context, HealthDataStore store) {
        super(context, store);
    }

    @Override
    public String getType() {
        return "com.samsung.health.heart_rate";
    }

    @Override
    public AggregateRequest.AggregateFunction getAggregateFunction() {
        return AggregateRequest.AggregateFunction.AVG;
    }

    @Override
    public String[] getProperties() {
        return ArraysKt.plus(ArraysKt.plus(commonHealthRecordProperties(), sessionManagementRecordProperties()),
                new String[]{"heart_rate", "heart_beat_count", "binning_data",
                        "comment", "min", "max"
                });
    }
}
