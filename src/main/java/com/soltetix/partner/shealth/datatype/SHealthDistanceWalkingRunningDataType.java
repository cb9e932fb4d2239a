/*
 * Exposes the distance property through the exercise base class, reporting values in the meter
 * unit of the health data library.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUnit;

import kotlin.jvm.internal.Intrinsics;

public final class SHealthDistanceWalkingRunningDataType extends SHealthAbstractExerciseDataType {
    public SHealthDistanceWalkingRunningDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    /**
     * The unit name is read from HealthDataUnit.METER on each call, and the null check throws if
     * the library returns null.
     */
    @Override
    public String getOriginalUnit() {
        String unitName = HealthDataUnit.METER.getUnitName();
        Intrinsics.checkNotNullExpressionValue(unitName, "METER.unitName");
        return unitName;
    }

    @Override
    public String getPropertyName() {
        return "distance";
    }
}
