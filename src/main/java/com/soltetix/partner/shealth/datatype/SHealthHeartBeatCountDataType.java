/*
 * Exposes the heart_beat_count property through the heart base class, with beat counts summed when
 * aggregated.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;

public final class SHealthHeartBeatCountDataType extends SHealthAbstractHeartDataType {
    public SHealthHeartBeatCountDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    /**
     * Counts are summed over an aggregation window rather than averaged.
     */
    @Override
    public HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction() {
        return HealthDataResolver.AggregateRequest.AggregateFunction.SUM;
    }

    /**
     * A plain label, not a unit name taken from HealthDataUnit.
     */
    @Override
    public String getOriginalUnit() {
        return "Count";
    }

    @Override
    public String getPropertyName() {
        return "heart_beat_count";
    }
}
