/*
 * Supplies the behaviour shared by the nutrition-record types. Values are summed when aggregated
 * and reported in grams unless a subclass overrides the unit. Every type reads one nutrition data
 * type with a fixed list of nutrient fields. Subclasses pick the field they represent, and the
 * carbohydrate insert uses getMealTypeBasedOnStartTime to fill meal_type.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUnit;

import java.util.Calendar;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class SHealthNutritionDataType extends SHealthAbstractDataType {
    public SHealthNutritionDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction() {
        return HealthDataResolver.AggregateRequest.AggregateFunction.SUM;
    }

    // Picks the meal type from the hour of day of the given start time.
    public final int getMealTypeBasedOnStartTime(long startTime) {
        // Calendar field 11 is HOUR_OF_DAY in the device's default time zone. Hours 0 to 8 give
        // 100001, 9 to 12 give 100002, and 13 to 23 give 100003; a start at 12:59 gives 100002.
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(startTime);
        int hour = instance.get(11);
        if (hour <= 8) {
            return 100001;
        }
        return hour <= 12 ? 100002 : 100003;
    }

    @Override
    public String getOriginalUnit() {
        String unitName = HealthDataUnit.GRAM.getUnitName();
        Intrinsics.checkNotNullExpressionValue(unitName, "GRAM.unitName");
        return unitName;
    }

    /**
     * Each property name returned by the nutrition subclasses appears in this shared list, after
     * the common record and discrete measurement fields.
     */
    @Override
    public String[] getProperties() {
        return ArraysKt.plus(ArraysKt.plus(commonHealthRecordProperties(), discreteMeasurementProperties()), new String[]{"meal_type", "calorie", "title", "total_fat", "saturated_fat", "polysaturated_fat", "monosaturated_fat", "trans_fat", "carbohydrate", "dietary_fiber", "sugar", "protein", "cholesterol", "sodium", "potassium", "vitamin_a", "vitamin_c", "calcium", "iron", "custom"});
    }

    @Override
    public String getType() {
        return "com.samsung.health.nutrition";
    }
}
