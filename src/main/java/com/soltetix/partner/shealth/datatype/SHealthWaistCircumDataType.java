/*
 * Describes waist circumference to the base class. Aggregates take the average and values use the
 * SDK's centimeter unit name. Reads ask for the common fields, the discrete measurement fields and
 * "waist_circum", which is also the named property.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUnit;

import kotlin.collections.ArraysKt;

public final class SHealthWaistCircumDataType extends SHealthAbstractDataType {

   public SHealthWaistCircumDataType(Context mContext, HealthDataStore store) {
      super(mContext, store);
   }

   @Override
   public HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction() {
      // With AVG, two readings of 80 and 84 in one bucket give 82, where SUM would give 164.
      return HealthDataResolver.AggregateRequest.AggregateFunction.AVG;
   }

   @Override
   public String getOriginalUnit() {
      String unitName = HealthDataUnit.CENTIMETER.getUnitName();
      return unitName;
   }

   @Override
   public String[] getProperties() {
      String[] commonProperties = this.commonHealthRecordProperties();
      String[] measurementProperties = this.discreteMeasurementProperties();
      // Nested plus calls build a new array: common fields first, then measurement fields, then
      // this type's own field last.
      return ArraysKt.plus(ArraysKt.plus(commonProperties, measurementProperties), new String[]{"waist_circum"});
   }

   @Override
   public String getPropertyName() {
      return "waist_circum";
   }

   @Override
   public String getType() {
      return "com.samsung.health.waist_circum";
   }
}
